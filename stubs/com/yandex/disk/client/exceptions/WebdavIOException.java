// Stand-in for the Yandex Disk WebDAV client's WebdavIOException: a transfer failed on the network.
package com.yandex.disk.client.exceptions;

public class WebdavIOException extends java.io.IOException {
    public WebdavIOException(String message) {
        super(message);
    }
}
