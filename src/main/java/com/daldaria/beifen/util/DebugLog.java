package com.daldaria.beifen.util;

import android.util.Log;

/**
 * Debug output to logcat.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
