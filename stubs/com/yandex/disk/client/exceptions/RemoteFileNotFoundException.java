// Stand-in for the Yandex Disk WebDAV client's RemoteFileNotFoundException: the file to download does not exist.
package com.yandex.disk.client.exceptions;

public class RemoteFileNotFoundException extends java.io.IOException {
    public RemoteFileNotFoundException(String message) {
        super(message);
    }
}
