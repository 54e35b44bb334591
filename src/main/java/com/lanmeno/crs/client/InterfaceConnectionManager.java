package com.lanmeno.crs.client;

import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.service.DataWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * Transport to the CRS backend. ConnectionManagerFactory picks the implementation from the client
 * properties.
 */
public interface InterfaceConnectionManager {

    interface ConnectionListener {
        /** Receives authentication notification. */
        void authenticated();

        /** Receives synchronization failure notification. */
        void syncFailed(Result<String[]> result);
    }

    /** The maximum request size (in Bytes) accepted by backend. */
    int MAX_REQUEST_BYTES = 2 * 1024 * 1024;

    /**
     * Sends a batch of VM events synchronously.
     *
     * @return result with the error message or response
     */
    Response<String[]> sendVMEventBatch(final Collection<VMEvent> events) throws IOException;

    /** Performs the supplied request with retries. */
    boolean requestWithRetries(final ResponseSupplier requestsSupplier, final String errMsgPrefix, final int maxRetries, final long retryDelayMs);

    /**
     * Send a VM artifact synchronously to CRS cloud service.
     *
     * @return result with the error message or response
     */
    Response<String[]> sendVMArtifactChunk(final VMArtifactChunk chunk, final DataWriter dataWriter) throws IOException;

    /** Returns current VM id. */
    String getVmId();

    String getMailbox();

    String getRestAPI();

    void start() throws IOException;

    /**
     * Stopping is bounded by the caller's deadline.
     */
    void stop(final Utils.Deadline deadline);

    /**
     * Passed as a supplier so the same request can be issued again on each retry.
     */
    @FunctionalInterface
    interface ResponseSupplier {
        Response<String[]> get() throws IOException;
    }
}
