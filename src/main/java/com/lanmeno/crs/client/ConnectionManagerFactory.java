/*
 * Chooses the connection manager for a client: a dummy one when the CONNECTION_MANAGER property is
 * "dummy", otherwise a real one built with the client's reference factory.
 */
package com.lanmeno.crs.client;

import java.util.Map;

public class ConnectionManagerFactory {

    public static InterfaceConnectionManager create(Map<Client.ClientProp, Object> clientProperties, Client client, InterfaceConnectionManager.ConnectionListener connectionListener) {
        String connManager = (String) clientProperties.get(Client.ClientProp.CONNECTION_MANAGER);
        // A null value or any other value selects the real connection manager.
        if (connManager != null && connManager.equals("dummy")) {
            return new DummyConnectionManager(clientProperties, connectionListener);
        }
        return new ConnectionManager(client.getReferenceFactory(), clientProperties, client, connectionListener);
    }
}
