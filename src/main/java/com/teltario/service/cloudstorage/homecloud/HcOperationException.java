/*
 * A checked error carrying a numeric code, which HomeCloudService copies into the reply's errMsg.
 * Further codes come from HcAwsErrorCoverter.
 */
package com.teltario.service.cloudstorage.homecloud;

/** A failed HomeCloud operation: 6002 encoding, 6003 connection, 6004 cancelled, 6990 device offline. */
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
