// Stand-in for the Yandex Disk WebDAV client's WebdavFileNotFoundException: the remote path does not exist.
package com.yandex.disk.client.exceptions;

public class WebdavFileNotFoundException extends WebdavException {
    public WebdavFileNotFoundException(String message) {
        super(message);
    }
}
