/*
 * Turns class load notifications into VM_CLASS_LOADED events and passes them to the event
 * consumer. A notification is dropped when the class load feature flag is off or when the class
 * name matches the prefix filter. Otherwise both byte arrays are encoded to strings and the
 * payload is built in classLoadEvent. The six-argument overload forwards with a first-call
 * patching result of 0.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.filter.FiltersFactory;
import com.lanmeno.crs.client.filter.PrefixFilter;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.util.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class ClassLoadMonitor implements ClassLoadInterface {
    private static final Logger logger = Logger.getLogger(ClassLoadMonitor.class);
    private final VmEventConsumer eventConsumer;
    private final PrefixFilter filter = FiltersFactory.getClassLoadFilter();

    public ClassLoadMonitor(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    private VMEvent classLoadEvent(String className,
                                  String hash,
                                  String transformedHash,
                                  int classId,
                                  int loaderId,
                                  String source,
                                  int firstCallPatchingResult,
                                  long time) {
        Map<String, Object> data = new HashMap<>();
        data.put("className", className);
        // transformedHash is added only when the original encoding exists; otherwise hash falls
        // back to the transformed value. E.g. null classBytes with non-null transformed bytes give
        // hash = the transformed string and no transformedHash key, and when both are null, hash
        // maps to null.
        if (hash != null) {
            data.put("transformedHash", transformedHash);
        }
        data.put("hash", hash != null ? hash : transformedHash);
        // Both ids are stored as decimal strings, like every other payload value except the time,
        // which goes on the event.
        data.put("classId", Integer.toString(classId));
        data.put("loaderId", Integer.toString(loaderId));
        // Callers pass the loader name here, and it is omitted from the payload when null.
        if (source != null) {
            data.put("source", source);
        }
        // The flag is read each time an event is built, so a change applies to the next event.
        if (FeatureFlagsConfiguration.notifyFirstCall()) {
            data.put("firstCallPatchingResult", Integer.toString(firstCallPatchingResult));
        }
        return new VMEvent().eventType(VMEvent.Type.VM_CLASS_LOADED).eventTime(time).eventPayload(data);
    }

    @Override
    public void notifyClassLoad(String className,
                                byte[] classBytes,
                                byte[] transformedClassBytes,
                                int classId,
                                int loaderId,
                                String loaderName,
                                int firstCallPatchingResult) {
        if (!FeatureFlagsConfiguration.notifyClassLoad()) {
            return;
        }
        // A filter match means exclusion: matching classes produce no event.
        if (filter.match(className)) {
            logger.trace("filer out the class=%s", className);
            return;
        }
        // The time is read before the byte arrays are encoded.
        long timestamp = Utils.currentTimeMillis();
        String classHashBase64 = Utils.encodeToStringOrNull(classBytes);
        String transformedClassHashBase64 = Utils.encodeToStringOrNull(transformedClassBytes);

        eventConsumer.consumeVMEvent(classLoadEvent(className,
                classHashBase64,
                transformedClassHashBase64,
                classId,
                loaderId,
                loaderName,
                firstCallPatchingResult,
                timestamp));
    }

    @Override
    public void notifyClassLoad(String className,
                                byte[] classBytes,
                                byte[] transformedClassBytes,
                                int classId,
                                int loaderId,
                                String loaderName) {
        // A result of 0 only shows in the payload when the notifyFirstCall flag is on.
        notifyClassLoad(className, classBytes, transformedClassBytes, classId, loaderId, loaderName, 0);
    }
}
