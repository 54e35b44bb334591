/*
 * Tests ConnectionManager's retry loop and how it applies the backend's feature-flag
 * configuration. A listener records what it hears into the heard queue. The first test drives
 * requestWithRetries with lambdas that throw, checking the call counts and the messages heard. The
 * second runs a local HTTP server as the backend, then checks which flags hold after
 * authentication.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionManagerTest {
    /** what the listener heard: "authenticated", or the error of a failure */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /**
     * The manager uses mailbox "demo" and the given URL. Its listener adds "authenticated" or the
     * failed result's error string to heard, so tests can check both the order and the number of
     * notifications.
     */
    private ConnectionManager manager(String apiUrl) {
        return new ConnectionManager(ReferenceFactory.getHardReferenceFactoryInstance(),
                Map.of(Client.ClientProp.API_URL, apiUrl, Client.ClientProp.API_MAILBOX, "demo"), null,
                new InterfaceConnectionManager.ConnectionListener() {
                    @Override
                    public void authenticated() {
                        heard.add("authenticated");
                    }

                    @Override
                    public void syncFailed(Result<String[]> result) {
                        heard.add(result.errorString());
                    }
                });
    }

    @Test
    void retriesUntilSuccessButNotARefusedRequest() {
        ConnectionManager manager = manager("http://127.0.0.1:1/");
        int[] calls = {0};
        // The first two calls throw an IOException and the third succeeds. The test expects true
        // and exactly two failure messages, each the given label followed by ": " and the
        // exception.
        assertTrue(manager.requestWithRetries(() -> {
            if (++calls[0] < 3) {
                throw new IOException("connection refused");
            }
            return new Response<>(new String[0], null, null);
        }, "Authentication failed", 5, 1));
        assertEquals(List.of("Authentication failed: java.io.IOException: connection refused",
                "Authentication failed: java.io.IOException: connection refused"), new ArrayList<>(heard));

        calls[0] = 0;
        // Status 400 is expected to end the loop at the first call with false, so a refused
        // request is not retried.
        assertFalse(manager.requestWithRetries(() -> {
            calls[0]++;
            throw new CRSException(400, "unknown vmId");
        }, "Sending failed", 5, 1));
        assertEquals(1, calls[0]);

        calls[0] = 0;
        // Status 503 is retried. With 2 as the third argument the test expects 3 calls, a first
        // try plus two retries, and still false because none succeeds.
        assertFalse(manager.requestWithRetries(() -> {
            calls[0]++;
            throw new CRSException(503, "busy");
        }, "Sending failed", 2, 1));
        assertEquals(3, calls[0]);
    }

    @Test
    void flagsThisAgentDoesNotKnowAreIgnoredAndTheKnownOnesApplied() throws Exception {
        // All four flags start enabled, so any flag that is off afterwards was turned off by the
        // backend's answer.
        FeatureFlagsConfiguration.initialize(true, true, true, true);
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/v1/vms", exchange -> {
            // The config holds an empty "features=" and then "features=AVD + BOGUS" with a
            // trailing carriage return. The test expects the unknown BOGUS to be ignored and the
            // known entry applied, leaving notifyFirstCall off and notifyClassLoad on.
            byte[] answer = "{\"vmId\":\"v1\",\"config\":[\"features=\",\"features=AVD + BOGUS\\r\"]}".getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        backend.start();
        ConnectionManager manager = manager("http://127.0.0.1:" + backend.getAddress().getPort());
        try {
            manager.start();
            // The test waits up to 10 s, since authentication is not expected to complete inside
            // start.
            assertEquals("authenticated", heard.poll(10, TimeUnit.SECONDS));
            assertFalse(FeatureFlagsConfiguration.notifyFirstCall());
            assertTrue(FeatureFlagsConfiguration.notifyClassLoad());
        } finally {
            // A 0 ms deadline means stop does not wait. Placing it in finally stops the manager
            // and the server even when an assertion fails.
            manager.stop(Utils.Deadline.in(0, TimeUnit.MILLISECONDS));
            backend.stop(0);
        }
    }
}
