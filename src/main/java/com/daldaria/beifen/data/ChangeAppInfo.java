package com.daldaria.beifen.data;

/**
 * One launcher entry to choose from: the activity-alias class name, its label and its icon.
 */
public class ChangeAppInfo {

    private String activityClassName;
    private String name;
    private int picResId;

    public ChangeAppInfo(String activityClassName, String name, int picResId) {
        this.activityClassName = activityClassName;
        this.name = name;
        this.picResId = picResId;
    }

    public String getActivityClassName() {
        return activityClassName;
    }
    public String getName() {
        return name;
    }
    public int getPicResId() {
        return picResId;
    }
}
