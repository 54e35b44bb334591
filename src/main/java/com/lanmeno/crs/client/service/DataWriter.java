package com.lanmeno.crs.client.service;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The default handleException does nothing, so write errors are ignored unless an implementation
 * overrides it.
 */
public interface DataWriter {

    /**
     * Writers are expected to define this method, which does the actual writing to the OutputStream passed in
     */
    void writeData(OutputStream os) throws IOException;

    /**
     * Handle an exception that occurred while writing data.
     *
     * @param toHandle The exception that occurred
     */
    default void handleException(Exception toHandle) {
    }

}
