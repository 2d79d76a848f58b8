// Stand-in for the Yandex Disk WebDAV client's WebdavSharingForbiddenException: sharing is not allowed.
package com.yandex.disk.client.exceptions;

public class WebdavSharingForbiddenException extends WebdavException {
    public WebdavSharingForbiddenException(String message) {
        super(message);
    }
}
