/*
 * Checks that bytecode rewritten by FirstCallPatcher still runs and reports each method on its
 * first call only. Sample's compiled bytes are patched with class id 42 and defined in a fresh
 * child loader. An Agent is built whose FirstCallMonitor feeds a proxy consumer that records event
 * payloads. The constructor and countDown are then run twice.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.service.FirstCallMonitor;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FirstCallPatcherTest {

    public static class Sample {
        private int n;

        public Sample(int n) {
            this.n = n;
        }

        public int countDown() {
            while (n > 0) { // the first instruction is a branch target, with a frame
                n--;
            }
            return n;
        }

        /**
         * It is never called, and the test expects no event for it.
         */
        public static String unused() {
            return "";
        }
    }

    @Test
    void patchedClassRunsAndReportsEachCalledMethodOnce() throws Exception {
        byte[] original;
        try (InputStream in = Sample.class.getResourceAsStream("FirstCallPatcherTest$Sample.class")) {
            original = in.readAllBytes();
        }
        byte[] patched = FirstCallPatcher.patch(original, 42);
        // A separate loader is needed because the test's own loader already defines Sample under
        // this name. An anonymous subclass exposes the protected defineClass.
        Class<?> sample = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(Sample.class.getName(), patched, 0, patched.length);
            }
        }.define();

        List<Object> events = new ArrayList<>();
        FeatureFlagsConfiguration.initialize(false, false, true, false);
        Agent agent = new Agent();
        // The dynamic proxy records only consumeVMEvent payloads and returns null for every other
        // method.
        agent.firstCallMonitor = new FirstCallMonitor((VmEventConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VmEventConsumer.class}, (p, m, args) -> {
                    if (m.getName().equals("consumeVMEvent")) {
                        events.add(((VMEvent) args[0]).getEventPayload());
                    }
                    return null;
                }));
        agent.startupSpecific1(0);
        Agent.agent = agent;

        // The second round must add no events. The expected list holds the constructor
        // "<init>(I)V" and then "countDown()I", once each.
        for (int i = 0; i < 2; i++) {
            Object o = sample.getConstructor(int.class).newInstance(3);
            assertEquals(0, sample.getMethod("countDown").invoke(o));
        }
        assertEquals(List.of(Map.of("classId", "42", "method", "<init>(I)V"),
                Map.of("classId", "42", "method", "countDown()I")), events);
    }
}
