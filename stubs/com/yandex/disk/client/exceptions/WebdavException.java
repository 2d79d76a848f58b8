// Stand-in for the Yandex Disk WebDAV client's WebdavException: the base of the WebDAV errors (not an IOException: callers catch both).
package com.yandex.disk.client.exceptions;

public class WebdavException extends Exception {
    public WebdavException(String message) {
        super(message);
    }
}
