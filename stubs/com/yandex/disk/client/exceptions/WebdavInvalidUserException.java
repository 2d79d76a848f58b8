// Stand-in for the Yandex Disk WebDAV client's WebdavInvalidUserException: the user is unknown.
package com.yandex.disk.client.exceptions;

public class WebdavInvalidUserException extends WebdavException {
    public WebdavInvalidUserException(String message) {
        super(message);
    }
}
