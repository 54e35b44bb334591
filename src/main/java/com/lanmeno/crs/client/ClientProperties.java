/*
 * Copies the caller's properties into a map of its own, so adding DELAY_TERMINATION does not
 * change the caller's map. validate checks nothing when the connection manager is "dummy".
 * Otherwise it needs API_URL and API_MAILBOX, and throws IllegalArgumentException naming the first
 * option that is missing.
 */
package com.lanmeno.crs.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's properties, checked before the client is made.
 */
public class ClientProperties {
    private final Map<Client.ClientProp, Object> properties;

    public ClientProperties(Map<Client.ClientProp, Object> clientProps, long delayTermination) {
        this.properties = new HashMap<>(clientProps);
        this.properties.put(Client.ClientProp.DELAY_TERMINATION, delayTermination);
    }

    /**
     * The real connection manager needs the backend's URL and a mailbox.
     */
    public void validate() {
        // The dummy manager talks to no backend, so it needs neither a URL nor a mailbox.
        if ("dummy".equals(properties.get(Client.ClientProp.CONNECTION_MANAGER))) {
            return;
        }
        if (properties.get(Client.ClientProp.API_URL) == null) {
            throw new IllegalArgumentException("the option apiUrl is not set");
        }
        if (properties.get(Client.ClientProp.API_MAILBOX) == null) {
            throw new IllegalArgumentException("the option apiMailbox is not set");
        }
    }

    public Map<Client.ClientProp, Object> getProperties() {
        return properties;
    }
}
