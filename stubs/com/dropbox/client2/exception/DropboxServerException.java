// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.exception.DropboxServerException):
// an HTTP error status with the reply's JSON fields.
package com.dropbox.client2.exception;

import java.util.HashMap;
import java.util.Map;

public class DropboxServerException extends DropboxException {
    public static class Body {
        public final Map<String, Object> fields;

        Body(Map<String, Object> fields) {
            this.fields = fields;
        }
    }

    public final int error;
    public final Body body;

    public DropboxServerException(int error, Map<String, Object> fields) {
        super("server error " + error + " " + fields);
        this.error = error;
        this.body = new Body(fields != null ? fields : new HashMap<String, Object>());
    }

    public DropboxServerException(int error, String message) {
        this(error, singleton("error", message));
    }

    private static Map<String, Object> singleton(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
