/*
 * Builds one Retrofit ApiService on BASE_URL, with Gson and RxJava adapters, and shares it with
 * all callers. It also derives the privacy page address from the same base.
 */
package com.nordetro.client.retrofit.http;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {
    /** The server's address: this machine (the server stand-in's default port). */
    public static String BASE_URL = "http://127.0.0.1:8077/api/";

    private static ApiService service;
    private static String serviceUrl;

    public static synchronized ApiService getDefault() {
        // BASE_URL is public and writable, so the service is rebuilt whenever it differs from the
        // URL the current service was made with.
        if (service == null || !BASE_URL.equals(serviceUrl)) {
            serviceUrl = BASE_URL;
            service = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    /** The privacy policy page that the server serves. */
    public static String privacyUrl() {
        return HttpUrl.parse(BASE_URL).resolve("/privacy.html").toString();
    }
}
