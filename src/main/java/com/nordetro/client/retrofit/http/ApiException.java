/*
 * Thrown by HttpUtil for a non-200 envelope; ProgressSubscriber then shows its message instead of
 * the generic network error.
 */
package com.nordetro.client.retrofit.http;

/** A failing code in the server's envelope, with the server's message. */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
