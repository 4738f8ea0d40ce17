/*
 * Checks permissions against the application context, so any class can use it once the application
 * has started.
 */
package com.nordetro.client.utils;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.nordetro.client.base.MyApplication;

public class PermissionUtils {
    private static final PermissionUtils instance = new PermissionUtils();

    public static PermissionUtils getInstance() {
        return instance;
    }

    /** True when any of the permissions is not granted. */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list means nothing is lacking,
        // so the result is false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MyApplication.getInstances(), permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
}
