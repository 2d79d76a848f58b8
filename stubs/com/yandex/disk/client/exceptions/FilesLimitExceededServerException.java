// Stand-in for the Yandex Disk WebDAV client's FilesLimitExceededServerException: too many files.
package com.yandex.disk.client.exceptions;

public class FilesLimitExceededServerException extends ServerException {
    public FilesLimitExceededServerException(String message) {
        super(message);
    }
}
