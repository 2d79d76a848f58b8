// Stand-in for the Yandex Disk WebDAV client's WebdavNotAuthorizedException: the request carries no token.
package com.yandex.disk.client.exceptions;

public class WebdavNotAuthorizedException extends WebdavException {
    public WebdavNotAuthorizedException(String message) {
        super(message);
    }
}
