// Stand-in for the Yandex Disk WebDAV client's ServiceUnavailableWebdavException: the service is unavailable.
package com.yandex.disk.client.exceptions;

public class ServiceUnavailableWebdavException extends ServerWebdavException {
    public ServiceUnavailableWebdavException(String message) {
        super(message);
    }
}
