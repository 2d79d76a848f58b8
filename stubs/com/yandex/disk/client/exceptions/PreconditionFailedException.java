// Stand-in for the Yandex Disk WebDAV client's PreconditionFailedException: the target of a move or copy exists already.
package com.yandex.disk.client.exceptions;

public class PreconditionFailedException extends WebdavException {
    public PreconditionFailedException(String message) {
        super(message);
    }
}
