/*
 * A single shared instance that shows a titled tip dialog and reports the chosen button through
 * the two callback interfaces.
 */
package com.nordetro.client.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogUtils {
    private static final DialogUtils instance = new DialogUtils();

    public static DialogUtils getInstance() {
        return instance;
    }

    public interface CancelClick {
        void cancel();
    }

    public interface ConfirmClick {
        void confirm();
    }

    /** A tip with 取消 and 确定; each button closes the dialog and calls its listener. */
    public void showTipDialog(Context context, String message, final CancelClick cancelClick, final ConfirmClick confirmClick) {
        // Both listeners must be non-null, because each click calls its listener without a check;
        // closing the dialog by back or an outside tap calls neither.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelClick.cancel();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is not returned, so a caller can't close it from code.
                        confirmClick.confirm();
                    }
                })
                .show();
    }
}
