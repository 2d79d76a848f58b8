// Stand-in for the Yandex Disk WebDAV client's SharingException: a sharing request failed.
package com.yandex.disk.client.exceptions;

public class SharingException extends WebdavException {
    public SharingException(String message) {
        super(message);
    }
}
