package com.lanmeno.crs.client.models;

import com.lanmeno.crs.client.Utils;

import java.util.UUID;

/**
 * One event of the VM, sent to the backend as JSON. The callbacks are not serialized.
 */
public class VMEvent {

    public enum Type {
        VM_CREATE,
        VM_PATCH,
        VM_SHUTDOWN,
        VM_PERFORMANCE_METRICS,
        VM_DISCONNECTED,
        VM_HEARTBEAT,
        VM_CLASS_LOADED,
        VM_METHOD_FIRST_CALLED,
        VM_JAR_LOADED,
        VM_ARTIFACT_CREATE,
        VM_ARTIFACT_DATA,
        VM_ARTIFACT_PATCH
    }

    private Type eventType;
    private String eventId;
    private Long eventTime;
    private Object eventPayload;
    private transient Runnable onSuccess;
    private transient Runnable onError;

    public VMEvent eventType(Type eventType) {
        this.eventType = eventType;
        return this;
    }

    public VMEvent randomEventId() {
        this.eventId = UUID.randomUUID().toString();
        return this;
    }

    public VMEvent eventTime(long eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public VMEvent eventPayload(Object eventPayload) {
        this.eventPayload = eventPayload;
        return this;
    }

    /** Run by the EventService once the batch holding this event was sent. */
    public VMEvent onSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    /** Run by the EventService when the batch holding this event failed or was dropped. */
    public VMEvent onError(Runnable onError) {
        this.onError = onError;
        return this;
    }

    public Type getEventType() {
        return eventType;
    }

    public String getEventId() {
        return eventId;
    }

    public Object getEventPayload() {
        return eventPayload;
    }

    public Runnable getOnSuccess() {
        return onSuccess;
    }

    public Runnable getOnError() {
        return onError;
    }

    public String toJson() {
        return Utils.serializer.toJson(this);
    }

    @Override
    public String toString() {
        return "VMEvent[" + eventType + ", " + eventId + "]";
    }
}
