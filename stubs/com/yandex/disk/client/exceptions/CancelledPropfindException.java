// Stand-in for the Yandex Disk WebDAV client's CancelledPropfindException: a listing stopped by the caller.
package com.yandex.disk.client.exceptions;

public class CancelledPropfindException extends WebdavException {
    public CancelledPropfindException(String message) {
        super(message);
    }
}
