package com.lanmeno.crs.client.service;

/**
 * A temp file was requested that is larger than the whole temp space limit.
 */
public class InsufficientTempfsLimitException extends MonitorServiceException {
    public InsufficientTempfsLimitException(String message) {
        super(message);
    }
}
