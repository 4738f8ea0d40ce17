/*
 * Static readers for device facts from Build and for this app's version from its own package info.
 */
package com.nordetro.client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nordetro.client.base.MyApplication;

public class SystemUtils {
    /** The app's versionName, read through the application. */
    public static String getLocalVersion() {
        // Uses the stored application instance, so it can't run before MyApplication.onCreate.
        return getVersionName(MyApplication.getInstances());
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 ask for the basic package info, which already holds versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, and the checked exception is rethrown as
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
