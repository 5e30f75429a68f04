package com.daldaria.beifen.data;

import java.io.File;

/**
 * A picture or video of the device's media store as the album grid shows it: media id, path,
 * size in bytes, duration in milliseconds (0 for pictures) and the grid's select mark.
 */
public class PicInfo {

    private int id;
    private String localPath;
    private String fileName;
    private long size;
    private int duration;
    private boolean select;

    /**
     * The file name is the last part of the path, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg".
     */
    public PicInfo(int id, String localPath, long size, int duration) {
        this.id = id;
        this.localPath = localPath;
        this.fileName = new File(localPath).getName();
        this.size = size;
        this.duration = duration;
    }

    public String getLocalPath() {
        return localPath;
    }
    public String getFileName() {
        return fileName;
    }
    public long getSize() {
        return size;
    }
    public int getDuration() {
        return duration;
    }
    public boolean isSelect() {
        return select;
    }
    public void setSelect(boolean select) {
        this.select = select;
    }
}
