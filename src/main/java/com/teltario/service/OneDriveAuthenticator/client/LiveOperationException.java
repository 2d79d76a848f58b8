/*
 * Checked exception for Live operations, built only inside this package with a message and
 * optional cause.
 */
package com.teltario.service.OneDriveAuthenticator.client;

public class LiveOperationException extends Exception {
    LiveOperationException(String message) {
        super(message);
    }

    LiveOperationException(String message, Throwable e) {
        super(message, e);
    }
}
