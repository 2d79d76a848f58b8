/*
 * Flags and ports shared by the tunnel code; isEnable always returns true. TunnelConnectionManager
 * keeps the order of REMOTE_PORTS.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcConstants {
    public static final boolean DBG = false;
    /** Remote ports of the device's web server that a tunnel reaches: http, https. */
    static final String[] REMOTE_PORTS = {"80", "443"};

    public static boolean isEnable() {
        return true;
    }
}
