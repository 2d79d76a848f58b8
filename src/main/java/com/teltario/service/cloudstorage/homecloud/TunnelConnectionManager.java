/*
 * Keeps one NAT tunnel per device id for the whole app. getConnection returns a connected tunnel
 * from its map, or dials a new call through NatApi using a NatConfig built from the app token and
 * the remote web ports, then stores the result. exit cancels every tunnel and empties the map, so
 * the next request dials again.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.natapi.NatApi;
import com.teltario.natapi.NatConfig;
import com.teltario.natapi.SrvPort;

import java.util.HashMap;
import java.util.Map;

/** Opens and keeps the NAT tunnels to the user's devices. */
public class TunnelConnectionManager extends TunnelConnection.Friend {
    /**
     * One instance serves all users, and its map is keyed only by device id.
     */
    public static final TunnelConnectionManager INSTANTCE = new TunnelConnectionManager();

    /**
     * The token set last shapes every NatConfig made afterwards; existing tunnels keep the one
     * they were made with.
     */
    private AppToken mAppToken;
    private final Map<String, TunnelConnection> mConnections = new HashMap<String, TunnelConnection>();

    public synchronized void setAppToken(AppToken appToken) {
        mAppToken = appToken;
    }

    /** The connected tunnel to the device; a new call when there is none. 6990: device offline. */
    public synchronized TunnelConnection getConnection(UserContext userContext, String deviceId) throws HcOperationException {
        TunnelConnection connection = mConnections.get(deviceId);
        // A stored tunnel that is no longer connected is dialled again and replaced by the put
        // below.
        if (connection != null && connection.isConnected()) {
            return connection;
        }
        NatConfig config = NatCfgInitData.createNatConfig(mAppToken);
        // Without a NatConfig no call can be made, so this is reported like an offline device.
        if (config == null) {
            throw new HcOperationException(6990, "no NAT configuration");
        }
        // Builds one SrvPort per REMOTE_PORTS entry, in the same order, with only the remote port
        // filled in.
        SrvPort[] ports = new SrvPort[HcConstants.REMOTE_PORTS.length];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new SrvPort();
            ports[i].rport = HcConstants.REMOTE_PORTS[i];
        }
        NatCb callback = new NatCb();
        int callId = NatApi.makeCall(config, deviceId, ports, callback);
        if (callId < 0) {
            throw new HcOperationException(6990, "device " + deviceId + " is offline");
        }
        // The lport values are read after makeCall returns, so local[i] pairs with
        // REMOTE_PORTS[i].
        String[] local = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            local[i] = ports[i].lport;
        }
        connection = new TunnelConnection(userContext, userContext.getUserId(), deviceId, local, HcConstants.REMOTE_PORTS);
        // The Friend setters mark the new tunnel as started, record its call id and set state 3
        // while the lock is still held, before any other caller can see it.
        setConnectionIsStarted(connection, true);
        setConnectionCallId(connection, callId);
        setConnectionState(connection, 3);
        mConnections.put(deviceId, connection);
        return connection;
    }

    public synchronized void exit() {
        for (TunnelConnection connection : mConnections.values()) {
            // Each tunnel is marked cancelled and set to state 0 before the map forgets it.
            setConnectionIsCancel(connection);
            setConnectionState(connection, 0);
        }
        mConnections.clear();
    }
}
