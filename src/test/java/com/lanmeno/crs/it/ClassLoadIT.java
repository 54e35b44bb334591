package com.lanmeno.crs.it;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.lanmeno.crs.it.AgentRun.CLASSES;
import static com.lanmeno.crs.it.AgentRun.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassLoadIT {

    @Test
    void classLoadsAreReportedButNotTheFilteredOnes() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            run.java("mode=on," + run.apiOptions(), "-cp", CLASSES, "demo.App", "sleep", "500");
            List<Map<String, Object>> loads = run.events("VM_CLASS_LOADED").stream().map(AgentRun::payload).collect(Collectors.toList());
            Map<String, Object> greeter = loads.stream().filter(p -> p.get("className").equals("demo/App$Greeter")).findFirst().orElseThrow();
            assertEquals(44, ((String) greeter.get("hash")).length());
            assertEquals("app", greeter.get("source"));
            assertTrue(Integer.parseInt((String) greeter.get("classId")) > 0);
            assertTrue(Integer.parseInt((String) greeter.get("loaderId")) > 0);
            assertFalse(greeter.containsKey("firstCallPatchingResult"));
            assertFalse(loads.stream().anyMatch(p -> ((String) p.get("className")).startsWith("com/lanmeno/crs/")));

            run.java("mode=on,notifyClassLoad=false," + run.apiOptions(), "-cp", CLASSES, "demo.App", "sleep", "500");
            assertEquals(loads.size(), run.events("VM_CLASS_LOADED").size());
        }
    }

    @Test
    void firstCallsAreReportedOncePerMethod() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String out = run.java("mode=on,notifyFirstCall=true," + run.apiOptions(), "-cp", CLASSES, "demo.App", "sleep", "500");
            assertTrue(out.contains("hello from demo world"), out);
            Map<String, Object> greeter = run.events("VM_CLASS_LOADED").stream().map(AgentRun::payload)
                    .filter(p -> p.get("className").equals("demo/App$Greeter")).findFirst().orElseThrow();
            assertEquals("0", greeter.get("firstCallPatchingResult"));
            List<Object> calls = run.events("VM_METHOD_FIRST_CALLED").stream().map(AgentRun::payload)
                    .filter(p -> p.get("classId").equals(greeter.get("classId"))).map(p -> p.get("method")).collect(Collectors.toList());
            assertEquals(List.of("greet()Ljava/lang/String;"), calls.stream().filter(m -> !m.toString().startsWith("<init>")).collect(Collectors.toList()));
        }
    }
}
