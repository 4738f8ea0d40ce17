/*
 * Builds the common request fields, either as a Map or as multipart form parts. The fields are a
 * millisecond timestamp, a sign made by MD5 of that timestamp followed by SIGN, and, when present,
 * the token and app version. Each method reads System.currentTimeMillis once, so request_time and
 * sign always describe the same instant.
 */
package com.nordetro.client.retrofit.util;

import android.text.TextUtils;

import com.nordetro.client.utils.MD5Utils;
import com.nordetro.client.utils.SystemUtils;
import com.nordetro.client.utils.UserInfoUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

public class MapUtils {
    /**
     * Appended after the decimal timestamp before hashing. Every signed request depends on it.
     */
    public static final String SIGN = "YOUR_SIGN_SALT";

    /**
     * 封装请求时间和sign等公共参数
     */
    public static Map<String, String> createMap() {
        Map<String, String> map = new HashMap<>();
        long timespan = System.currentTimeMillis();
        map.put("request_time", "" + timespan);
        // For a timestamp t, sign is MD5 of the decimal string of t followed by SIGN, computed
        // from the same t written into request_time.
        map.put("sign", MD5Utils.getMD5(timespan + SIGN));

        // The token and version are left out entirely when empty, rather than sent as blank
        // values.
        if (!TextUtils.isEmpty(UserInfoUtils.getToken())) {
            map.put("token", UserInfoUtils.getToken());
        }

        if (!TextUtils.isEmpty(SystemUtils.getLocalVersion())) {
            map.put("version_number", SystemUtils.getLocalVersion());
        }
        return map;
    }

    /**
     * Unlike formSign, this always adds token even when it is empty, adds os_type, and never adds
     * version_number.
     */
    public static MultipartBody.Builder getParamsWithFile() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("token", UserInfoUtils.getToken());
        builder.addFormDataPart("os_type", "2");
        long timespan_video = System.currentTimeMillis();
        builder.addFormDataPart("request_time", "" + timespan_video);

        builder.addFormDataPart("sign", MD5Utils.getMD5(timespan_video + SIGN));
        return builder;
    }

    public static MultipartBody.Builder formSign(MultipartBody.Builder builder) {
        // One timestamp feeds both request_time and sign, so the two fields agree.
        long timespan_video = System.currentTimeMillis();
        builder.addFormDataPart("request_time", "" + timespan_video);
        builder.addFormDataPart("sign", MD5Utils.getMD5(timespan_video + SIGN));
        builder.addFormDataPart("os_type", "2");
        // Added only when non-empty, matching createMap's rule.
        if (!TextUtils.isEmpty(UserInfoUtils.getToken())) {
            builder.addFormDataPart("token", UserInfoUtils.getToken());
        }

        if (!TextUtils.isEmpty(SystemUtils.getLocalVersion())) {
            builder.addFormDataPart("version_number", SystemUtils.getLocalVersion());
        }
        return builder;
    }

}
