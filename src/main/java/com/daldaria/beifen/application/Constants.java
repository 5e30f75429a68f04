/*
 * Holds shared preference keys, mutable process-wide flags and storage directory paths used across
 * the app. The static initialisers call MyApplication.getInstance(), so this class must not load
 * before MyApplication.onCreate has set the instance.
 */
package com.daldaria.beifen.application;

import android.os.Environment;

import com.daldaria.beifen.util.FileNameUtil;

public class Constants {

    public static final String localPwd = FileNameUtil.toKey("local_pwd");
    public static final String localFakePwd = FileNameUtil.toKey("local_fake_pwd");

    public static final String userVip = FileNameUtil.toKey("uservip");
    public static final String userId = FileNameUtil.toKey("userid");
    public static final String userIdTrue = FileNameUtil.toKey("userid_true");
    public static final String userIdFake = FileNameUtil.toKey("userid_fake");

    /**
     * Built once at class load, so it carries the user id stored at that moment and does not
     * follow a later change of user.
     */
    public static final String spaceType = "space_type" + MyApplication.getInstance().getCurrentUserId();

    public static String uptokenPicKey = "key_uptokenpic";
    public static String uptokenVideoKey = "key_uptokenvideo";
    public static String uptokenIdKey = "key_uptokenid";
    public static String firstStartKey = "key_first_start";
    public static String vipExpireKey = "key_vip_expire";
    public static String wxAppIdKey = "key_wx_app_id";

    public static boolean mobileUploadAccepted = false;
    public static int startedActivityCount = 0;

    public static final String dcimCameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";
    /**
     * These folders sit under the app's external files directory, and captureDir is a subfolder of
     * imageDir.
     */
    public static final String imageDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/";
    public static final String videoDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Video/";
    public static final String recordDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Record/";
    public static final String captureDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/Captrue/";
}
