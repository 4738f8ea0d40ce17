/*
 * Labels for choosing an image's source: camera or album.
 */
package com.nordetro.client.utils;

public class Constant {
    // 上传图片的选择项：拍照、相册
    public static final String[] picItems = {"拍照", "从相册选择"};
}
