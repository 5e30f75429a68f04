package com.daldaria.beifen.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.daldaria.beifen.R;

/**
 * Checks that the running package is this app's own.
 */
public class PackageVerifier {

    /**
     * True only when packageName is the app's own package (that of its R class), it is the
     * package of the context, and it is installed.
     */
    public static boolean verify(Context context, String packageName) {
        if (!R.class.getPackage().getName().equals(packageName) || !packageName.equals(context.getPackageName())) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
