/*
 * Posts JSON to the backend at restApi plus a path. start runs authentication on a daemon thread:
 * it posts the mailbox, stores the vmId that comes back, applies the returned config as feature
 * flags and then calls listener.authenticated. The event and artifact sends put that vmId in their
 * paths, so they depend on authentication having finished. requestWithRetries is the retry loop
 * and reports each failure to listener.syncFailed. post makes each request on a fresh
 * HttpURLConnection with 10-second timeouts.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.client.service.DataWriter;
import com.lanmeno.crs.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Talks to the backend over HTTP: authentication, event batches and artifact uploads.
 */
public class ConnectionManager implements InterfaceConnectionManager {
    private static final Logger logger = Logger.getLogger(ConnectionManager.class);
    private static final long AUTH_RETRY_DELAY_MS = 1000;
    private static final int TIMEOUT_MS = 10_000;

    private final ReferenceFactory referenceFactory;
    private final String restApi;
    private final String mailbox;
    private final ConnectionListener listener;
    private final JDKAccessor jdkAccessor = new JDKAccessor();
    private volatile String vmId;
    private volatile boolean stopped;
    private Thread authThread;

    /** The answer to the authentication. */
    private static class VmCreated {
        String vmId;
        String[] config;
    }

    public ConnectionManager(ReferenceFactory referenceFactory, Map<Client.ClientProp, Object> clientProperties,
                             Client client, ConnectionListener listener) {
        this.referenceFactory = referenceFactory;
        String url = (String) clientProperties.get(Client.ClientProp.API_URL);
        this.restApi = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.mailbox = (String) clientProperties.get(Client.ClientProp.API_MAILBOX);
        this.listener = listener;
    }

    /**
     * Authenticates on a thread of its own, retrying until it succeeds, the backend refuses the
     * request, or the manager is stopped.
     */
    @Override
    public void start() {
        // The thread comes from the reference factory's thread factory. It is a daemon, so it
        // never keeps the VM alive.
        authThread = referenceFactory.createThreadFactory().newThread(this::authenticate);
        authThread.setDaemon(true);
        authThread.start();
    }

    private void authenticate() {
        // The body {"mailbox": ...} is built once and sent again unchanged on every retry.
        byte[] body = Utils.serializer.toJson(Collections.singletonMap("mailbox", mailbox)).getBytes(StandardCharsets.UTF_8);
        // A one-element array lets the lambda hand out the config, because a lambda cannot assign
        // a local variable.
        String[][] config = new String[1][];
        boolean authenticated = requestWithRetries(() -> {
            VmCreated created = Utils.serializer.fromJson(post("/api/v1/vms", os -> os.write(body)), VmCreated.class);
            vmId = created.vmId;
            // A missing config becomes an empty array, so Arrays.asList below never gets null.
            config[0] = created.config == null ? new String[0] : created.config;
            return new Response<>(config[0], null, null);
        }, "Authentication failed", Integer.MAX_VALUE, AUTH_RETRY_DELAY_MS);
        // If stop came after a successful answer, neither the flags nor the authenticated callback
        // follow.
        if (authenticated && !stopped) {
            try {
                FeatureFlagsConfiguration.updateFeatureFlags(Arrays.asList(config[0]));
            } catch (RuntimeException e) {
                // the backend's flags could not be applied
                listener.syncFailed(Response.failed("Authentication failed", new IOException(e)));
                // When the flags fail, authenticated is never called.
                return;
            }
            listener.authenticated();
        }
    }

    @Override
    public boolean requestWithRetries(ResponseSupplier requestsSupplier, String errMsgPrefix, int maxRetries, long retryDelayMs) {
        // The loop ends as soon as stopped is set. attempt counts from 0, so maxRetries 2 allows 3
        // requests: attempts 0 and 1 sleep, and attempt 2 returns false.
        for (int attempt = 0; !stopped; attempt++) {
            Response<String[]> response;
            try {
                response = requestsSupplier.get();
                if (response.isOk()) {
                    return true;
                }
            } catch (IOException | RuntimeException e) {
                // A RuntimeException from the supplier is wrapped, so every failed response
                // carries an IOException.
                response = Response.failed(errMsgPrefix, e instanceof IOException ? (IOException) e : new IOException(e));
            }
            listener.syncFailed(response);
            IOException e = response.getException();
            // A non-ok response may carry no exception; a null e fails instanceof and is retried.
            // A 4xx CRSException ends the loop at once, while a 503 is retried.
            if (attempt >= maxRetries || e instanceof CRSException && ((CRSException) e).isProtocolFailure()) {
                return false;
            }
            try {
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException ie) {
                // stop interrupts the authentication thread, so a thread waiting here returns at
                // once instead of after the delay.
                return false;
            }
        }
        // Reached only when the manager has been stopped.
        return false;
    }

    @Override
    public Response<String[]> sendVMEventBatch(Collection<VMEvent> events) throws IOException {
        // The events are serialized straight into the request body as UTF-8, and the answer is
        // parsed as an array of strings.
        String answer = post("/api/v1/vms/" + vmId + "/events", os -> Utils.serializer.serialize(new PrintStream(os, false, StandardCharsets.UTF_8), events));
        String[] cookies = Utils.serializer.fromJson(answer, String[].class);
        return new Response<>(cookies == null ? new String[0] : cookies, null, null);
    }

    @Override
    public Response<String[]> sendVMArtifactChunk(VMArtifactChunk chunk, DataWriter dataWriter) throws IOException {
        post("/api/v1/vms/" + vmId + "/artifacts", os -> {
            // The chunk's metadata goes first as one JSON line. The writer's data follows in the
            // same body, after the newline.
            os.write((Utils.serializer.toJson(chunk) + "\n").getBytes(StandardCharsets.UTF_8));
            dataWriter.writeData(os);
        });
        // The backend's answer body is not used.
        return new Response<>(new String[0], null, null);
    }

    /**
     * POSTs what the writer writes and returns the answer's body. A status other than 2xx is a
     * CRSException. On https, a failure on a reused connection is tried once more on a new one.
     */
    private String post(String path, DataWriter body) throws IOException {
        // There are at most two attempts, and the second happens only on the https path below.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(restApi + path).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // Chunked streaming sends the body in 64 KiB pieces, so the connection need not
                // buffer the whole body to compute a Content-Length.
                conn.setChunkedStreamingMode(64 * 1024);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    body.writeData(os);
                }
                int status = conn.getResponseCode();
                // For 4xx and 5xx the body is on the error stream, which can be null; then the
                // answer is "".
                InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String answer = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
                if (is != null) {
                    is.close();
                }
                // Every non-2xx status fails here: 302 gives 3 and 404 gives 4 (a protocol
                // failure), and 503 gives 5, which requestWithRetries retries.
                if (status / 100 != 2) {
                    throw new CRSException(status, "HTTP " + status + " for " + path + ": " + answer.trim());
                }
                return answer;
            } catch (CRSException e) {
                // CRSException is an IOException. It is rethrown here first, so an HTTP status
                // error never triggers the reconnect below.
                throw e;
            } catch (IOException e) {
                // A new connection is tried only on the first attempt, only for https, and only
                // when isNotCachedHttpsURLConnection returns false.
                if (attempt == 0 && conn instanceof HttpsURLConnection
                        && !jdkAccessor.isNotCachedHttpsURLConnection((HttpsURLConnection) conn)) {
                    logger.debug("retrying %s on a new connection: %s", path, e);
                    continue;
                }
                throw e;
            }
        }
    }

    @Override
    public String getVmId() {
        // Null until authentication has stored a vmId.
        return vmId;
    }

    @Override
    public String getMailbox() {
        return mailbox;
    }

    @Override
    public String getRestAPI() {
        return restApi;
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        // stopped is volatile, so the authentication thread sees it at its next loop check. The
        // interrupt cuts short any retry sleep.
        stopped = true;
        if (authThread != null) {
            authThread.interrupt();
        }
    }
}
