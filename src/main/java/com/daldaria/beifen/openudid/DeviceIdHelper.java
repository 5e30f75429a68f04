package com.daldaria.beifen.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id: made once, kept in "openudid_prefs" under "openudid" (the store
 * OpenUDID_service answers from) and the same on every later start.
 */
public class DeviceIdHelper {

    private static String deviceId;

    /**
     * Reads the stored id, or makes and stores a new random one of 32 hex digits.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        deviceId = prefs.getString("openudid", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openudid", deviceId).commit();
        }
    }

    /**
     * The id read by init; null before init has run.
     */
    public static String getDeviceId() {
        return deviceId;
    }
}
