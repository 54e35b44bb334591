/*
 * Builds one connection manager from the properties and wires the event and upload services to it,
 * so both send through the same manager, and the listener passed in receives the manager's
 * connection callbacks. startup starts the two services before the manager, which begins
 * authenticating. connectionEstablished opens both services for sending. shutdown stops them and
 * then the manager, all with the caller's deadline. cancel terminates the services and stops the
 * manager with a zero deadline. The two filter predicates leave out names that look like secrets.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.eventconsumer.PostVmData;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.client.service.EventService;
import com.lanmeno.crs.client.service.UploadService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The agent's side of the backend: the connection manager and the services that send through it.
 */
public class Client {

    public enum ClientProp {
        CONNECTION_MANAGER,
        API_URL,
        API_MAILBOX,
        DELAY_TERMINATION
    }

    public interface ClientListener extends InterfaceConnectionManager.ConnectionListener {
    }

    /** Names of variables and properties that may hold secrets are not sent. */
    private static final Pattern SECRET = Pattern.compile("(?i).*(pass|secret|token|key|credential).*");

    private final ReferenceFactory referenceFactory;
    private final InterfaceConnectionManager connectionManager;
    private final EventService eventService;
    private final UploadService uploadService;
    private final VmEventConsumer vmEventConsumer;

    public Client(Map<ClientProp, Object> properties, ClientListener listener, ReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
        // The factory picks the manager from the properties and receives this client and the
        // listener.
        this.connectionManager = ConnectionManagerFactory.create(properties, this, listener);
        this.eventService = new EventService(connectionManager, listener, referenceFactory);
        this.uploadService = new UploadService(connectionManager, referenceFactory);
        this.vmEventConsumer = new PostVmData(this);
    }

    public String getVmId() {
        return connectionManager.getVmId();
    }

    /**
     * From now on, events and artifacts are sent.
     */
    public void connectionEstablished() {
        eventService.connectionEstablished();
        uploadService.connectionEstablished();
    }

    public VmEventConsumer getVmEventConsumer() {
        return vmEventConsumer;
    }

    public Predicate<String> getEnvFilter() {
        // The match is case-insensitive and anywhere in the name: API_TOKEN contains "token", so
        // the predicate returns false and the variable is left out. KEYBOARD_LAYOUT is also left
        // out, because it contains "key". PATH passes.
        return name -> !SECRET.matcher(name).matches();
    }

    public Predicate<String> getSysPropsFilter() {
        // Same pattern as for the environment: javax.net.ssl.keyStorePassword is dropped, while
        // java.version passes.
        return name -> !SECRET.matcher(name).matches();
    }

    /**
     * Starts the services and the connection manager, which authenticates.
     */
    public void startup() throws IOException {
        eventService.start();
        uploadService.start();
        // The manager comes last, so both services are already running when it starts
        // authenticating.
        connectionManager.start();
    }

    /**
     * Sends what is queued, then stops, all within the deadline.
     */
    public void shutdown(Utils.Deadline deadline) {
        eventService.stop(deadline);
        uploadService.stop(deadline);
        connectionManager.stop(deadline);
    }

    /**
     * Stops at once; queued data is dropped.
     */
    public void cancel() {
        eventService.terminate();
        uploadService.terminate();
        // A zero deadline leaves the manager no time to wait.
        connectionManager.stop(Utils.Deadline.in(0, TimeUnit.MILLISECONDS));
    }

    public ReferenceFactory getReferenceFactory() {
        return referenceFactory;
    }

    public InterfaceConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public EventService getEventService() {
        return eventService;
    }

    public UploadService getUploadService() {
        return uploadService;
    }
}
