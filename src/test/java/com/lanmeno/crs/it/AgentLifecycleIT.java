/*
 * Runs the agent end to end through AgentRun. Each test starts a separate JVM with the agent,
 * usually against the stub backend, and checks both the program's output and the events the stub
 * stored. The runs cover mode=on, the default mode, a tool and mode=off, bad options and a missing
 * mailbox, and the dummy connection manager with an extra log file.
 */
package com.lanmeno.crs.it;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.lanmeno.crs.it.AgentRun.CLASSES;
import static com.lanmeno.crs.it.AgentRun.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentLifecycleIT {

    @Test
    void modeOnReportsTheVmFromStartToEnd() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String out = run.java("mode=on," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            assertTrue(out.contains("hello from demo world"), out);
            assertTrue(out.contains("Agent authenticated: vmId="), out);
            assertTrue(out.contains("Agent terminated: vmId="), out);

            List<Map<String, Object>> events = run.events();
            // The first stored event must be VM_CREATE. It carries the mailbox "demo" as owner,
            // the agent options as crsArgs, and an inventory holding system properties.
            Map<String, Object> create = payload(events.get(0));
            assertEquals("VM_CREATE", events.get(0).get("eventType"));
            assertEquals("demo", create.get("owner"));
            assertEquals("on", ((Map<?, ?>) create.get("crsArgs")).get("mode"));
            assertTrue(((Map<?, ?>) create.get("inventory")).containsKey("systemProperties"));
            // The host name is expected in some later VM_PATCH inventory, not in VM_CREATE.
            assertTrue(run.events("VM_PATCH").stream()
                    .anyMatch(e -> ((Map<?, ?>) payload(e).get("inventory")).containsKey("hostName")));
            List<Object> types = events.stream().map(e -> e.get("eventType")).collect(Collectors.toList());
            // Only the last two event types are fixed; everything before them may vary.
            assertEquals(List.of("VM_PERFORMANCE_METRICS", "VM_SHUTDOWN"), types.subList(types.size() - 2, types.size()));
        }
    }

    @Test
    void autoModeStartsWhenTheMainClassLoads() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // No mode option is given, yet the test expects VM_CREATE to record "demo/App.main"
            // and a class-load event for demo/App.
            run.java(run.apiOptions(), "-cp", CLASSES, "demo.App");
            Map<?, ?> inventory = (Map<?, ?>) payload(run.events("VM_CREATE").get(0)).get("inventory");
            assertEquals("demo/App.main", inventory.get("mainMethod"));
            assertTrue(run.events("VM_CLASS_LOADED").stream().anyMatch(e -> payload(e).get("className").equals("demo/App")));

            // launched from a module: the demo's classes as the automatic module "demo"
            Map<String, byte[]> classes = new HashMap<>();
            try (Stream<Path> files = Files.list(Path.of(CLASSES, "demo"))) {
                for (Path file : files.collect(Collectors.toList())) {
                    classes.put("demo/" + file.getFileName(), Files.readAllBytes(file));
                }
            }
            Files.write(run.dir.resolve("demo.jar"), JarLoadIT.jar(classes));
            run.java(run.apiOptions(), "-p", "demo.jar", "-m", "demo/demo.App");
            // Index 1 is used because the stub's data directory keeps the first run's events.
            inventory = (Map<?, ?>) payload(run.events("VM_CREATE").get(1)).get("inventory");
            assertEquals("demo/App.main", inventory.get("mainMethod"));
        }
    }

    @Test
    void toolsAndModeOffSendNothing() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // A run of javac with the agent attached must still work. The events check below
            // covers both runs.
            assertTrue(run.java(run.apiOptions(), "com.sun.tools.javac.Main", "-version").contains("javac"));
            String out = run.java("mode=off,notifyFirstCall=true," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            // Matching the newline as well shows that the greeting ends its own line in the
            // output.
            assertTrue(out.contains("hello from demo world\n"), out);
            assertTrue(run.events().isEmpty());
        }
    }

    @Test
    void mistakesLeaveTheAgentOffAndTheProgramRunning() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // A bad delayTermination is expected to give exactly one error line that names the
            // option, with no stack trace, while the program still runs.
            String out = run.java("mode=on,delayTermination=abc," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            assertTrue(out.contains("hello from demo world"), out);
            assertEquals(1, out.lines().filter(l -> l.contains("[error]")).count(), out);
            assertTrue(out.contains("delayTermination"), out);
            assertFalse(out.contains("Exception"), out);

            // Only apiUrl is given, with no mailbox. The agent is expected to log "CRS failed to
            // start" and send nothing, while the program runs anyway.
            out = run.java("mode=on,apiUrl=http://127.0.0.1:" + run.port, "-cp", CLASSES, "demo.App");
            assertTrue(out.contains("CRS failed to start"), out);
            assertTrue(out.contains("hello from demo world"), out);
            assertTrue(run.events().isEmpty());
        }
    }

    @Test
    void dummyRunsWithoutBackendAndLogsToTheExtraFile() throws Exception {
        // No stub is started here, because connectionManager=dummy needs no backend.
        try (AgentRun run = new AgentRun()) {
            Path log = run.dir.resolve("agent.log");
            // log=debug makes debug lines appear, and extraLogFile is expected to receive the same
            // lines, including the terminated message.
            String out = run.java("mode=on,connectionManager=dummy,log=debug,extraLogFile=" + log, "-cp", CLASSES, "demo.App");
            assertTrue(out.contains("hello from demo world"), out);
            assertTrue(out.contains("][debug] "), out);
            assertTrue(Files.readString(log).contains("Agent terminated: vmId="));
        }
    }
}
