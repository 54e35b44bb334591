/*
 * Implements the connection manager interface without any network. start takes a random UUID as
 * vmId and calls listener.authenticated at once, on the caller's thread. Event batches are
 * accepted with an empty answer. Artifact data is written to a null stream, so the writer still
 * runs. requestWithRetries calls the supplier once, with no delay, no retry and no syncFailed
 * callback.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.service.DataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * A connection manager with no backend: it takes a random vmId and accepts whatever is sent.
 */
public class DummyConnectionManager implements InterfaceConnectionManager {
    private final String mailbox;
    private final ConnectionListener listener;
    private volatile String vmId;

    public DummyConnectionManager(Map<Client.ClientProp, Object> clientProperties, ConnectionListener listener) {
        // The mailbox may be null, because validation does not require it for this manager.
        this.mailbox = (String) clientProperties.get(Client.ClientProp.API_MAILBOX);
        this.listener = listener;
    }

    @Override
    public Response<String[]> sendVMEventBatch(Collection<VMEvent> events) {
        return new Response<>(new String[0], null, null);
    }

    @Override
    public boolean requestWithRetries(ResponseSupplier requestsSupplier, String errMsgPrefix, int maxRetries, long retryDelayMs) {
        try {
            return requestsSupplier.get().isOk();
        } catch (IOException e) {
            // Only IOException becomes false here.
            return false;
        }
    }

    @Override
    public Response<String[]> sendVMArtifactChunk(VMArtifactChunk chunk, DataWriter dataWriter) throws IOException {
        // The writer runs in full as for a real upload, and its output is discarded.
        dataWriter.writeData(OutputStream.nullOutputStream());
        return new Response<>(new String[0], null, null);
    }

    @Override
    public String getVmId() {
        return vmId;
    }

    @Override
    public String getMailbox() {
        return mailbox;
    }

    @Override
    public String getRestAPI() {
        // There is no backend URL.
        return null;
    }

    @Override
    public void start() {
        // vmId stays null until start.
        vmId = UUID.randomUUID().toString();
        listener.authenticated();
    }

    @Override
    public void stop(Utils.Deadline deadline) {
    }
}
