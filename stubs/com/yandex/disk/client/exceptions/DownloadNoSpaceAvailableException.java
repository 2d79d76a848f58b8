// Stand-in for the Yandex Disk WebDAV client's DownloadNoSpaceAvailableException: no room on the device for a download.
package com.yandex.disk.client.exceptions;

public class DownloadNoSpaceAvailableException extends java.io.IOException {
    public DownloadNoSpaceAvailableException(String message) {
        super(message);
    }
}
