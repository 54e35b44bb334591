/*
 * Checks how the agent behaves when things go wrong: the heap nearly runs out, nothing listens on
 * the backend port, or the stub backend refuses the request. Each test starts the demo through
 * AgentRun and reads its console output, and, where a stub runs, the events it recorded.
 */
package com.lanmeno.crs.it;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import static com.lanmeno.crs.it.AgentRun.CLASSES;
import static com.lanmeno.crs.it.AgentRun.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Memory safeguards, a backend that is down or refuses, and the bounded shutdown.
 */
class FailuresIT {

    @Test
    void nearlyExhaustedHeapDisconnectsTheAgentAndTheProgramGoesOn() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // The 64 MB heap lets the demo's trailing "oom" argument exhaust memory quickly; the
            // output must show both that the program survived and that the agent stopped.
            String out = run.java("mode=on," + run.apiOptions(), "-Xmx64m", "-cp", CLASSES, "demo.App", "sleep", "500", "oom");
            assertTrue(out.contains("survived the heap running out"), out);
            assertTrue(out.contains("Agent terminated with OOM error"), out);
            List<Map<String, Object>> disconnected = run.events("VM_DISCONNECTED");
            // The first VM_DISCONNECTED event names OOM_ERROR as its cause.
            assertEquals("OOM_ERROR", payload(disconnected.get(0)).get("cause"));

            // With memorySafeguards=false the agent prints no OOM message while the program still
            // survives; the VM_CREATE count of 2 confirms that this second VM reported too.
            out = run.java("mode=on,memorySafeguards=false," + run.apiOptions(), "-Xmx64m", "-cp", CLASSES, "demo.App", "sleep", "500", "oom");
            assertTrue(out.contains("survived the heap running out"), out);
            assertFalse(out.contains("Agent terminated with OOM error"), out);
            assertEquals(2, run.events("VM_CREATE").size());
        }
    }

    @Test
    void backendDownDelaysTheExitByAtMostDelayTermination() throws Exception {
        int port;
        // Port 0 asks the OS for a free port, and the socket closes at once, so apiUrl points at a
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (AgentRun run = new AgentRun()) {
            // No stub() here, so every data synchronization attempt fails.
            String out = run.java("mode=on,log=debug,delayTermination=1000,apiMailbox=demo,apiUrl=http://127.0.0.1:" + port,
                    "-cp", CLASSES, "demo.App", "sleep", "2500");
            // the program idles 2500 ms after its greeting, then the agent may take delayTermination
            long delay = run.millisFromLineToExit("hello from demo world") - 2500;
            // Exactly one synchronization failure is logged at error level; the rest are logged at
            // debug level.
            assertEquals(1, out.lines().filter(l -> l.contains("[error] Data synchronization")).count(), out);
            assertTrue(out.lines().anyMatch(l -> l.contains("[debug] Data synchronization")), out);
            assertTrue(out.contains("Some data might be unsent"), out);
            // The allowance is delayTermination plus 700 ms. For example, 3400 ms from greeting to
            // exit gives 900 ms, which passes, while 4300 ms gives 1800 ms, which fails.
            assertTrue(delay < 1000 + 700, "exit delayed by " + delay + " ms");
        }
    }

    @Test
    void backendRefusingTheRequestDisablesTheAgent() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            // An empty apiMailbox against the stub gets the request refused. The agent reports a
            // protocol failure and the demo still greets.
            String out = run.java("mode=on,apiMailbox=,apiUrl=http://127.0.0.1:" + run.port, "-cp", CLASSES, "demo.App", "sleep", "500");
            assertTrue(out.contains("Protocol failure"), out);
            assertTrue(out.contains("hello from demo world"), out);
        }
    }
}
