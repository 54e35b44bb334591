package com.lanmeno.crs.client.util;

public class Utils {
    /**
     * The exception and its causes, e.g. "java.io.IOException: a; caused by: java.lang.Exception: b".
     */
    public static String toStringWithCause(Exception e) {
        StringBuilder builder = new StringBuilder(e.toString());
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            builder.append("; caused by: ").append(cause);
        }
        return builder.toString();
    }
}
