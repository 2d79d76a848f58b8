// Stand-in for the Yandex Disk WebDAV client's ServerWebdavException: a server error.
package com.yandex.disk.client.exceptions;

public class ServerWebdavException extends WebdavException {
    public ServerWebdavException(String message) {
        super(message);
    }
}
