/*
 * Turns a bitmap into a JPEG file in the app cache, lowering the quality in steps of ten.
 */
package com.nordetro.client.utils;

import android.graphics.Bitmap;

import com.nordetro.client.base.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFactory {
    /** Re-encodes the bitmap as JPEG, lowering the quality until it is under 100 KB, into a cache file. */
    public static File compressImage(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Integer division counts up to 103,423 bytes as 100 KB, which ends the loop; quality
        // stops at 10, so a large image may still be bigger.
        while (out.size() / 1024 > 100 && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // Named by the current time in milliseconds, so each call writes a new file.
        File file = new File(MyApplication.getInstances().getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
