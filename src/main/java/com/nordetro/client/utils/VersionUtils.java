/*
 * A shared instance that passes version name lookups to SystemUtils and returns the app's
 * versionName for the given context.
 */
package com.nordetro.client.utils;

import android.content.Context;

public class VersionUtils {
    private static final VersionUtils instance = new VersionUtils();

    public static VersionUtils getInstance() {
        return instance;
    }

    public String getVersionName(Context context) {
        return SystemUtils.getVersionName(context);
    }
}
