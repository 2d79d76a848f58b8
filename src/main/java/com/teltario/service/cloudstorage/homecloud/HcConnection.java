/*
 * Gives the requests for one device their endpoint. Each call asks the shared
 * TunnelConnectionManager for the device's tunnel, which is reused while it stays connected and
 * dialled again otherwise, and reads the relay hosts and token from that tunnel. An instance holds
 * only the user and the device id, so it keeps no tunnel state of its own and stays valid across
 * reconnects.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.net.Uri;

import net.yostore.aws.api.ApiConfig;

/** A device reached through its tunnel: the host the requests use and the token it granted. */
public class HcConnection {
    private final UserContext mUserContext;
    private final String mDeviceId;

    HcConnection(UserContext userContext, String deviceId) {
        mUserContext = userContext;
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public TunnelConnection getTunnel() throws HcOperationException {
        return TunnelConnectionManager.INSTANTCE.getConnection(mUserContext, mDeviceId);
    }

    /** The device's config through a connected tunnel; 6990 when the device cannot be reached. */
    public ApiConfig getApiConfig(boolean isUpload) throws HcOperationException {
        // A null config means the tunnel gave no token; it becomes 6990, the same code as an
        // unreachable device.
        ApiConfig config = getTunnel().getApiConfig(isUpload);
        if (config == null) {
            throw new HcOperationException(6990, "device " + mDeviceId + " refused the token");
        }
        return config;
    }

    public String getDownloadUrl(String remotePath) throws HcOperationException {
        ApiConfig config = getApiConfig(false);
        // The token travels in the path, and Uri.encode percent-encodes the remote path, so
        // slashes and spaces stay inside the fi query value.
        return "https://" + config.webRelay + "/webrelay/directdownload/" + config.token + "/?fi="
                + Uri.encode(remotePath);
    }
}
