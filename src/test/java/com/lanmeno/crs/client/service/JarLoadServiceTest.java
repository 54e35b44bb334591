package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JarLoadServiceTest {
    private final BlockingQueue<VMEvent> posted = new LinkedBlockingQueue<>();
    private final VmEventConsumer consumer = (VmEventConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{VmEventConsumer.class}, (proxy, method, args) -> {
                if (method.getName().equals("consumeVMEvent")) {
                    posted.add((VMEvent) args[0]);
                }
                return null;
            });

    @TempDir
    Path dir;

    private static Path jar(Path path, String entry, byte[] content) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content);
        }
        return path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(VMEvent event) {
        return (Map<String, Object>) event.getEventPayload();
    }

    private VMEvent next() throws InterruptedException {
        return posted.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void detailsAreReportedOnlyForTheJarsTheBackendAskedFor() throws Exception {
        FeatureFlagsConfiguration.initialize(true, true, false, false);
        Path inner = jar(dir.resolve("inner.jar"), "a.txt", "a".getBytes());
        Path outer = jar(dir.resolve("outer.jar"), "lib/inner.jar", Files.readAllBytes(inner));
        JarLoadService service = JarLoadService.getInstance(consumer, ReferenceFactory.getHardReferenceFactoryInstance());
        service.start();

        service.notifyJarLoad(inner.toUri().toURL());
        next().getOnSuccess().run(); // the backend did not ask for it
        service.notifyJarLoad(outer.toUri().toURL());
        VMEvent minimal = next();
        assertEquals("outer.jar", payload(minimal).get("jarName"));
        VmJarInfoRequestSupport.addRequestedCookies(new String[]{(String) payload(minimal).get("requestCookie")});
        minimal.getOnSuccess().run();

        VMEvent nested = next();
        assertEquals(1, payload(nested).get("recursionDepth"));
        VMEvent detailed = next();
        assertFalse(payload(detailed).containsKey("requestCookie"));
        assertTrue(((String) payload(detailed).get("entries"))
                .contains("ENTRY_CD=" + payload(nested).get("centralDirectoryHash")));
        nested.getOnSuccess().run(); // not asked either
        assertNull(posted.poll(300, TimeUnit.MILLISECONDS));
        service.stop(Utils.Deadline.in(5, TimeUnit.SECONDS));
    }
}
