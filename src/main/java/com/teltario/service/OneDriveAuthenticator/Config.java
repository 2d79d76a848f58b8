/*
 * Holds only constants for the OneDrive sign-in. The private constructor stops anyone from
 * creating an instance.
 */
package com.teltario.service.OneDriveAuthenticator;

/** Sign-in settings of the OneDrive account. */
final class Config {
    /** Scopes asked at sign-in: offline access keeps a refresh token, the others the files. */
    static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update" };

    private Config() {
    }
}
