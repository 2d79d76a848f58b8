/*
 * Pairs common HTTP status codes with a short description of each.
 */
package com.teltario.socialnetwork.common;

public enum HTTP_STATUS_CODES {
    /**
     * The numbers follow the HTTP standard; only the number is exposed through getCode, and the
     * description stays private.
     */
    OK(200, "No error."),

    CREATED(201, "Creation of a resource was successful."),

    NOT_MODIFIED(304, "The resource hasn't changed since the time specified in the request's If-Modified-Since header."),

    BAD_REQUEST(400, "Invalid request URI or header, or unsupported nonstandard parameter."),

    UNAUTHORIZED(401, "Authorization required."),

    FORBIDDEN(403, "Unsupported standard parameter, or authentication or authorization failed."),

    NOT_FOUND(404, "Resource (such as a feed or entry) not found."),

    CONFLICT(409, "Specified version number doesn't match resource's latest version number."),

    GONE(410, "Requested change history is no longer available on the server. Refer to service-specific documentation for more details."),

    INTERNAL_SERVER_ERROR(500, "Internal error. This is the default code that is used for all unrecognized server errors.")

    ;

    private int mCode;
    private String mMeaning;
    HTTP_STATUS_CODES(int code, String meaning) {
        mCode = code;
        mMeaning = meaning;
    }

    /**
     * Returns the numeric status, e.g. NOT_FOUND gives 404; toString is still the enum default, so
     * NOT_FOUND prints "NOT_FOUND".
     */
    public int getCode() {
        return mCode;
    }
}
