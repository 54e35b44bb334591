/*
 * Tests EventService against a DummyConnectionManager whose sendVMEventBatch records each batch
 * size and either fails or answers with "cookie". Each event reports its outcome into seen through
 * onSuccess or onError, and the listener adds its syncFailed messages to the same list. That
 * single list shows the order of callbacks and failures. sendAll calls start, then
 * connectionEstablished, then stop with a 5 s deadline.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.DummyConnectionManager;
import com.lanmeno.crs.client.InterfaceConnectionManager;
import com.lanmeno.crs.client.Response;
import com.lanmeno.crs.client.Result;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventServiceTest {
    private final List<Integer> batchSizes = new CopyOnWriteArrayList<>();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private volatile boolean failing;

    private EventService service() {
        InterfaceConnectionManager.ConnectionListener listener = new InterfaceConnectionManager.ConnectionListener() {
            @Override
            public void authenticated() {
            }

            @Override
            public void syncFailed(Result<String[]> result) {
                seen.add("syncFailed " + result.getException().getMessage());
            }
        };
        InterfaceConnectionManager connection = new DummyConnectionManager(new HashMap<>(), listener) {
            @Override
            public Response<String[]> sendVMEventBatch(Collection<VMEvent> events) {
                batchSizes.add(events.size());
                // A failure carries IOException "down", so the listener's entry reads "syncFailed
                // down".
                return failing ? Response.failed("send", new IOException("down")) : new Response<>(new String[] {"cookie"}, null, null);
            }
        };
        return new EventService(connection, listener, ReferenceFactory.getHardReferenceFactoryInstance());
    }

    private static void sendAll(EventService service) {
        service.start();
        service.connectionEstablished();
        service.stop(Utils.Deadline.in(5, TimeUnit.SECONDS));
    }

    private VMEvent event(VMEvent.Type type, String name, int payloadChars) {
        // onSuccess notes whether "cookie" is already recorded as requested when it runs. "asked"
        // therefore shows that the response was handled before the callback.
        return new VMEvent().eventType(type).eventPayload("x".repeat(payloadChars))
                .onSuccess(() -> seen.add(name + (VmJarInfoRequestSupport.isRequested("cookie") ? " asked" : " sent")))
                .onError(() -> seen.add(name + " dropped"));
    }

    @Test
    void disabledTypesAreDroppedAndCookiesAreRecordedBeforeOnSuccess() {
        // With these flags the first-call event is expected to be dropped through onError. The jar
        // event is expected to be sent, with "asked" showing its cookie was recorded first.
        FeatureFlagsConfiguration.initialize(true, true, false, false);
        EventService service = service();
        service.add(event(VMEvent.Type.VM_METHOD_FIRST_CALLED, "call", 1));
        service.add(event(VMEvent.Type.VM_JAR_LOADED, "jar", 1));
        sendAll(service);
        assertEquals(List.of("call dropped", "jar asked"), seen);
    }

    @Test
    void batchesStayUnderTheRequestLimitAndFailuresReachTheListener() {
        FeatureFlagsConfiguration.initialize(true, true, true, true);
        failing = true;
        EventService service = service();
        List<VMEvent> events = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each payload is 2/5 of MAX_REQUEST_BYTES. With a limit of 1000, two 400-char events
            // make 800 and fit, but a third would make 1200. So the batches are expected to be 2
            // and then 1.
            events.add(event(VMEvent.Type.VM_HEARTBEAT, "beat" + i, InterfaceConnectionManager.MAX_REQUEST_BYTES * 2 / 5));
        }
        service.addAll(events);
        sendAll(service);
        assertEquals(List.of(2, 1), batchSizes);
        // In each failed batch every event's onError is expected to run before the listener's
        // syncFailed.
        assertEquals(List.of("beat0 dropped", "beat1 dropped", "syncFailed down", "beat2 dropped", "syncFailed down"), seen);
    }
}
