// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.exception.DropboxException).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException() {
    }

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
