package com.daldaria.beifen.util;

import android.Manifest;

/**
 * Permission sets the screens and services ask for.
 */
public class PermissionConstants {

    /**
     * Reading and writing shared storage: the album, the camera folder and exports.
     */
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * What the transfer services need before each item: the files they read and write.
     */
    public static final String[] PERMISSIONS = STORAGE;
}
