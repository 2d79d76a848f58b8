// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.exception.DropboxPartialFileException).
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
    public final long bytesTransferred;

    public DropboxPartialFileException(long bytesTransferred) {
        super("transfer stopped after " + bytesTransferred + " bytes");
        this.bytesTransferred = bytesTransferred;
    }
}
