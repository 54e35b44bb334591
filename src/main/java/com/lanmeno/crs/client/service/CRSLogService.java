package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.models.VMArtifact;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Sends the agent's own log to the backend as one CRS_LOG artifact. Text logged before the event
 * consumer is set is kept and sent then. It must never log through the Logger itself, since it is
 * fed by the Logger.
 */
public class CRSLogService implements ClientService {
    private final StringBuilder early = new StringBuilder();
    private VmEventConsumer eventConsumer;
    private Integer artifactId;
    private boolean stopped;

    public synchronized void notifyCRSLogEntry(byte[] bytes, int off, int len) {
        if (stopped) {
            return;
        }
        String text = new String(bytes, off, len, StandardCharsets.UTF_8);
        if (eventConsumer == null) {
            early.append(text);
        } else {
            send(text);
        }
    }

    public synchronized void setEventConsumer(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
        if (early.length() > 0) {
            send(early.toString());
            early.setLength(0);
        }
    }

    /**
     * The artifact is created with its first text.
     */
    private void send(String text) {
        if (artifactId == null) {
            artifactId = eventConsumer.createArtifactId();
            eventConsumer.consumeVMArtifactCreate(VMArtifact.Type.CRS_LOG, artifactId, new HashMap<>());
        }
        eventConsumer.consumeVMArtifactData(artifactId, text);
    }

    @Override
    public void start() {
    }

    @Override
    public synchronized void stop(Utils.Deadline deadline) {
        stopped = true;
    }

    @Override
    public void terminate() {
        stop(null);
    }
}
