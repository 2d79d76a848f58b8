package com.teltario.service.cloudstorage.homecloud;

/** A failed cloud operation with its code (6002 encoding, 6003 connection). */
public class HcOperationException extends Exception {
    private final int mErrCode;

    public HcOperationException(int code, String msg) {
        super(msg);
        mErrCode = code;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
