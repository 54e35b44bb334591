package com.lanmeno.crs.client;

import java.io.IOException;

/**
 * One HTTP answer of the backend: its status and body. A failed request is a Response with
 * status 0 and the exception.
 */
public class Response<T> extends Result<T> {
    private final int status;

    public Response(int status, T body, String error, IOException exception) {
        super(body, error, exception);
        this.status = status;
    }

    public static <T> Response<T> failed(String errorPrefix, IOException exception) {
        return new Response<>(0, null, errorPrefix + ": " + exception, exception);
    }

    public int getStatus() {
        return status;
    }
}
