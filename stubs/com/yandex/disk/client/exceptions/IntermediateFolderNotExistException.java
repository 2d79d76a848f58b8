// Stand-in for the Yandex Disk WebDAV client's IntermediateFolderNotExistException: a parent folder of the target is missing.
package com.yandex.disk.client.exceptions;

public class IntermediateFolderNotExistException extends WebdavException {
    public IntermediateFolderNotExistException(String message) {
        super(message);
    }
}
