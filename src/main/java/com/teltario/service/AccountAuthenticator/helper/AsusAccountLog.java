/*
 * Holds a debug flag read once, at class load, from AsusSystemProperties.isUserDebug().
 */
package com.teltario.service.AccountAuthenticator.helper;

public class AsusAccountLog {
    public static final boolean DBG = AsusSystemProperties.isUserDebug();
}
