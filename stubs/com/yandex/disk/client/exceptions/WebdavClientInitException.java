// Stand-in for the Yandex Disk WebDAV client's WebdavClientInitException: the client could not be made.
package com.yandex.disk.client.exceptions;

public class WebdavClientInitException extends WebdavException {
    public WebdavClientInitException(String message) {
        super(message);
    }
}
