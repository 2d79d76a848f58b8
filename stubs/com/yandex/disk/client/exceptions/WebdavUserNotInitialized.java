// Stand-in for the Yandex Disk WebDAV client's WebdavUserNotInitialized: the user's disk is not set up.
package com.yandex.disk.client.exceptions;

public class WebdavUserNotInitialized extends WebdavException {
    public WebdavUserNotInitialized(String message) {
        super(message);
    }
}
