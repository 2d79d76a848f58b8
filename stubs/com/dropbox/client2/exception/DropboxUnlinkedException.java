// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.exception.DropboxUnlinkedException).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("session is not linked");
    }
}
