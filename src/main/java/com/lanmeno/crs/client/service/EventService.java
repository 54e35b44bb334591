/*
 * Queues VM events and sends them in batches on the single sender thread inherited from
 * QueueSenderService, which sends nothing before connectionEstablished. takeBatch cuts each batch
 * by JSON size, and send removes events whose type the feature flags disable. Each event's
 * onSuccess or onError callback runs once the outcome is known. A failed batch runs onError for
 * every event in it and reports the response to the connection listener. sendSynchronously skips
 * the queue.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.InterfaceConnectionManager;
import com.lanmeno.crs.client.Response;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Sends the VM's events to the backend in batches.
 */
public class EventService extends QueueSenderService<VMEvent> {
    private final InterfaceConnectionManager.ConnectionListener listener;

    public EventService(InterfaceConnectionManager connectionManager, InterfaceConnectionManager.ConnectionListener listener,
                        ReferenceFactory referenceFactory) {
        super(connectionManager, referenceFactory);
        this.listener = listener;
    }

    public void add(VMEvent event) {
        enqueue(event);
    }

    /**
     * Events are enqueued one by one, so if the service is cancelled partway through, each
     * remaining event goes through dropped.
     */
    public void addAll(Collection<VMEvent> events) {
        events.forEach(this::enqueue);
    }

    /**
     * The agent posts VM_CREATE before it makes any service that posts events, so it heads the
     * queue and goes out first.
     */
    public void addVmStart(VMEvent event) {
        enqueue(event);
    }

    /**
     * Sends one event at once, past the queue, when the connection is established.
     */
    public void sendSynchronously(VMEvent event) {
        // Before connectionEstablished the event is discarded, and neither of its callbacks runs,
        // even on success.
        if (!isConnected()) {
            return;
        }
        try {
            connectionManager.sendVMEventBatch(Collections.singletonList(event));
        } catch (IOException | RuntimeException e) {
            logger().debug("sending %s failed: %s", event, e);
        }
    }

    /**
     * Batches stay under the backend's request size.
     */
    @Override
    void takeBatch(Queue<VMEvent> queue, List<VMEvent> batch) {
        // Counts 2 bytes for the batch plus one byte per event beyond its UTF-8 JSON length; for
        // example, two 100-byte events count 2 + 101 + 101 = 204.
        long bytes = 2;
        for (VMEvent event; (event = queue.peek()) != null; ) {
            long size = event.toJson().getBytes(StandardCharsets.UTF_8).length + 1;
            // The first event is always taken, even if it alone exceeds MAX_REQUEST_BYTES, so the
            // loop can't stall on an oversized event; a later event that doesn't fit stays at the
            // head of the queue.
            if (!batch.isEmpty() && bytes + size > InterfaceConnectionManager.MAX_REQUEST_BYTES) {
                return;
            }
            batch.add(queue.poll());
            bytes += size;
        }
    }

    @Override
    void send(List<VMEvent> batch) {
        List<VMEvent> enabled = new ArrayList<>();
        for (VMEvent event : batch) {
            // An event with a disabled type counts as dropped, so its onError callback runs and
            // the event is never sent.
            if (FeatureFlagsConfiguration.isEnabled(event.getEventType())) {
                enabled.add(event);
            } else {
                dropped(event);
            }
        }
        if (enabled.isEmpty()) {
            return;
        }
        Response<String[]> response;
        try {
            response = connectionManager.sendVMEventBatch(enabled);
        } catch (IOException e) {
            response = Response.failed("Sending " + enabled.size() + " events failed", e);
        }
        if (response.isOk()) {
            // Records the returned cookies before any onSuccess callback runs, because
            // JarLoadService's callbacks check their cookie with isRequested.
            VmJarInfoRequestSupport.addRequestedCookies(response.getValue());
            enabled.forEach(event -> run(event.getOnSuccess()));
        } else {
            // An IOException arrives here as a failed Response, so every enabled event gets
            // onError and the listener hears of the failure.
            enabled.forEach(this::dropped);
            listener.syncFailed(response);
        }
    }

    @Override
    void dropped(VMEvent event) {
        run(event.getOnError());
    }

    /**
     * Only RuntimeExceptions from a callback are caught and logged, so one failing callback
     * doesn't skip the rest of the batch.
     */
    private void run(Runnable callback) {
        if (callback != null) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                logger().error("event callback failed: %s", e);
            }
        }
    }
}
