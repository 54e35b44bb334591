package com.lanmeno.crs.client;

import java.io.IOException;

/**
 * One HTTP answer of the backend: its body. A failed request is a Response with the exception.
 */
public class Response<T> extends Result<T> {

    public Response(T body, String error, IOException exception) {
        super(body, error, exception);
    }

    public static <T> Response<T> failed(String errorPrefix, IOException exception) {
        return new Response<>(null, errorPrefix + ": " + exception, exception);
    }
}
