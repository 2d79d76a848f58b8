// Stand-in for the Yandex Disk WebDAV client's RequestInterruptedException: a request interrupted.
package com.yandex.disk.client.exceptions;

public class RequestInterruptedException extends java.io.IOException {
    public RequestInterruptedException(String message) {
        super(message);
    }
}
