// Stand-in for the Yandex Disk WebDAV client's UnknownServerWebdavException: an unknown server answer.
package com.yandex.disk.client.exceptions;

public class UnknownServerWebdavException extends ServerWebdavException {
    public UnknownServerWebdavException(String message) {
        super(message);
    }
}
