/*
 * Gson fills the private fields from JSON by reflection, so there are no setters; an absent code
 * reads as 0, which HttpUtil treats as failure.
 */
package com.nordetro.client.retrofit.model;

/**
 * The server's envelope: a code (200 is success), a message and the data.
 */
public class HttpResult<T> {
    public static final int SUCCESS = 200;

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
