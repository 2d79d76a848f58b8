// Stand-in for the Yandex Disk WebDAV client's UnsupportedMediaTypeException: no preview can be made of the file.
package com.yandex.disk.client.exceptions;

public class UnsupportedMediaTypeException extends WebdavException {
    public UnsupportedMediaTypeException(String message) {
        super(message);
    }
}
