// Stand-in for the Yandex Disk WebDAV client's RangeNotSatisfiableException: a resumed download asked past the end.
package com.yandex.disk.client.exceptions;

public class RangeNotSatisfiableException extends java.io.IOException {
    public RangeNotSatisfiableException(String message) {
        super(message);
    }
}
