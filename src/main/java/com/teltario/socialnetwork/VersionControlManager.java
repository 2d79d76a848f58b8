/*
 * Keeps a static table of known versions and checks a client's major and minor numbers against the
 * entry stored under key 38.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.model.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * Versions the service knows: key 38 is the service's own version, key 0 the answer that tells a
 * client its version does not fit.
 */
public class VersionControlManager {
    public static final Map<Integer, Version> VERSION_MAP = new HashMap<Integer, Version>();

    static {
        VERSION_MAP.put(0, new Version(0, 0, "NONE"));
        VERSION_MAP.put(38, new Version(1, 0, "NONE"));
    }

    /**
     * A client fits a server of the same major version whose minor version is not older.
     */
    public static boolean isVersionCompatible(Version client, Version server) {
        // Example: client 1.0 against server 1.0 passes; client 1.1 fails because 1 > 0; client
        // 2.0 fails on the major number. A null on either side gives false.
        return client != null && server != null
                && client.getMajor() == server.getMajor()
                && client.getMinor() <= server.getMinor();
    }

    /**
     * 1 when the client's version fits the service's, else 0.
     */
    public static int isClientVersionCompatible(int major, int minor, String releaseDate, String packageName) {
        // VERSION_MAP is public and mutable. If key 38 were removed, get returns null,
        // isVersionCompatible returns false and the answer is 0.
        return isVersionCompatible(new Version(major, minor, releaseDate), VERSION_MAP.get(38)) ? 1 : 0;
    }
}
