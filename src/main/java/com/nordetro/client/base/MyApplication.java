/*
 * Keeps the running application in a static field for code that has no context, and sets up Hawk
 * before any screen starts.
 */
package com.nordetro.client.base;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstances() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
    }
}
