/*
 * Contract for reporting a VM's lifecycle and its artifacts: a start event, inventory patches,
 * general events, shutdown or a synchronous disconnect, and artifacts identified by int ids from
 * createArtifactId that are created, filled, patched or uploaded in chunks.
 */
package com.lanmeno.crs.client.eventconsumer;

import com.lanmeno.crs.client.models.VMArtifact;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.service.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * It's an interface for sending VM events.
 */
public interface VmEventConsumer {

    void consumeVMStart(Map<String, Object> inventory, Map<String, String> crsArgs, long startTime) throws IOException;

    void patchInventory(Map<String, Object> inventory);

    void consumeVMEvent(VMEvent event);

    void consumeVMShutdown(Collection<VMEvent> events);

    /**
     * Send VM_DISCONNECT event on the JVM shutdown synchronously.
     */
    void consumeVMDisconnectedSynchronously(VMEvent disconnectEvent);

    int createArtifactId();

    void consumeVMArtifactCreate(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData);

    void consumeVMArtifactData(Integer artifactId, String data);

    void consumeVMArtifact(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData, DataWriter writer);

    /**
     * Gives the string form of an int id that goes into events and uploads, so ids from
     * createArtifactId appear in one format throughout.
     */
    String artifactIdToString(int artifactId);

    void consumeVMArtifactChunk(VMArtifact.Type artifactType, Set<Integer> artifactIds, Map<String, Object> metaData, DataWriter writer);

    void finishVmArtifactChunk();

    void consumeVMArtifactPatch(VMArtifact.Type artifactType, int artifactId, Map<String, Object> metaData);

}
