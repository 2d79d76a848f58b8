/*
 * Checked exception carrying an ERROR_CODE, its own message and an integer local code, each of
 * which can also be set after construction.
 */
package com.teltario.socialnetwork.exception;

import com.teltario.socialnetwork.common.ERROR_CODE;

public class SNSException extends Exception{

    ERROR_CODE mCode = null;
    String     mMessage = null;
    int        mLocalCode = 0;

    public SNSException(){

    }

    public SNSException(ERROR_CODE code , String msg){
        this.mCode = code;
        this.mMessage = msg;
    }

    public ERROR_CODE getCode() {
        return mCode;
    }
    public void setCode(ERROR_CODE mCode) {
        this.mCode = mCode;
    }
    @Override
    public String getMessage() {
        return mMessage;
    }
    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public int getLocalCode() {
        return mLocalCode;
    }

    public void setLocalCode(int mLocalCode) {
        this.mLocalCode = mLocalCode;
    }


}
