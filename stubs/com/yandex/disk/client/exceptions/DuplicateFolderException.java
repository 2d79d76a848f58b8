// Stand-in for the Yandex Disk WebDAV client's DuplicateFolderException: the folder to create exists already.
package com.yandex.disk.client.exceptions;

public class DuplicateFolderException extends WebdavException {
    public DuplicateFolderException(String message) {
        super(message);
    }
}
