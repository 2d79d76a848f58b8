/*
 * Sign-in stand-in for the Baidu OAuth SDK copy: no Baidu service is reached; a sign-in grants
 * a token for the account given (system property "baidu.user").
 */
package com.teltario.service.BaiduPCS.client;

public class BaiduDialogError extends Throwable {
    public BaiduDialogError(String message) {
        super(message);
    }
}
