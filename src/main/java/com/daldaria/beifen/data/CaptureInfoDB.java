package com.daldaria.beifen.data;

import org.litepal.LitePalSupport;

/**
 * A photo taken of someone who typed a wrong password, kept in LitePal: name, path of the
 * picture file and the time it was taken in milliseconds.
 */
public class CaptureInfoDB extends LitePalSupport {

    private long id;
    private String name;
    private String path;
    private long time;

    public long getID() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getPath() {
        return path;
    }
    public long getTime() {
        return time;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
