// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.exception.DropboxIOException).
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
    public DropboxIOException(java.io.IOException cause) {
        super(cause);
    }

    public DropboxIOException(String message) {
        super(message);
    }
}
