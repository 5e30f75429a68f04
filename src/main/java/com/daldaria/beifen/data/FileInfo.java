package com.daldaria.beifen.data;

import org.litepal.LitePalSupport;

/**
 * An uploaded file, kept in LitePal. FileID and FolderID are the server's ids, FileNameNew the URL
 * of the stored (encrypted) file and PicNew that of its thumbnail, FileSize is in KB, FileSec the
 * play time shown for videos and audio, Type 0 for pictures and videos, 1 for audio. LocalName is
 * the name it was uploaded under, SaveLocalName the decrypted copy kept in the app and
 * DownloadPath where a download put it. The select mark is not stored.
 */
public class FileInfo extends LitePalSupport {

    private long id;
    private int FileID;
    private int FolderID;
    private String FileNameNew;
    private String PicNew;
    private long FileSize;
    private String FileSec;
    private int Type;
    private String LocalName;
    private String SaveLocalName;
    private String DownloadPath;
    private transient boolean selected;

    public int getFileID() {
        return FileID;
    }
    public String getFileNameNew() {
        return FileNameNew;
    }
    public String getPicNew() {
        return PicNew;
    }
    public long getFileSize() {
        return FileSize;
    }
    public String getFileSec() {
        return FileSec;
    }
    public int getType() {
        return Type;
    }
    public String getLocalName() {
        return LocalName;
    }
    public String getSaveLocalName() {
        return SaveLocalName;
    }
    public boolean isSelect() {
        return selected;
    }
    public void setFileID(int FileID) {
        this.FileID = FileID;
    }
    public void setFolderID(int FolderID) {
        this.FolderID = FolderID;
    }
    public void setFileNameNew(String FileNameNew) {
        this.FileNameNew = FileNameNew;
    }
    public void setPicNew(String PicNew) {
        this.PicNew = PicNew;
    }
    public void setFileSize(long FileSize) {
        this.FileSize = FileSize;
    }
    public void setType(int Type) {
        this.Type = Type;
    }
    public void setLocalName(String LocalName) {
        this.LocalName = LocalName;
    }
    public void setSaveLocalName(String SaveLocalName) {
        this.SaveLocalName = SaveLocalName;
    }
    public void setDownloadPath(String DownloadPath) {
        this.DownloadPath = DownloadPath;
    }
    public void setSelect(boolean selected) {
        this.selected = selected;
    }
}
