/*
 * Obtains Dropbox access tokens by handing the login to the Dropbox app, then reports the outcome
 * through TokenUtils. On its first resume the activity builds an AUTHENTICATE_V2 intent carrying
 * the app key, a signature derived from the app secret and a fresh random state nonce. It launches
 * that intent only if hasDropboxApp finds exactly one handler signed with a listed certificate;
 * otherwise it offers to install the app from the store. The reply arrives in onNewIntent, which
 * accepts the tokens only when every field is present and AUTH_STATE equals the stored nonce.
 * authFinished clears the nonce, packs either the token or a cancel marker, saves a successful
 * token in shared preferences and passes the bundle to feedBack, which adds the callback id and
 * finishes the activity.
 */
package com.teltario.service.DropboxAuthenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

/**
 * A "handler" for authenticating a Dropbox account. To authenticate, we let the user log
 * in through the "official" Dropbox app; if it isn't available, the user is offered to
 * install it.
 *
 * NOTE: you should never touch a user's Dropbox login information, you should authenticate the
 * user through the official Dropbox app.
 *
 */
public class DbxLoginActivity extends Activity {

    /**
     * Copied into every bundle sent by feedBack so that the receiver can match the reply to its
     * request.
     */
    private int mCallbackId;
    private int mMsgWhat;
    private Messenger mMessengerReplyTo;
    private AccountManager mAccountManager;
    /**
     * Null while no login is pending. onResume sets it after starting the flow, onNewIntent
     * compares it with the returned AUTH_STATE, and authFinished clears it.
     */
    private String authStateNonce = null;

    private String appKey;
    private String appSecret;

    // Signatures of the official Dropbox app. (used to check if the "official" Dropbox app is
    // in the list of apps that can view our intent).
    private static final String[] DROPBOX_APP_SIGNATURES = new String[] {
        "308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",

        "308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TokenUtils.setRotatable(this, false);
        Intent mIntent = getIntent();
        if(savedInstanceState == null)
            authStateNonce=null;
        else
            authStateNonce = savedInstanceState.getString("authStateNonce");

        Bundle extras = mIntent.getExtras();
        // Intent extras take precedence, and saved state is used only when the intent has none. If
        // both are missing, the fields keep 0 and null.
        if (extras == null && savedInstanceState != null) {
            mMsgWhat = savedInstanceState.getInt("asus_account_msg_what");
            mMessengerReplyTo = (Messenger) savedInstanceState.getParcelable("asus_account_messenger_replyTo");
            mCallbackId = savedInstanceState.getInt("key_callback_id");
        } else if (extras != null) {
            mMsgWhat = extras.getInt("asus_account_msg_what");
            mMessengerReplyTo = (Messenger) extras.getParcelable("asus_account_messenger_replyTo");
            mCallbackId = extras.getInt("key_callback_id");
        }
        mAccountManager = AccountManager.get(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume that happens after finish() has been called neither launches a new flow nor
        // reports again.
        if (!isFinishing()) {

            // onNewIntent runs before onResume and finishes the activity through authFinished, so
            // a pending nonce here means no reply was delivered; this is reported as a cancel.
            if(authStateNonce != null) {
                // Returned without a result from a previously started auth flow
                authFinished(null);
            } else {
                String state = createStateNonce();

                appKey = "YOUR_DROPBOX_APP_KEY";
                appSecret = "YOUR_DROPBOX_APP_SECRET";

                Intent launchIntent = new Intent();
                launchIntent
                        .setPackage("com.dropbox.android");
                launchIntent.setAction("com.dropbox.android.AUTHENTICATE_V2");
                launchIntent.putExtra("CONSUMER_KEY", appKey);
                // getConsumerSig reads appSecret, so the secret must be assigned before this call.
                launchIntent.putExtra("CONSUMER_SIG", getConsumerSig());
                launchIntent.putExtra("CALLING_PACKAGE", getPackageName());
                launchIntent.putExtra("CALLING_CLASS", getClass().getName());
                launchIntent.putExtra("AUTH_STATE", state);
                // The Dropbox login opens in a fresh task that is kept out of recents.
                // CALLING_PACKAGE and CALLING_CLASS name this activity as the one that receives
                // the reply in onNewIntent.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // In the dialog, cancel, back and confirm all end in authFinished(null). Confirm
                // first opens the store page and shows a toast if no activity can handle the
                // market link.
                if (hasDropboxApp(launchIntent)) {
                    startActivity(launchIntent);
                } else {
                    AlertDialog.Builder builder  = new AlertDialog.Builder(this,R.style.ASUSAccount_AlertDailogStyle);
                    builder.setTitle(R.string.dbx_install_title);
                    builder.setMessage(R.string.dbx_install_contnet);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            authFinished(null);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            authFinished(null);
                        }
                    });
                    builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Uri uri = Uri.parse("market://details?id=com.dropbox.android");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);

                            try
                            {
                                startActivity(it);
                            }catch(Exception e)
                            {
                                Toast.makeText(DbxLoginActivity.this, getResources().getString(R.string.market_app_error), Toast.LENGTH_SHORT).show();
                            }
                            authFinished(null);
                        }
                    });
                    builder.create().show();                }
                // The nonce is stored in both branches, so the next resume reports a cancel
                // instead of launching again. In the dialog case, a button press later clears it
                // through authFinished.
                authStateNonce = state;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent that arrives without a pending nonce was not requested by this activity, so
        // it is treated as a cancel.
        if(authStateNonce==null)
            authFinished(null);
        else{
            String accountName = null;
            String accountType = null;
            if (intent.hasExtra("ACCESS_TOKEN")) {
                // Name and type come from the first account of the Dropbox app's own type; if
                // there is none, both stay null and are passed on as null.
                Account[] accounts = mAccountManager.getAccountsByType("com.dropbox.android.account");
                String token = intent.getStringExtra("ACCESS_TOKEN");
                String secret = intent.getStringExtra("ACCESS_SECRET");
                if(accounts != null && accounts.length >0) {
                    Account account = accounts[0];
                    accountName = account.name;
                    accountType = account.type;
                }
                String uid = intent.getStringExtra("UID");
                String authStateNonce = intent.getStringExtra("AUTH_STATE");
                Intent resultIntent = null;
                // Token, secret, UID and state must all be non-empty. If any is missing,
                // resultIntent stays null and authFinished reports a cancel.
                if (token != null && !token.equals("") && secret != null
                        && !secret.equals("") && uid != null && !uid.equals("")
                        && authStateNonce != null && !authStateNonce.equals("")) {
                    // The local authStateNonce hides the field of the same name, so the stored
                    // nonce is reached through this.
                    if (!this.authStateNonce.equals(authStateNonce)) {
                        // The nonce didn't match, don't authenticate them
                        authFinished(null);
                        return;
                    }

                    // We can now use the given tokens to make API requests on
                    // behalf of this user.
                    resultIntent = new Intent();
                    resultIntent.putExtra("ACCOUNT_NAME", accountName);
                    resultIntent.putExtra("ACCOUNT_TYPE", accountType);
                    resultIntent.putExtra("ACCESS_TOKEN", token);
                    resultIntent.putExtra("ACCESS_SECRET", secret);
                    resultIntent.putExtra("UID", uid);
                }
                authFinished(resultIntent);
            } else {
                // No info returned, considered as canceled
                authFinished(null);
            }
        }
    }

    /**
     * The nonce is cleared first so that nothing later treats the flow as pending. On success the
     * bundle holds the command, the account name and type, and the serialized DbxResult as the
     * auth token; on cancel it holds the command and the cancel marker.
     */
    private void authFinished(Intent authResult) {
        authStateNonce=null;
        Bundle mResult = new Bundle();
        mResult.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        if(authResult != null){
            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.getStringExtra("ACCOUNT_NAME"));
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, authResult.getStringExtra("ACCOUNT_TYPE"));
            // UID must be a decimal string that fits in a long, because Long.parseLong reads it.
            DbxResult dbxr = new DbxResult(Long.parseLong(authResult.getStringExtra("UID")), authResult.getStringExtra("ACCESS_TOKEN"),
                    authResult.getStringExtra("ACCESS_SECRET"));
            mResult.putString(AccountManager.KEY_AUTHTOKEN, dbxr.toString());

            //save account name and token in SharePrefence
            SharedPreferences mSharePrefence = getSharedPreferences("MyPrefsFile", 0);
            SharedPreferences.Editor editor = mSharePrefence.edit();
            editor.putString("dropbox_account", authResult.getStringExtra("ACCOUNT_NAME"));
            editor.putString("dropbox_token", dbxr.toString());
            editor.apply();
        } else{
            mResult.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
        }
        feedBack(mResult);
    }

    /**
     * Exactly one activity must resolve the intent, so a second handler makes this false. That
     * activity's package must then carry a signature whose toCharsString hex matches one entry in
     * DROPBOX_APP_SIGNATURES; a missing package also gives false.
     */
    private boolean hasDropboxApp(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        if (infos == null || 1 != infos.size())
            return false;

        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null)
            return false;

        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(info.activityInfo.packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        for (Signature sig : pi.signatures) {
            for (String cmpSig : DROPBOX_APP_SIGNATURES) {
                if (cmpSig.equals(sig.toCharsString()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Hashes the secret with SHA-1, formats the 160-bit digest as 40 upper-case hex digits with
     * zero padding, and keeps characters 32 to 39, so the result is always 8 hex characters. It
     * returns an empty string if SHA-1 is unavailable.
     */
    private String getConsumerSig() {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        m.update(appSecret.getBytes(), 0, appSecret.length());
        BigInteger i = new BigInteger(1, m.digest());
        return String.format("%1$040X", i).substring(32);
    }

    /**
     * Produces 32 lower-case hex characters from 16 random bytes. Masking with 0xff makes each
     * byte non-negative, so a byte of -1 becomes "ff" rather than a sign-extended value.
     */
    private static String createStateNonce() {
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // Hex-encode the random bytes
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", Integer.valueOf(randomBytes[i] & 0xff)));
        }
        return sb.toString();
    }

    /**
     * Every path through authFinished ends here. The bundle goes to the TokenUtils instance built
     * on the application context, and the activity then finishes.
     */
    private void feedBack(Bundle bnd) {
        bnd.putInt("key_callback_id", mCallbackId);
        TokenUtils mutils = TokenUtils.getInstance(getApplicationContext());
        mutils.feedBack(bnd);
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The routing values and the pending nonce are saved so that onCreate can restore them
        // when it is recreated.
        if (outState != null) {
            super.onSaveInstanceState(outState);
            outState.putInt("asus_account_msg_what", mMsgWhat);
            outState.putParcelable("asus_account_messenger_replyTo", mMessengerReplyTo);
            outState.putInt("key_callback_id", mCallbackId);
            outState.putString("authStateNonce", authStateNonce);
        }
    }
}
