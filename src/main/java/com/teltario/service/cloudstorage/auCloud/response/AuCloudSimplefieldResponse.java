/*
 * Holds the result of one call as an error code and message, the common part that the file, list
 * and quota results wrap.
 */
package com.teltario.service.cloudstorage.auCloud.response;

/** The status of an AuCloud call: 0 on success, else the error code the callers act on. */
public class AuCloudSimplefieldResponse {
    private final int errorCode;
    private final String message;

    public AuCloudSimplefieldResponse(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
