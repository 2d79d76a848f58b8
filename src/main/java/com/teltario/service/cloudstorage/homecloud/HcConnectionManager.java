/*
 * Hands out one HcConnection per device id, created on the first request and reused afterwards.
 * The lock keeps two threads from creating two connections for the same id.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.HashMap;
import java.util.Map;

/** One HcConnection per device of the user. */
public class HcConnectionManager {
    private final UserContext mUserContext;
    private final Map<String, HcConnection> mConnections = new HashMap<String, HcConnection>();

    HcConnectionManager(UserContext userContext) {
        mUserContext = userContext;
    }

    public synchronized HcConnection getHcConnection(String deviceId) {
        HcConnection connection = mConnections.get(deviceId);
        if (connection == null) {
            connection = new HcConnection(mUserContext, deviceId);
            mConnections.put(deviceId, connection);
        }
        return connection;
    }

    /**
     * Only forgets the HcConnection objects; TunnelConnectionManager.exit cancels the tunnels
     * themselves.
     */
    synchronized void exit() {
        mConnections.clear();
    }
}
