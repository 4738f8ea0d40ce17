/*
 * Subscriber base for every HttpUtil request. onStart can open a progress dialog, onNext forwards
 * to _onNext, and completion or error closes the dialog, with an error also showing a toast.
 */
package com.nordetro.client.retrofit.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import rx.Subscriber;

/**
 * Shows a progress dialog while a request runs (when asked to) and hands the data to _onNext;
 * a failure shows the server's message, or a network error.
 */
public abstract class ProgressSubscriber<T> extends Subscriber<T> {
    private final Context context;
    private ProgressDialog dialog;
    /**
     * Stays true unless HttpUtil sets it, so a subscriber used anywhere else shows the dialog.
     */
    private boolean showDialog = true;

    public ProgressSubscriber(Context context) {
        this.context = context;
    }

    void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    protected abstract void _onNext(T t);

    @Override
    public void onStart() {
        if (showDialog) {
            dialog = ProgressDialog.show(context, null, "加载中...", true, true);
        }
    }

    @Override
    public void onNext(T t) {
        _onNext(t);
    }

    @Override
    public void onCompleted() {
        dismissProgressDialog();
    }

    @Override
    public void onError(Throwable e) {
        dismissProgressDialog();
        // Only ApiException messages come from the server; any other failure, such as a timeout or
        // a parse error, shows the generic text.
        String message = e instanceof ApiException ? e.getMessage() : "网络错误，请稍后重试";
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared either way, so a second dismiss call does nothing.
        dialog = null;
    }
}
