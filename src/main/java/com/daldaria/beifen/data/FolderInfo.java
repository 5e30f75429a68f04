package com.daldaria.beifen.data;

import org.litepal.LitePalSupport;

/**
 * A privacy folder as the folder list returns it (FolderID, FolderName, PicNew, Count,
 * IsDefault), also kept in LitePal as the cached list: ID is the local row id, PicType 0 marks a
 * picture folder and 1 a video folder.
 */
public class FolderInfo extends LitePalSupport {

    private long id;
    private int FolderID;
    private String FolderName;
    private String PicNew;
    private int Count;
    private int IsDefault;
    private int PicType;

    public long getID() {
        return id;
    }
    public int getFolderID() {
        return FolderID;
    }
    public String getFolderName() {
        return FolderName;
    }
    /**
     * URL of the cover picture; empty when the folder has none.
     */
    public String getPicNew() {
        return PicNew;
    }
    public int getCount() {
        return Count;
    }
    /**
     * 1 for the type's default folder, 0 otherwise.
     */
    public int getIsDefault() {
        return IsDefault;
    }
    public void setID(long id) {
        this.id = id;
    }
    public void setFolderID(int FolderID) {
        this.FolderID = FolderID;
    }
    public void setFolderName(String FolderName) {
        this.FolderName = FolderName;
    }
    public void setPicNew(String PicNew) {
        this.PicNew = PicNew;
    }
    public void setCount(int Count) {
        this.Count = Count;
    }
    public void setIsDefault(int IsDefault) {
        this.IsDefault = IsDefault;
    }
    public void setPicType(int PicType) {
        this.PicType = PicType;
    }
}
