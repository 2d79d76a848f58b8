// Stand-in for the Yandex Disk WebDAV client's CancelledUploadingException: an upload stopped by its ProgressListener.
package com.yandex.disk.client.exceptions;

public class CancelledUploadingException extends java.io.IOException {
    public CancelledUploadingException(String message) {
        super(message);
    }
}
