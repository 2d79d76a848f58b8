/*
 * Flickr login screen built on a shared web-based OAuth login activity. It supplies the network
 * type, callback URL, JavaScript bridge and OAuth API to the base class. On success it registers
 * an Android account, notifies the login listener, then records the account in a gallery
 * cloud-state content provider. The bridge inspects each loaded page's HTML, and when both its
 * title and script content are empty it shows a dialog. The first such dialog retries with a
 * different user agent and sets a static flag; once the flag is set, the next empty page ends the
 * login as failed.
 */
package com.teltario.socialnetwork.flickr.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.flickr.R;
import com.teltario.socialnetwork.flickr.api.FlickrApi;
import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class FlickrLoginActivity extends LoginCallbackActivity {

    private static final String TAG = FlickrLoginActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; onCreate and onDestroy reset it so a retry from
     * an earlier screen does not carry over.
     */
    private static boolean isSpecialUA = false;

    @Override
    public int getSocialNetworkType() {
        // The same number is passed to onLoginSuccess and to AppUtils.getAccountLabel for the
        // dialog titles.
        return 6;
    }

    @Override
    public com.teltario.socialnetwork.oauth.JavaScriptInterface getJavaScriptInterface() {
        return new FlickrJSInterface();
    }

    @Override
    public String getHideUrl() {
        return "check";
    }

    @Override
    public String getCancelUrl() {
        return null;
    }

    @Override
    public String getTokenUrl() {
        return "flickr-login-oauthflow://callback";
    }

    @Override
    public String getFilterUrl() {
        return "";
    }

    @Override
    public OAuthAPI getOAuthAPI() {
        return FlickrApi.getInstance(this);
    }

    @Override
    public void processUserInfo(Bundle userInfo) {
        String name = userInfo.getString("com.teltario.socialnetwork.data.USER_NAME");
        String uid = userInfo.getString("com.teltario.socialnetwork.data.USER_ID");
        final Account account = new Account(name, "com.teltario.zenui.account.flickr");
        AccountManager am = AccountManager.get(this);
        // The whole userInfo bundle becomes the account's user data. The boolean result is
        // ignored, so the listener and gallery sync run even when the account already existed.
        am.addAccountExplicitly(account, null, userInfo);
        LoginListener listener = getLoginListener();
        if (listener != null) listener.onLoginSuccess(getSocialNetworkType(), uid);
        // Runs after the listener is told of success, so a failure here does not affect the
        // reported login.
        syncGalleryDB(account);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");
        // Cleared before super.onCreate, which may start loading the login page and trigger
        // showHTML.
        isSpecialUA = false;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        LogUtils.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        isSpecialUA = false;
        super.onDestroy();
    }

    public class FlickrJSInterface extends JavaScriptInterface {
        @Override
        @JavascriptInterface
        public void showHTML(String html) {
            String title = catchPattern(html, "<title>", "</title>");
            // The markers have no angle brackets, so for "<script>x</script>" the match starts
            // after "script" at index 7, "/script" is found at 10, and the result is ">x<", which
            // is non-empty.
            String script = catchPattern(html, "script", "/script");
            // A title or any script content means a normal page, so no dialog is shown.
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(script))
                return;

            LogUtils.d(TAG, "Title & Script is empty in html...");
            // After one retry with the alternate user agent has been tried, the only outcome
            // offered is failure.
            if (isSpecialUA) {
                AlertDialog ad = new AlertDialog.Builder(FlickrLoginActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(AppUtils.getAccountLabel(FlickrLoginActivity.this, getSocialNetworkType()))
                        .setMessage(R.string.login_again_later)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog and pressing OK both record a failed login
                                // and close the screen.
                                setLoginState(LoginCallbackActivity.LOGIN_STATE.FAIL, "");
                                FlickrLoginActivity.this.finish();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setLoginState(LoginCallbackActivity.LOGIN_STATE.FAIL, "");
                                FlickrLoginActivity.this.finish();
                            }
                        }).create();

                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                ad.show();
            } else {
                AlertDialog ad = new AlertDialog.Builder(FlickrLoginActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(AppUtils.getAccountLabel(FlickrLoginActivity.this, getSocialNetworkType()))
                        .setMessage(R.string.login_again)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setLoginState(LoginCallbackActivity.LOGIN_STATE.FAIL, "");
                                FlickrLoginActivity.this.finish();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlickrLoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the retry if the activity is already closing, for
                                        // example after a back press.
                                        if (!isFinishing()) {
                                            setUserAgent("iPhone5566");
                                            // The flag is set before reStartLogin so that a second
                                            // empty page takes the failure branch above.
                                            isSpecialUA = true;
                                            reStartLogin();
                                        }
                                    }
                                });
                            }
                        }).create();

                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                ad.show();
            }
        }
    }

    /**
     * Returns the text between the first tagStart and the next tagEnd searched from tagStart's
     * start index, or "" when either is missing. For "<title>Hi</title>", index is 0, end is 9,
     * and substring(7, 9) gives "Hi". A null html or a tagEnd ending before tagStart's end throws,
     * which is caught and also yields "".
     */
    private String catchPattern(String html, String tagStart, String tagEnd) {
        String ret = "";
        try {
            int index = html.indexOf(tagStart);

            if (index != -1) {
                int end = html.indexOf(tagEnd, index);
                if (end != -1) {
                    ret = html.substring(index + tagStart.length(), end);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Adds a row for this account type to the gallery's cloud-state table only when none exists
     * yet.
     */
    private void syncGalleryDB(Account account) {
        ContentResolver resolver = getContentResolver();
        Uri table = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
        Cursor cursor = null;
        try {
            // The selection is built by quoting account.type directly into the string, with no
            // selection arguments.
            cursor = resolver.query(table, null, "cloud_type" + " = \""
                    + account.type + "\"", null, null);
            // A null cursor is treated like an empty result and also leads to an insert. An
            // existing row is left as is, so a later login under a different name keeps the stored
            // account_name.
            if (cursor == null || cursor.getCount() == 0) { // no specify account in database
                // insert new row
                ContentValues values = new ContentValues();
                values.put("cloud_type", account.type);
                values.put("account_name", account.name);
                resolver.insert(table, values);
                LogUtils.d(TAG, "Insert gallery database");
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException, such as one thrown for an unknown provider URI, is
            // caught here; other exceptions propagate after the cursor is closed.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
