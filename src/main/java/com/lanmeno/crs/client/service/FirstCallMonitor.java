/*
 * Turns a method's first call into a VM_METHOD_FIRST_CALLED event for the event consumer, stamped
 * with the current time. When the notifyFirstCall feature flag is off, no event is built.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.models.VMEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the first call of each method (name and descriptor) of a loaded class.
 */
public class FirstCallMonitor {
    private final VmEventConsumer eventConsumer;

    public FirstCallMonitor(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    public void notifyFirstCall(int classId, String method) {
        if (!FeatureFlagsConfiguration.notifyFirstCall()) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        // The class id goes into the payload as a string, so 42 becomes "42".
        payload.put("classId", Integer.toString(classId));
        payload.put("method", method);
        eventConsumer.consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_METHOD_FIRST_CALLED)
                .eventTime(Utils.currentTimeMillis()).eventPayload(payload));
    }
}
