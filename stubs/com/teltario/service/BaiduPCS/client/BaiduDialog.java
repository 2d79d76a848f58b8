/*
 * Sign-in stand-in for the Baidu OAuth SDK copy: no Baidu service is reached; a sign-in grants
 * a token for the account given (system property "baidu.user").
 */
package com.teltario.service.BaiduPCS.client;

import android.os.Bundle;

public class BaiduDialog {
    public interface BaiduDialogListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }
}
