/*
 * Stateless static helpers that screens call directly; the dialog helpers report back through a
 * listener or by finishing the activity that showed them.
 */
package com.nordetro.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nordetro.client.view.main.ImageBrowseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class CommonUtils {
    /**
     * Example: "13812345678" passes; "12812345678" fails on the second digit, and "1381234567" has
     * only ten digits.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public interface OnOptionSelect {
        void selectData(int first, String selectData);
    }

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isPhoneNumber(String phone) {
        // Null gives false instead of throwing, and spaces or a leading +86 also fail because the
        // whole string must match.
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** Opens the image browser on the given images. */
    public static void imageBrower(Context context, ArrayList<String> images, View view) {
        Intent intent = new Intent(context, ImageBrowseActivity.class);
        // Only the image list is passed; the browser reads it under EXTRA_IMAGES.
        intent.putStringArrayListExtra(ImageBrowseActivity.EXTRA_IMAGES, images);
        context.startActivity(intent);
    }

    /** A list to pick one option from; the choice is reported with its index. */
    public static void showSelectOptions(Activity activity, final List<String> options, final OnOptionSelect select) {
        new AlertDialog.Builder(activity)
                .setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's position in options, so the listener gets both the
                        // index and the text at that index.
                        select.selectData(which, options.get(which));
                    }
                })
                .show();
    }

    /** Shows the success message, then closes the activity. */
    public static void showSuccess(final Activity activity, String msg) {
        SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(msg)
                .setConfirmText("确定")
                .setTiming(1500);
        // Runs however the dialog closes, so any close also finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                activity.finish();
            }
        });
        dialog.show();
    }

    /** Drops the last character, e.g. the trailing comma of "a,b,". */
    public static String removeLastPre(String text) {
        // Null and "" come back unchanged, and "x" becomes "".
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, text.length() - 1);
    }

    public static void hideSoft(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token tells the input method which window's keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
