package com.teltario.service.cloudstorage.homecloud;

/** A failed cloud operation with its error code (6002 encoding, 6003 connection). */
public class HcOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mErrCode;

    public HcOperationException(int errCode, String msg) {
        super(msg);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
