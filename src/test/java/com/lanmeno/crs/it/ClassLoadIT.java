/*
 * Runs the demo program under the agent against a stub backend and checks the VM_CLASS_LOADED and
 * VM_METHOD_FIRST_CALLED events that the stub records. classLoad picks one class-load payload by
 * class name. firstCalls joins first-call events to that payload through its classId. Each test
 * owns one AgentRun, closed by try-with-resources. A second java call in the same run adds its
 * events to those of the first, so counts are compared across the two VMs.
 */
package com.lanmeno.crs.it;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.lanmeno.crs.it.AgentRun.CLASSES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassLoadIT {

    /**
     * Class names are in internal slash form, e.g. "demo/App$Greeter". orElseThrow fails the test
     * if no such class-load event was recorded.
     */
    private static Map<String, Object> classLoad(AgentRun run, String className) throws Exception {
        return run.events("VM_CLASS_LOADED").stream().map(AgentRun::payload)
                .filter(p -> p.get("className").equals(className)).findFirst().orElseThrow();
    }

    @Test
    void classLoadsAreReportedButNotTheFilteredOnes() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            run.java("mode=on," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            classLoad(run, "demo/App");
            Map<String, Object> greeter = classLoad(run, "demo/App$Greeter");
            // Only the length of the hash is checked, not its value.
            assertEquals(44, ((String) greeter.get("hash")).length());
            assertEquals("app", greeter.get("source"));
            assertTrue(Integer.parseInt((String) greeter.get("classId")) > 0);
            assertTrue(Integer.parseInt((String) greeter.get("loaderId")) > 0);
            // Without notifyFirstCall the class-load event has no firstCallPatchingResult field;
            // the second test sees "0" there once first calls are on.
            assertFalse(greeter.containsKey("firstCallPatchingResult"));
            List<String> names = run.events("VM_CLASS_LOADED").stream().map(e -> (String) AgentRun.payload(e).get("className"))
                    .collect(Collectors.toList());
            // The agent's own classes under com/lanmeno/crs/ must never be reported.
            assertFalse(names.stream().anyMatch(n -> n.startsWith("com/lanmeno/crs/")), names.toString());
            // the demo's proxy class: only the class-load filter leaves it out
            assertFalse(names.stream().anyMatch(n -> n.contains("/$Proxy")), names.toString());

            // This second VM runs in the same AgentRun with class-load notification off. The
            // VM_CREATE count of 2 shows it reached the stub, and an unchanged class-load count
            // shows it sent none.
            run.java("mode=on,notifyClassLoad=false," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            assertEquals(2, run.events("VM_CREATE").size());
            assertEquals(names.size(), run.events("VM_CLASS_LOADED").size());
        }
    }

    @Test
    void firstCallsAreReportedOncePerMethod() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String out = run.java("mode=on,notifyFirstCall=true," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            // The demo prints "(patched)" only when Greeter has declared fields, and its source
            // declares none, so this shows the agent added one.
            assertTrue(out.contains("hello from demo world (patched)"), out);
            Map<String, Object> greeter = classLoad(run, "demo/App$Greeter");
            assertEquals("0", greeter.get("firstCallPatchingResult"));
            // Constructors are dropped, leaving greet exactly once; neverCalled must not appear
            // because it never runs.
            assertEquals(List.of("greet()Ljava/lang/String;"), firstCalls(run, greeter).stream()
                    .filter(m -> !m.startsWith("<init>")).collect(Collectors.toList()));
            assertEquals(List.of("main([Ljava/lang/String;)V"), firstCalls(run, classLoad(run, "demo/App")));
        }
    }

    /**
     * Returns the method descriptors of the class's first-call events in recorded order, matched
     * by the classId string of the class-load event.
     */
    private static List<String> firstCalls(AgentRun run, Map<String, Object> classLoad) throws Exception {
        return run.events("VM_METHOD_FIRST_CALLED").stream().map(AgentRun::payload)
                .filter(p -> p.get("classId").equals(classLoad.get("classId"))).map(p -> (String) p.get("method"))
                .collect(Collectors.toList());
    }
}
