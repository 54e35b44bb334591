/*
 * Turns the agent's VM lifecycle and artifact callbacks into VMEvent objects and hands them to the
 * client's event service, while artifact contents go to the upload service as VMArtifactChunk
 * posts. Client version, revision and mailbox owner are read once at construction and stamped only
 * on the VM_CREATE payload. Artifact ids come from one shared counter and travel as base-36
 * strings, so the id in a create, patch or data event matches the one in the chunk upload.
 * consumeVMArtifact queues the create event before posting the chunk that refers to it.
 */
package com.lanmeno.crs.client.eventconsumer;

import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.PerformanceMetrics;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.Version;
import com.lanmeno.crs.client.models.VMArtifact;
import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.models.VMInstance;
import com.lanmeno.crs.client.service.DataWriter;
import com.lanmeno.crs.client.service.EventService;
import com.lanmeno.crs.client.service.UploadService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts VM events and artifacts to the event and upload services.
 */
public class PostVmData implements VmEventConsumer {

    /**
     * Captured once from Version and the connection manager's mailbox, so this instance keeps the
     * values it saw when built.
     */
    private final String revision;
    private final String version;
    private final String owner;

    private final EventService eventService;
    private final UploadService uploadService;
    /**
     * Starts at 0, so the first createArtifactId call returns 1; atomic increments keep ids unique
     * across threads.
     */
    private final AtomicInteger nextArtifactId = new AtomicInteger();

    public PostVmData(Client client) {
        Version version = new Version();
        this.revision = version.clientRevision();
        this.version = version.clientVersion();
        this.owner = client.getConnectionManager().getMailbox();
        this.eventService = client.getEventService();
        this.uploadService = client.getUploadService();
    }

    @Override
    public void consumeVMStart(Map<String, Object> inventory, Map<String, String> crsArgs, long startTime) {
        VMEvent vmEvent = new VMEvent()
                .eventType(VMEvent.Type.VM_CREATE)
                .eventPayload(new VMInstance()
                        .agentVersion(version)
                        .agentRevision(revision)
                        .owner(owner)
                        .inventory(inventory)
                        .crsArgs(crsArgs)
                        .startTime(startTime));
        // The start event gets a random id and is the only one here passed to addVmStart instead
        // of add.
        eventService.addVmStart(vmEvent.randomEventId());
    }

    @Override
    public void patchInventory(Map<String, Object> inventory) {
        consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_PATCH)
                .eventPayload(new VMInstance()
                        .inventory(inventory)));
    }

    @Override
    public void consumeVMEvent(VMEvent event) {
        // Every event routed through here, including the patch and artifact events built in this
        // class, is given a random id before it reaches the service.
        eventService.add(event.randomEventId());
    }

    /**
     * Send all events and shutdown event.
     */
    @Override
    public void consumeVMShutdown(Collection<VMEvent> events) {
        // The caller's events are passed on as they are, with no new ids assigned here, and the
        // shutdown event is added after them.
        eventService.addAll(events);
        eventService.add(new VMEvent().randomEventId()
                .eventType(VMEvent.Type.VM_SHUTDOWN)
                .eventTime(Utils.currentTimeMillis()));
    }

    /**
     * Send VM_DISCONNECT event on the JVM shutdown synchronously.
     */
    @Override
    public void consumeVMDisconnectedSynchronously(VMEvent disconnectEvent) {
        eventService.sendSynchronously(disconnectEvent);
    }

    @Override
    public int createArtifactId() {
        return nextArtifactId.incrementAndGet();
    }

    private void consumeVMArtifactCreate(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData,
                                         DataWriter writer) {
        VMEvent vmEvent = new VMEvent().eventType(VMEvent.Type.VM_ARTIFACT_CREATE)
                .eventPayload(new VMArtifact()
                        .artifactType(artifactType)
                        .artifactId(artifactIdToString(artifactId))
                        .metadata(metaData));
        // Without a writer nothing is attached; with one, an error on this event hands a
        // RuntimeException("canceled") to the writer.
        if (writer != null) {
            vmEvent.onError(() -> writer.handleException(new RuntimeException("canceled")));
        }
        consumeVMEvent(vmEvent);
    }

    @Override
    public void consumeVMArtifactCreate(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData) {
        consumeVMArtifactCreate(artifactType, artifactId, metaData, null);
    }

    @Override
    public void consumeVMArtifactData(Integer artifactId, String data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("artifactId", artifactIdToString(artifactId));
        payload.put("data", data);

        consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_ARTIFACT_DATA)
                .eventPayload(payload));
        // Metrics record the string length of data, taken after the event has been handed to the
        // event service.
        PerformanceMetrics.logArtifactBytes(data.length());
    }

    @Override
    public void consumeVMArtifact(VMArtifact.Type artifactType, int artifactId,
                                  Map<String, Object> metaData, DataWriter writer) {
        consumeVMArtifactCreate(artifactType, artifactId, metaData, writer);
        // The chunk carries only this one id and an empty metadata map; the artifact's metadata
        // travels in the create event above.
        consumeVMArtifactChunk(artifactType, Collections.singleton(artifactId),
                Collections.emptyMap(), writer);
    }

    @Override
    public String artifactIdToString(int artifactId) {
        // Base 36 keeps ids short: 35 becomes "z" and 36 becomes "10".
        return Integer.toString(artifactId, Character.MAX_RADIX);
    }

    @Override
    public void consumeVMArtifactChunk(VMArtifact.Type artifactType,
                                       Set<Integer> artifactIds,
                                       Map<String, Object> metaData,
                                       DataWriter writer) {
        Set<String> ids = new HashSet<>();
        // Each Integer id is mapped to its base-36 string; distinct ints give distinct strings, so
        // the set size is unchanged.
        artifactIds.forEach(i -> ids.add(artifactIdToString(i)));

        uploadService.post(new VMArtifactChunk()
                .artifactIds(ids)
                .metadata(metaData)
                .artifactType(artifactType), writer);
    }

    @Override
    public void finishVmArtifactChunk() {
        // Delegates entirely to the upload service's sync; nothing is tracked in this class.
        uploadService.sync();
    }

    @Override
    public void consumeVMArtifactPatch(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData) {
        consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_ARTIFACT_PATCH)
                .eventPayload(new VMArtifact()
                        .artifactType(artifactType)
                        .artifactId(artifactIdToString(artifactId))
                        .metadata(metaData)));
    }

}
