// Stand-in for the Yandex Disk WebDAV client's FileTooBigServerException: the file is too big for the server.
package com.yandex.disk.client.exceptions;

public class FileTooBigServerException extends ServerException {
    public FileTooBigServerException(String message) {
        super(message);
    }
}
