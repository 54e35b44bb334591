package com.lanmeno.crs.client;

import java.io.IOException;

/**
 * The backend refused a request.
 */
public class CRSException extends IOException {
    private final int status;

    public CRSException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * The backend refused the request as malformed (4xx): retrying cannot help.
     */
    public boolean isProtocolFailure() {
        return status >= 400 && status < 500;
    }
}
