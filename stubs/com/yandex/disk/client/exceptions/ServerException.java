// Stand-in for the Yandex Disk WebDAV client's ServerException: an error reported by the server.
package com.yandex.disk.client.exceptions;

public class ServerException extends WebdavException {
    public ServerException(String message) {
        super(message);
    }
}
