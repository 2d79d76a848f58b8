/*
 * Shows a single light-themed alert over an otherwise empty activity, and every way of answering
 * it sends the user to the store and closes the activity. The OK button and cancelling with the
 * back key or a touch outside both go through openMarket, which sets mIsDialogFinish before
 * finishing. onPause checks that flag and finishes the activity itself only when the user left
 * without answering.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.socialnetwork.twitter.R;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * Shown when neither the official Twitter app nor a Google account is on the phone: asks the user to
 * sign in to the market, and either answer opens the app's store page.
 */
public class DialogActivity extends Activity {

    private static final String TAG = DialogActivity.class.getSimpleName();
    private boolean mIsDialogFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.dialog_title_market_login_account)
                .setMessage(R.string.dialog_msg_market_login_account)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        openMarket();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        openMarket();
                    }
                })
                .create()
                .show();
    }

    private void openMarket() {
        TwitterUtils.triggerGooglePlay(this);
        // Set before finish so that the onPause that follows, whether caused by the store opening
        // or by finishing, skips its own finish call.
        mIsDialogFinish = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen before the dialog is answered ends it.
        if (!mIsDialogFinish) {
            finish();
        }
    }
}
