package com.daldaria.beifen.data;

/**
 * The latest version as the version endpoint returns it: VersionNum (compared with the
 * installed version code), Expression (the lines of the update log) and DownUrl (the APK).
 */
public class VersionInfo {

    private int VersionNum;
    private String[] Expression;
    private String DownUrl;

    public int getVersionNum() {
        return VersionNum;
    }
    public String[] getExpression() {
        return Expression;
    }
    public String getDownUrl() {
        return DownUrl;
    }
    public void setVersionNum(int VersionNum) {
        this.VersionNum = VersionNum;
    }
    public void setExpression(String[] Expression) {
        this.Expression = Expression;
    }
    public void setDownUrl(String DownUrl) {
        this.DownUrl = DownUrl;
    }
}
