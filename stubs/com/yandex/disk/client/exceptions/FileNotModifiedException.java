// Stand-in for the Yandex Disk WebDAV client's FileNotModifiedException: the file did not change since the given version.
package com.yandex.disk.client.exceptions;

public class FileNotModifiedException extends java.io.IOException {
    public FileNotModifiedException(String message) {
        super(message);
    }
}
