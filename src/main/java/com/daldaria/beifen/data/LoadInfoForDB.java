/*
 * Plain LitePal record for one transfer, whose fields are the table's columns; the only logic is
 * the duration text. Callers set fields and then save or update the row. TransmitActivity reads
 * every row ordered by id, newest first, and rewrites single rows by id when a service reports a
 * change.
 */
package com.daldaria.beifen.data;

import com.daldaria.beifen.util.AppUtils;

import org.litepal.LitePalSupport;

/**
 * One row of the transfer list, stored in LitePal. loadType 1 is an upload and 2 a download;
 * picType 0 is a picture, 1 a video and 2 audio; status 1 queued, 2 running, 3 paused, 4 failed,
 * 6 done, 7 encrypting, 8 decrypting. progress is in thousandths, sizes are in bytes and the
 * duration in milliseconds. For a download, filePath holds the source URL until the file lands.
 */
public class LoadInfoForDB extends LitePalSupport {

    /**
     * LitePal assigns this when the row is first saved, and it is 0 before that. There is no
     * setter. TransmitActivity orders the list by it and finds and updates rows through it.
     */
    private long id;
    private int fileID;
    private int folderID;
    private String fileName;
    private String filePath;
    /**
     * This starts empty rather than null, so reading it before it is set never yields null.
     */
    private String fileEncryptPath = "";
    private String videoPicPath;
    private String qiuNiuKey;
    /**
     * TransmitActivity sends a row with 1 to UploadService and a row with any other value to
     * DownloadService.
     */
    private int loadType;
    private int picType;
    /**
     * Only 6 drops a row from the unfinished count behind MainTabActivity's badge. Tapping a row
     * in 2 asks its service to pause and shows 3 at once. Tapping a row in 3 or 4 saves 1, so the
     * started service picks it up again.
     */
    private int status;
    /**
     * Stored in thousandths, so 250 is a quarter done and 1000 is complete. It is kept apart from
     * currentSize and size, and nothing in this class keeps them in step.
     */
    private int progress;
    private long size;
    private long currentSize;
    private int duration;
    private long createTime;
    /**
     * This text is shown as it is. TransmitActivity blanks it to an empty string when it pauses a
     * row.
     */
    private String uploadSpeed;
    private String failedReason;
    private boolean mustDelLocalPath;
    private boolean onlyAppCache;
    private boolean thumb_Success;
    private String upTokenPic;
    private String upTokenVideo;
    private String upTokenID;

    public long getId() {
        return id;
    }
    public int getFileID() {
        return fileID;
    }
    public int getFolderID() {
        return folderID;
    }
    public String getFileName() {
        return fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public String getFileEncryptPath() {
        return fileEncryptPath;
    }
    public String getVideoPicPath() {
        return videoPicPath;
    }
    public String getQiuNiuKey() {
        return qiuNiuKey;
    }
    public int getLoadType() {
        return loadType;
    }
    public int getPicType() {
        return picType;
    }
    public int getStatus() {
        return status;
    }
    public int getProgress() {
        return progress;
    }
    public long getSize() {
        return size;
    }
    public long getCurrentSize() {
        return currentSize;
    }
    public int getDuration() {
        return duration;
    }
    /**
     * The duration as the list shows it, e.g. 65000 ms gives "01:05".
     */
    public String getDurationStr() {
        // Integer division drops the leftover milliseconds, so 65999 ms still counts as 65
        // seconds.
        return AppUtils.formatTime(duration / 1000);
    }
    public long getCreateTime() {
        return createTime;
    }
    public String getUploadSpeed() {
        return uploadSpeed;
    }
    public String getFailedReason() {
        return failedReason;
    }
    public boolean isMustDelLocalPath() {
        return mustDelLocalPath;
    }
    public boolean isOnlyAppCache() {
        return onlyAppCache;
    }
    public boolean isThumb_Success() {
        return thumb_Success;
    }
    public String getUpTokenPic() {
        return upTokenPic;
    }
    public String getUpTokenVideo() {
        return upTokenVideo;
    }
    public String getUpTokenID() {
        return upTokenID;
    }
    public void setFileID(int fileID) {
        this.fileID = fileID;
    }
    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public void setFileEncryptPath(String fileEncryptPath) {
        this.fileEncryptPath = fileEncryptPath;
    }
    public void setQiuNiuKey(String qiuNiuKey) {
        this.qiuNiuKey = qiuNiuKey;
    }
    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }
    public void setPicType(int picType) {
        this.picType = picType;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }
    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }
    public void setIsMustDelLocalPath(boolean mustDelLocalPath) {
        this.mustDelLocalPath = mustDelLocalPath;
    }
    public void setOnlyAppCache(boolean onlyAppCache) {
        this.onlyAppCache = onlyAppCache;
    }
    public void setThumb_Success(boolean thumb_Success) {
        this.thumb_Success = thumb_Success;
    }
    public void setUpTokenPic(String upTokenPic) {
        this.upTokenPic = upTokenPic;
    }
    public void setUpTokenVideo(String upTokenVideo) {
        this.upTokenVideo = upTokenVideo;
    }
    public void setUpTokenID(String upTokenID) {
        this.upTokenID = upTokenID;
    }
}
