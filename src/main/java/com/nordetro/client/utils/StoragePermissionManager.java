/*
 * A single shared instance. If write access is already granted, it reports success at once.
 * Otherwise it asks for write and read storage through AndPermission and passes the answer to the
 * caller's listener.
 */
package com.nordetro.client.utils;

import android.Manifest;
import android.app.Activity;
import android.support.annotation.NonNull;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

/**
 * Asks for storage permission (through AndPermission) and reports the outcome.
 */
public class StoragePermissionManager {
    private static final StoragePermissionManager instance = new StoragePermissionManager();

    public static StoragePermissionManager getInstance() {
        return instance;
    }

    public interface IStoragePermissionResult {
        void permissionSuccess();

        void permissionFail();
    }

    public void checkStoragePermission(Activity activity, final IStoragePermissionResult result) {
        // Only write access is checked here, so read access is requested only when write access is
        // missing.
        if (AndPermission.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result.permissionSuccess();
            return;
        }
        // Request code 200 tags this request; both callbacks ignore it and just forward to the
        // caller's listener.
        AndPermission.with(activity).requestCode(200)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        result.permissionSuccess();
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        result.permissionFail();
                    }
                })
                .start();
    }
}
