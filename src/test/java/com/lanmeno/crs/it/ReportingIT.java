/*
 * Checks periodic heartbeats, upload of the agent's own log as an artifact, and feature flags
 * handed out by the stub backend. Each test runs the demo under AgentRun with a stub and reads the
 * recorded events in order. The stub's "--config" arguments set the configuration it returns; a
 * line it cannot parse shows up in the program's output.
 */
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

/**
 * Heartbeats, the agent's own log, and feature flags from the backend.
 */
class ReportingIT {

    @Test
    void heartbeatsArriveWhileTheProgramRuns() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // A 300 ms heartbeat period against a 1500 ms idle lets several periods pass;
            // requiring only two leaves room for startup timing.
            run.java("mode=on," + run.apiOptions(), "-Dcom.lanmeno.crs.tweaks.heartbeatPeriodMs=300",
                    "-cp", CLASSES, "demo.App", "sleep", "1500");
            // events() with no type returns every event in recorded order, so list positions
            // reflect arrival order.
            List<Object> types = run.events().stream().map(e -> e.get("eventType")).collect(Collectors.toList());
            assertTrue(types.stream().filter("VM_HEARTBEAT"::equals).count() >= 2, types.toString());
            // Every heartbeat must come before the first VM_SHUTDOWN. If no shutdown was recorded,
            // indexOf gives -1 and the check fails.
            assertTrue(types.lastIndexOf("VM_HEARTBEAT") < types.indexOf("VM_SHUTDOWN"), types.toString());
        }
    }

    @Test
    void theAgentsLogGoesUpAsOneArtifactWhenAskedFor() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            run.java("mode=on," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            // Without sendCRSLogs the agent creates no artifact at all.
            assertEquals(1, run.events("VM_CREATE").size());
            assertTrue(run.events("VM_ARTIFACT_CREATE").isEmpty());

            // the program idles after its work: lines logged while it runs (the authentication) go up as they come
            run.java("mode=on,sendCRSLogs=true," + run.apiOptions(), "-cp", CLASSES, "demo.App", "sleep", "500");
            // The whole log is one CRS_LOG artifact, even though its lines may arrive at different
            // times.
            List<Map<String, Object>> creates = run.events("VM_ARTIFACT_CREATE");
            assertEquals(1, creates.size());
            assertEquals("CRS_LOG", payload(creates.get(0)).get("artifactType"));
            // The log body can be split over several VM_ARTIFACT_DATA events; joining them in
            // order rebuilds the text.
            String text = run.events("VM_ARTIFACT_DATA").stream().map(e -> (String) payload(e).get("data"))
                    .collect(Collectors.joining());
            assertTrue(text.contains("options:"), text);
            assertTrue(text.contains("Agent authenticated"), text);
        }
    }

    @Test
    void featureFlagsFromTheBackendSwitchFirstCallsOff() throws Exception {
        // The stub also returns an unparsable line, which the agent reports in the output while
        // carrying on. With features=AVD, no first-call events arrive despite
        // notifyFirstCall=true, while class loads still do.
        try (AgentRun run = new AgentRun().stub("--config", "features=AVD", "--config", "nonsense")) {
            String out = run.java("mode=on,notifyFirstCall=true," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            assertTrue(out.contains("invalid line: nonsense"), out);
            assertEquals(1, run.events("VM_CREATE").size());
            assertFalse(run.events("VM_CLASS_LOADED").isEmpty());
            assertTrue(run.events("VM_METHOD_FIRST_CALLED").isEmpty());
        }
        // With features=CI the same options do produce first-call events.
        try (AgentRun run = new AgentRun().stub("--config", "features=CI")) {
            run.java("mode=on,notifyFirstCall=true," + run.apiOptions(), "-cp", CLASSES, "demo.App");
            assertFalse(run.events("VM_METHOD_FIRST_CALLED").isEmpty());
        }
    }
}
