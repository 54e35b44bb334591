/*
 * Carries either a value or an error text and an IOException. It counts as ok only when both error
 * fields are null. errorString prefers the text and falls back to the exception's toString.
 */
package com.lanmeno.crs.client;

import java.io.IOException;

/**
 * The outcome of a call to the backend: a value, or an error with its exception.
 */
public class Result<T> {
    private final T value;
    private final String error;
    private final IOException exception;

    public Result(T value, String error, IOException exception) {
        this.value = value;
        this.error = error;
        this.exception = exception;
    }

    public boolean isOk() {
        // The value may be null even when ok.
        return error == null && exception == null;
    }

    public T getValue() {
        return value;
    }

    public String errorString() {
        if (error != null) {
            return error;
        }
        // Null when ok.
        return exception == null ? null : exception.toString();
    }

    public boolean hasException() {
        return exception != null;
    }

    public IOException getException() {
        return exception;
    }
}
