/*
 * Queues artifact chunks with their DataWriter and uploads them on the sender thread inherited
 * from QueueSenderService. Every failure goes to that chunk's writer through handleException
 * instead of being thrown: a non-OK response, an IOException or RuntimeException, or a chunk
 * dropped on cancel. sync blocks until the queue is empty and no send is in progress.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.InterfaceConnectionManager;
import com.lanmeno.crs.client.Response;
import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;

import java.io.IOException;
import java.util.List;

/**
 * Uploads artifact chunks to the backend, one at a time.
 */
public class UploadService extends QueueSenderService<UploadService.Upload> {

    /**
     * Pairs a chunk with the writer that is told when its upload fails.
     */
    static class Upload {
        final VMArtifactChunk chunk;
        final DataWriter writer;

        Upload(VMArtifactChunk chunk, DataWriter writer) {
            this.chunk = chunk;
            this.writer = writer;
        }
    }

    public UploadService(InterfaceConnectionManager connectionManager, ReferenceFactory referenceFactory) {
        super(connectionManager, referenceFactory);
    }

    public void post(VMArtifactChunk chunk, DataWriter writer) {
        enqueue(new Upload(chunk, writer));
    }

    /**
     * Waits until what was posted so far is sent.
     */
    public void sync() {
        try {
            // Also returns once the service is cancelled; an interrupt ends the wait and the
            // interrupt flag is set again.
            awaitSent();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    void send(List<Upload> batch) {
        // The inherited takeBatch hands over one upload per batch, so this loop runs once per
        // call.
        for (Upload upload : batch) {
            try {
                Response<String[]> response = connectionManager.sendVMArtifactChunk(upload.chunk, upload.writer);
                if (!response.isOk()) {
                    upload.writer.handleException(new IOException(response.errorString()));
                }
            } catch (IOException | RuntimeException e) {
                upload.writer.handleException(e);
            }
        }
    }

    @Override
    void dropped(Upload upload) {
        upload.writer.handleException(new IOException("upload canceled"));
    }
}
