/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

import android.app.Dialog;
import android.app.ProgressDialog;

public class AuthorizationRequest {
    /** The sign-in page dialog and its spinner; the stand-in shows none, so they stay null. */
    public static Dialog mOAuthDialog;
    public static ProgressDialog mSpinner;
}
