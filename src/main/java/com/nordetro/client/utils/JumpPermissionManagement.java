/*
 * Sends the user to this app's system settings page, where permissions can be changed by hand, and
 * tags the return with REQUEST_SET_STORAGE.
 */
package com.nordetro.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class JumpPermissionManagement {
    /** Result code that MainActivity waits for after the settings page. */
    public static final int REQUEST_SET_STORAGE = 8888;

    /** Opens this app's page in the system settings, where storage permission can be granted. */
    public static void goToSetStorage(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI names this app, so the settings page opens on its details.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_SET_STORAGE);
    }
}
