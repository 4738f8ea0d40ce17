/*
 * Base for the app's screens. It publishes each lifecycle step on lifecycleSubject, so requests
 * sent through HttpUtil can stop at a chosen step, and it keeps the screen registered with
 * ActivityManager from onCreate to onDestroy. It also writes two Hawk settings on every start.
 * Subclasses get small helpers for toasts, logging, status bar styling and the swipe colour.
 * checkVersion fetches the version list and shows the first entry in a dialog; a confirmed update
 * hands the APK address to the system DownloadManager.
 */
package com.nordetro.client.base;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.nordetro.client.R;
import com.nordetro.client.models.VersionModel;
import com.nordetro.client.retrofit.http.Api;
import com.nordetro.client.retrofit.http.HttpUtil;
import com.nordetro.client.retrofit.http.ProgressSubscriber;
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent;
import com.nordetro.client.retrofit.util.MapUtils;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import rx.subjects.PublishSubject;

public abstract class BaseActivity extends AppCompatActivity {
    /** Every lifecycle step of this screen; requests stop at the one they name. */
    public final PublishSubject<ActivityLifeCycleEvent> lifecycleSubject = PublishSubject.create();
    /** Set by a forced update: back then leaves the app at once. */
    public boolean forceUpDate = false;

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CREATE goes out before the framework's own onCreate runs, and every later step also
        // emits before calling super.
        lifecycleSubject.onNext(ActivityLifeCycleEvent.CREATE);
        super.onCreate(savedInstanceState);
        // Settings the screens read: the privacy page and whether the Q&A entry shows. Written on
        // each screen's start, as a logout deletes all that Hawk holds.
        Hawk.put("privacy_url", Api.privacyUrl());
        Hawk.put("showChat", "1");
        // From here until onDestroy, the screen stays in the manager's list and can be closed by
        // removeAllActivity.
        ActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        lifecycleSubject.onNext(ActivityLifeCycleEvent.START);
        super.onStart();
    }

    @Override
    protected void onResume() {
        lifecycleSubject.onNext(ActivityLifeCycleEvent.RESUME);
        super.onResume();
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityLifeCycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityLifeCycleEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROY is sent before the screen leaves the manager, so requests bound to DESTROY, as
        // checkVersion's is, are dropped as the screen goes away.
        lifecycleSubject.onNext(ActivityLifeCycleEvent.DESTROY);
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** Content under a transparent status bar. */
    public void setStatusBarTrans() {
        // The window call that colours the status bar needs API 21; older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /** A white status bar with dark icons. */
    public void setStatusBarWhite() {
        // The light status bar flag needs API 23, so on older devices the bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void logD(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    public void initSwipToRefresh(EasyRecyclerView recyclerView, Context context) {
        recyclerView.getSwipeToRefresh().setColorSchemeColors(context.getResources().getColor(R.color.blue_4589E6));
    }

    /** Fetches the newest version and offers it; a forced one can't be put off. */
    public void checkVersion() {
        // Arguments after the subscriber are the cache key "version_info", a stop at DESTROY, this
        // screen's lifecycle stream, no saving, no forced refresh, and a progress dialog while the
        // request runs.
        HttpUtil.getInstance().toSubscribe(Api.getDefault().newVersionInfo(MapUtils.createMap()), new ProgressSubscriber<List<VersionModel>>(this) {
            @Override
            protected void _onNext(List<VersionModel> list) {
                // An empty list offers nothing; otherwise only the first entry is shown.
                if (!list.isEmpty()) {
                    showUpdateDialog(list.get(0));
                }
            }
        }, "version_info", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, true);
    }

    private void showUpdateDialog(final VersionModel model) {
        // Only the exact string "1" forces the update; any other value, null included, leaves it
        // optional.
        forceUpDate = "1".equals(model.getForce());
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本 V" + model.getVersion())
                .setMessage(model.getVersion_note())
                .setCancelable(!forceUpDate)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(model.getApk_path());
                    }
                });
        // A forced dialog gets no 以后再说 button, and with setCancelable(false) it can't be closed by
        // back or an outside tap, so only 立即更新 remains.
        if (!forceUpDate) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    private void download(String apkPath) {
        // apk_path must be a full URL that Uri.parse and DownloadManager accept.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
        // The file is saved as update.apk in the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");
        // The system notification stays while the file downloads and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // enqueue returns at once, so the toast only says the download was queued.
        showToast("正在下载新版本");
    }
}
