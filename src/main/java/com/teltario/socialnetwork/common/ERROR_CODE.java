/*
 * Error codes grouped by an ERROR_TYPE category, each with a readable name that toString returns,
 * e.g. TOKEN_EXPIRED prints "token expired".
 */
package com.teltario.socialnetwork.common;

public enum ERROR_CODE {
    UNKNOW_ERROR(ERROR_TYPE.UNKONW, "unknow error"),
    TOKEN_EXPIRED(ERROR_TYPE.AUTHORIZATION, "token expired"),
    PASSWORD_CHANGED(ERROR_TYPE.AUTHORIZATION, "password changed"),

    UNAUTHORIZATION(ERROR_TYPE.AUTHORIZATION, "unauthorization");

    private ERROR_TYPE mErrorType;
    private String mErrorName;
    ERROR_CODE(ERROR_TYPE errorType, String errorName) {
        mErrorType = errorType;
        mErrorName = errorName;
    }

    public String toString() {
        return mErrorName;
    }
}
