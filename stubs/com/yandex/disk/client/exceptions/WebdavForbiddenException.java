// Stand-in for the Yandex Disk WebDAV client's WebdavForbiddenException: the server refused the request.
package com.yandex.disk.client.exceptions;

public class WebdavForbiddenException extends WebdavException {
    public WebdavForbiddenException(String message) {
        super(message);
    }
}
