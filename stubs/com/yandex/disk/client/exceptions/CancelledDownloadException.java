// Stand-in for the Yandex Disk WebDAV client's CancelledDownloadException: a download stopped by its ProgressListener.
package com.yandex.disk.client.exceptions;

public class CancelledDownloadException extends java.io.IOException {
    public CancelledDownloadException(String message) {
        super(message);
    }
}
