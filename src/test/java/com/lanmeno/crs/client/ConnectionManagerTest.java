package com.lanmeno.crs.client;

import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionManagerTest {
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final ConnectionManager manager = new ConnectionManager(ReferenceFactory.getHardReferenceFactoryInstance(),
            Map.of(Client.ClientProp.API_URL, "http://127.0.0.1:1/", Client.ClientProp.API_MAILBOX, "demo"), null,
            new InterfaceConnectionManager.ConnectionListener() {
                @Override
                public void authenticated() {
                }

                @Override
                public void syncFailed(Result<String[]> result) {
                    failures.add(result.errorString());
                }
            });

    @Test
    void retriesUntilSuccessButNotARefusedRequest() {
        int[] calls = {0};
        assertTrue(manager.requestWithRetries(() -> {
            if (++calls[0] < 3) {
                throw new IOException("connection refused");
            }
            return new Response<>(200, new String[0], null, null);
        }, "Authentication failed", 5, 1));
        assertEquals(List.of("Authentication failed: java.io.IOException: connection refused",
                "Authentication failed: java.io.IOException: connection refused"), failures);

        calls[0] = 0;
        assertFalse(manager.requestWithRetries(() -> {
            calls[0]++;
            throw new CRSException(400, "unknown vmId");
        }, "Sending failed", 5, 1));
        assertEquals(1, calls[0]);

        calls[0] = 0;
        assertFalse(manager.requestWithRetries(() -> {
            calls[0]++;
            throw new CRSException(503, "busy");
        }, "Sending failed", 2, 1));
        assertEquals(3, calls[0]);
    }

    @Test
    void aBackendThatIsDownIsAnIOExceptionNotAProtocolFailure() {
        IOException e = null;
        try {
            manager.sendVMEventBatch(List.of());
        } catch (IOException thrown) {
            e = thrown;
        }
        assertFalse(e instanceof CRSException, String.valueOf(e));
    }
}
