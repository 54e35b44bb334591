/*
 * A checked exception for monitor service failures, with an optional cause.
 */
package com.lanmeno.crs.client.service;

public class MonitorServiceException extends Exception {
    public MonitorServiceException(String message) {
        super(message);
    }

    public MonitorServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
