/*
 * Shows a short toast through the application context, so it can be called without an activity
 * once the application has started.
 */
package com.nordetro.client.utils;

import android.widget.Toast;

import com.nordetro.client.base.MyApplication;

public class ToastUtils {
    private static final ToastUtils instance = new ToastUtils();

    public static ToastUtils getInstance() {
        return instance;
    }

    public void toastShow(String text) {
        Toast.makeText(MyApplication.getInstances(), text, Toast.LENGTH_SHORT).show();
    }
}
