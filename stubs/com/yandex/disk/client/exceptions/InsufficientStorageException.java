// Stand-in for the Yandex Disk WebDAV client's InsufficientStorageException: the upload does not fit in the quota.
package com.yandex.disk.client.exceptions;

public class InsufficientStorageException extends WebdavException {
    public InsufficientStorageException(String message) {
        super(message);
    }
}
