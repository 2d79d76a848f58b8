/*
 * Routes auth-token requests from remote IAsusAccountCallback clients either to a login or helper
 * activity or to AccountManager, and sends every result back as a string map through feedBack. A
 * caller registers its callback first; each request bundle then carries the callback's hashCode as
 * "key_callback_id", and feedBack uses that number to find the registered callback, deliver once
 * and unregister it. When no account exists or the authenticator needs user input, an activity is
 * started; it registers a HelperActivityCallbackItem and calls one of the *ByFakeActivity methods,
 * which report back and release the item. The singleton's context, AccountManager, callback list
 * and helper list are shared by all of these paths. Static helpers show network-error dialogs, set
 * the screen orientation and check the locale and setup wizard version.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton reached through getInstance. Its state is split between static fields,
 * which are replaced on every getInstance call, and instance lists that live as long as the
 * singleton.
 */
public class TokenUtils {
    /**
     * Gates only the debug traces; error logs and stack traces are written regardless.
     */
    private static final boolean DBG = AsusAccountLog.DBG;
    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static TokenUtils tokenUtilInstance = null;
    private static AccountManager mAccountManager;
    /**
     * Static and overwritten by every getInstance call, so activities and shared preferences
     * always use the context passed most recently.
     */
    private static Context mContext;
    /**
     * Pending helper-activity requests. Items are added by addHelperActivityRefCount, removed one
     * at a time by releaseHelperActivity and all at once by cancelPreviousToken, and looked up by
     * request code in findHelperCallbackItemById.
     */
    private List<HelperActivityCallbackItem> mHelperActivityCallbackItems = new ArrayList<HelperActivityCallbackItem>();

    /**
     * Registered remote callbacks. They are matched to results only by hashCode, via
     * getCallbackByHashCode. The list is null after cleanCallbacks until initParams or
     * registerCallBack creates a new one.
     */
    private RemoteCallbackList<IAsusAccountCallback> mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback> ();

    private TokenUtils() {

    }

    /**
     * Every call re-runs initParams, so even an existing instance switches to the new context and
     * AccountManager.
     */
    public static TokenUtils getInstance(Context context) {
        if(tokenUtilInstance == null) {
            tokenUtilInstance = new TokenUtils();
        }

        tokenUtilInstance.initParams(context);

        return tokenUtilInstance;
    }

    /**
     * Restores the callback list if cleanCallbacks has set it to null, so getInstance after
     * cleanup yields a usable instance.
     */
    private void initParams(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
        if(mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }
    }

    /**
     * Must be called before the request it belongs to completes; feedBack drops any result whose
     * "key_callback_id" matches no registered callback. The cookie is the same hashCode that the
     * request bundles carry.
     */
    public synchronized void registerCallBack (IAsusAccountCallback callback) {
        if(mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }

        mRemoteCallbackList.register(callback,callback.hashCode());
    }

    /**
     * Also called by feedBack after a successful delivery, so a caller has to register again for
     * each request.
     */
    public synchronized void unRegisterCallback (IAsusAccountCallback callback) {
        mRemoteCallbackList.unregister(callback);
    }

    /**
     * Called by a helper activity before it runs a *ByFakeActivity method. The list allows
     * duplicates, and each added item stays until it is released or cancelled.
     */
    public synchronized void addHelperActivityRefCount(HelperActivityCallbackItem item){
        mHelperActivityCallbackItems.add(item);
    }

    /**
     * HelperActivityCallbackItem does not override equals, so the match is by identity. API 17 and
     * later ask whether the activity is destroyed; older levels can only ask whether it is
     * finishing. The break right after remove ends the loop, so the iterator never advances over
     * the modified list.
     */
    public synchronized void releaseHelperActivity(HelperActivityCallbackItem item){
        for(HelperActivityCallbackItem it : mHelperActivityCallbackItems){
            if(it.equals(item)){
                boolean isDestroyed;
                if (Build.VERSION.SDK_INT >= 17) {
                    isDestroyed = it.activity.isDestroyed();
                } else {
                    isDestroyed = it.activity.isFinishing();
                }
                if(it.activity != null && !isDestroyed){
                    it.activity.finish();
                }
                mHelperActivityCallbackItems.remove(it);
                break;
            }
        }
    }

    /**
     * Returns the first item whose requestId equals the request code, or null. requestId is set to
     * callbackId only in addNewAccountByFakeActivity before startActivityForResult, which lets an
     * activity result be traced back to its pending request.
     */
    public synchronized HelperActivityCallbackItem findHelperCallbackItemById(int requestId) {
        HelperActivityCallbackItem resultItem = null;
        for(HelperActivityCallbackItem it : mHelperActivityCallbackItems){
            if(it.requestId == requestId) {
                resultItem = it;
                break;
            }
        }
        return resultItem;
    }

    /**
     * kill unregisters every callback. Until the list is recreated, getCallbackByHashCode returns
     * null, so every feedBack is dropped.
     */
    public synchronized void cleanCallbacks () {

        mRemoteCallbackList.kill();
        mRemoteCallbackList = null;
    }

    /**
     * A null account name makes getAvailableAccount pick the first account of the type.
     */
    public void getAuthToken(String accountType, String authTokenType,IAsusAccountCallback callback) {
        getAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * A null callback means nothing is done, because there would be nowhere to deliver the result.
     * With no matching account, the login activity is started; otherwise the token is fetched for
     * that account.
     */
    public void getAuthTokenByName(String accountName, String accountType, String authTokenType,IAsusAccountCallback callback) {
        if(callback != null) {
            Account account = getAvailableAccount(accountName,accountType,authTokenType);

            if(null == account){
                if(DBG) Log.d("TokenUtils.java","getAuthTokenByName null == account, to addNewAccount");
                addNewAccount(accountType,authTokenType,callback);
            } else {
                if(DBG) Log.d("TokenUtils.java","getAuthTokenByName, begin to getExistingAccountAuthToken");
                getExistingAccountAuthToken(account,authTokenType,callback);
            }
        }
    }

    /**
     * Acts on the first account of the type and does nothing if there is none. Because it passes
     * no callback, the token is refreshed but no result is delivered.
     */
    public void invalidateAuthToken(String accountType,String authTokenType) {
        Account account = getAvailableAccount(null,accountType,authTokenType);
        if (account != null) {
           invalidateAuthToken(account,authTokenType,null);
        }
    }

    private void invalidateAuthToken(final Account account,final String authTokenType,final IAsusAccountCallback callback) {
        if(DBG) Log.d("TokenUtils.java","invalidateAuthToken, begin to getExistingAccountAuthToken");
        // REFRESH is read by getExistingAccountAuthToken and also reaches the authenticator inside
        // the getAuthToken options.
        final Bundle options = new Bundle();
        options.putBoolean("REFRESH", true);
        // For AccountManager-backed types, the current token is fetched, invalidated and then
        // requested again with REFRESH set. This runs on a new thread because future.getResult
        // blocks, and failures are only logged. A refresh hands on its callback; from the public
        // invalidateAuthToken the callback is null, so the repeated request does nothing more.
        if(account.type.equals("com.dropbox.android.account")) {
            // With REFRESH set, this path skips the stored token and starts the login activity
            // again, but only when a callback is given.
            getExistingAccountAuthToken(account,authTokenType,options,callback);
        } else {
            final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account,authTokenType,  null , null, null, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Invalidating removes the cached token, so the following getAuthToken has
                        // to ask the authenticator for a new one.
                        String authtoken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        mAccountManager.invalidateAuthToken(account.type, authtoken);

                        getExistingAccountAuthToken(account,authTokenType,options,callback);
                    } catch (Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Precondition: callback is non-null, because its hashCode goes into the extras. "com.google"
     * gets the "token_action_login_mutil" command; every other type gets "token_action_login". The
     * target activity depends only on the type: "com.dropbox.android.account" has its own login
     * activity, and everything else uses TokenHelperActivity.
     */
    private void addNewAccount(String accountType, String authTokenType, IAsusAccountCallback callback) {
        if(DBG) Log.d("TokenUtils.java","addNewAccount accountType:"+accountType+", authTokenType:"+authTokenType);
        Bundle options = new Bundle();
        options.putString("accountType", accountType);
        options.putString("authenticator_types", authTokenType);

        String command = "token_action_login";
        if(accountType.equals("com.google")){
            command = "token_action_login_mutil";
        }

        options.putString("TOKEN_ACTION_COMMAND", command);
        options.putInt("key_callback_id", callback.hashCode());

        Intent intent = new Intent();
        String PackageName = mContext.getPackageName();
        if(accountType.equals("com.dropbox.android.account")) {
            intent.setClassName(PackageName, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        } else {
            intent.setClassName(PackageName, "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }
        intent.putExtras(options);
        // NEW_TASK is required because mContext need not be an Activity. CLEAR_TASK replaces any
        // task already holding the activity, so only one login screen is open at a time.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Either resolves the token without network use, from shared preferences for the
     * "com.dropbox.android.account" type, or asks AccountManager. Every path ends in feedBack, a
     * login activity or the helper activity; a null callback does nothing.
     */
    private void getExistingAccountAuthToken(final Account account, final String authTokenType,final Bundle options,final IAsusAccountCallback callback) {
        if(callback != null) {
            // The key is absent in options built by the three-argument overload, so the default
            // false applies there.
            final Boolean refresh = options.getBoolean("REFRESH",false);
            if(account.type.equals("com.dropbox.android.account")) {
                if(refresh) {
                    if(DBG) Log.d("TokenUtils.java","getExistingAccountAuthToken ASUS_DROPBOX_ACCOUNT_TYPE  refresh, addNewAccount");
                    addNewAccount("com.dropbox.android.account",null,callback);
                } else {
                    SharedPreferences mSharePrefence = mContext.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
                    String accountName = mSharePrefence.getString("dropbox_account","");
                    String authtoken = mSharePrefence.getString("dropbox_token","");

                    // The stored token is used only if it is non-empty and was saved for this
                    // exact account. For example, stored "dropbox_account" "a@x" with account.name
                    // "b@x" falls through to a new login.
                    if (authtoken != null && authtoken.length() > 0 && accountName != null && accountName.equals(account.name)){
                        Bundle bnd = new Bundle();
                        bnd.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        bnd.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        bnd.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                        bnd.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        bnd.putString("authenticator_types",authTokenType);
                        bnd.putInt("key_callback_id", callback.hashCode());
                        // Runs synchronously on the calling thread, so the caller's callback can
                        // be invoked before this method returns.
                        feedBack(bnd);
                    } else {
                        if(DBG) Log.d("TokenUtils.java","getExistingAccountAuthToken ASUS_DROPBOX_ACCOUNT_TYPE else, addNewAccount");
                        addNewAccount("com.dropbox.android.account",null,callback);
                    }
                }
            } else {
                if(DBG) Log.d("TokenUtils.java","getExistingAccountAuthToken, to getAuthToken");
                // notifyAuthFailure is false, so an authenticator that needs the user returns a
                // KEY_INTENT instead of posting a notification. The null handler makes this
                // callback run on the main thread.
                mAccountManager.getAuthToken(account, authTokenType,options, false, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle result  = new Bundle();
                        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        result.putString("authenticator_types",authTokenType);
                        result.putInt("key_callback_id", callback.hashCode());

                        boolean needpermission = false;
                        try {
                            Bundle bnd = future.getResult();
                            Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                            if(intent == null) {
                                // Copies the account name, type and token from the result,
                                // alongside the routing keys set above.
                                result.putAll(bnd);
                            } else {
                                Log.d("TokenUtils.java","getExistingAccountAuthToken, to handleUserIntervention");
                                needpermission = true;
                                // The helper activity now owns the request, so no result is sent
                                // from here.
                                handleUserIntervention(intent,account,authTokenType,refresh,callback);
                            }
                        } catch (Exception e) {
                            // Any failure, including a cancelled request, is reported as a cancel
                            // result rather than left unanswered.
                            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            if(e!=null){
                                Log.e("TokenUtils.java", e.toString());
                            }
                        }

                        if(!needpermission) {
                            feedBack(result);
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * The extras carry the authenticator's intent together with the account identity, the refresh
     * flag and the callback id, so the result from the helper activity can be matched back to the
     * waiting caller through "key_callback_id".
     */
    private void handleUserIntervention(Intent interactIntent, Account account, String authTokenType, Boolean refresh, IAsusAccountCallback callback) {
        Log.d("TokenUtils.java","handleUserIntervention, begin to TokenHelperActivity authTokenType:"+authTokenType);
        Bundle options = new Bundle();
        options.putParcelable(AccountManager.KEY_INTENT, interactIntent);
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        options.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        options.putString("authenticator_types",authTokenType);
        options.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        options.putBoolean("REFRESH", refresh);
        options.putInt("key_callback_id", callback.hashCode());
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        intent.putExtras(options);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * An empty options bundle means REFRESH reads as false, so a stored Dropbox token can be
     * reused.
     */
    private void getExistingAccountAuthToken(final Account account, final String authTokenType, IAsusAccountCallback callback) {
        getExistingAccountAuthToken(account,authTokenType,new Bundle(),callback);
    }

    /**
     * Precondition: callback is non-null whenever an account of the type exists, because its
     * hashCode is read on that path. With no account, a login starts. For "com.google" the helper
     * activity opens even when accounts exist, so another account can be added. Other types just
     * fetch the first account's token.
     */
    public void login(String accountType, String authTokenType, IAsusAccountCallback callback) {
        if (DBG) Log.d("TokenUtils.java", "login accountType:" + accountType + ", authTokenType:" + authTokenType);
        if(!hasAccount(accountType)) {
            addNewAccount(accountType,authTokenType,callback);
        } else {
            Bundle options = new Bundle();
            options.putString("accountType", accountType);
            options.putString("authenticator_types", authTokenType);
            options.putInt("key_callback_id", callback.hashCode());

            if(accountType.equals("com.google")){
                if (DBG) Log.d("TokenUtils.java","login ASUS_GOOGLE_ACCOUNT_TYPE");
                options.putString("TOKEN_ACTION_COMMAND", "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(options);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
            } else{
                getAuthToken(accountType,authTokenType,callback);
            }
        }

    }

    /**
     * A null account name refreshes the first account of the type.
     */
    public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) {
        refreshAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * With no matching account this becomes an ordinary getAuthTokenByName, which starts a login.
     * For example, refreshing a name that is not on the device opens the login activity.
     */
    public void refreshAuthTokenByName(String accountName, final String accountType, final String authTokenType, final IAsusAccountCallback callback) {
        final Account account = getAvailableAccount(accountName,accountType,authTokenType);
        if(null == account){
            getAuthTokenByName(accountName,accountType,authTokenType,callback);
        } else {
            if(accountType.equals("com.teltario.account.asusservice")) {
                if(DBG) Log.d("TokenUtils.java","refreshAuthTokenByName account.name:"+account.name+"account.type:"+account.type);
                // Network re-authentication runs off the main thread. The stored JSON token under
                // "com.teltario.asusservice.aws" holds the encrypted password, which is decrypted and
                // replayed against both AAE and AWS. Only one of the two result bundles is then
                // passed on as the options for getAuthToken. Account types other than
                // "com.teltario.account.asusservice" with an existing account go through
                // invalidateAuthToken with the caller's callback.
                AsyncTask<Void, Void, Void> AsusLoginTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        AccountManager am = AccountManager.get(mContext);
                        // peekAuthToken returns only the cached token and never calls the
                        // authenticator. The JSON it parses is the token stored under the
                        // "com.teltario.asusservice.aws" type.
                        String jasonToken = am.peekAuthToken(account, "com.teltario.asusservice.aws");
                        AESEncryptor encryptor = new AESEncryptor(mContext);

                        HashMap tokens = AWSJsonToken.getToken(jasonToken);
                        // The PASSWORD entry is read from the parsed map and decrypted before
                        // being sent to both logins.
                        String password = encryptor.decryption(tokens.get(AWSJsonToken.PASSWORD).toString());
                        AAEAuthenticator authenticatorAAE = new AAEAuthenticator(mContext);
                        Bundle bundleAAE = authenticatorAAE.AAEAuthentication(account.name, password, 1);
                        AWSLogin awsLogin = new AWSLogin(mContext);
                        Bundle bundleAWS = awsLogin.authenticate(account.name,password);
                        Bundle bundle = bundleAAE;

                        // The AWS bundle is used only for the "com.teltario.asusservice.aws" token
                        // type; every other type gets the AAE bundle.
                        if (authTokenType.equals("com.teltario.asusservice.aws")) {
                            bundle = bundleAWS;
                        }
                        // REFRESH makes getExistingAccountAuthToken treat this as a refresh, and
                        // the flag also travels in the options given to the authenticator.
                        bundle.putBoolean("REFRESH", true);

                        if (DBG) Log.d("TokenUtils.java", "refreshAuthTokenByName begin to getExistingAccountAuthToken");

                        getExistingAccountAuthToken(account, authTokenType, bundle, callback);

                        return null;
                    }
                };
                // doInBackground runs on a worker thread, but the AccountManager callback inside
                // getExistingAccountAuthToken still runs on the main thread because its handler is
                // null.
                AsusLoginTask.execute();
            } else {
                invalidateAuthToken(account, authTokenType, callback);
            }
        }
    }

    /**
     * True when at least one account of the type exists on the device.
     */
    public boolean hasAccount(String accountType) {

        Account[] accounts = mAccountManager.getAccountsByType(accountType);

        if (DBG) Log.d("TokenUtils.java", "hasAccount accountType:"+accountType+", accounts.length:"+accounts.length);

        return accounts.length != 0;
    }

    /**
     * A missing "key_callback_id" reads as 0. Every non-null value is turned into a string with
     * toString, and null values are left out. For example, {authtoken:"abc",
     * key_callback_id:12345, REFRESH:true} becomes
     * {"authtoken":"abc","key_callback_id":"12345","REFRESH":"true"}. If no callback matches, the
     * result is dropped.
     */
    public synchronized void feedBack(Bundle bnd) {
        int callerId = bnd.getInt("key_callback_id");
        IAsusAccountCallback callback = getCallbackByHashCode(callerId);
        if (callback != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            for (String key : bnd.keySet()) {
                if (bnd.get(key) != null ) {
                    data.put(key, bnd.get(key).toString());
                }
            }

            try {
                callback.onTokenResult(data);

                // Unregistering after delivery means a second feedBack with the same id finds
                // nothing. After a RemoteException the callback stays registered.
                unRegisterCallback(callback);

            } catch (RemoteException e) {
                if(e != null){
                    Log.e("TokenUtils.java", e.toString());
                }
            }
        }
    }

    /**
     * beginBroadcast takes a snapshot of the registered callbacks and has to be paired with
     * finishBroadcast, which runs whether or not a match is found. The method is synchronized like
     * the other list users, so two broadcasts never overlap. The scan goes from the last item
     * down, and the first item whose hashCode matches wins.
     */
    private synchronized IAsusAccountCallback getCallbackByHashCode(int callerId) {

        IAsusAccountCallback callback = null;
        if(mRemoteCallbackList != null) {
            int i = mRemoteCallbackList.beginBroadcast()-1;
            if(Build.VERSION.SDK_INT >= 17) {
                i = mRemoteCallbackList.getRegisteredCallbackCount()-1;
            }
            for (; i >= 0; i--) {
                IAsusAccountCallback item = mRemoteCallbackList.getBroadcastItem(i);
                if (item.hashCode() == callerId) {
                    callback = item;
                    break;
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }

        return callback;
    }

    /**
     * A null name selects the first account of the type. A name that matches no account gives null
     * even when other accounts exist; for example, accounts [a, b] with name "c" give null and
     * lead to a new login.
     */
    private Account getAvailableAccount(String accountName, String accountType, String authTokenType) {
        Account account = null;
        Account[] availableAccounts = mAccountManager.getAccountsByType(accountType);
        if(availableAccounts.length > 0) {
            if(accountName != null) {
                for (int i = 0; i < availableAccounts.length; i++) {
                    Account temp = availableAccounts[i];
                    if(temp.name.equals(accountName)){
                        account = temp;
                        break;
                    }
                }
            } else {
                account = availableAccounts[0];
            }
        }

        return account;
    }

    public synchronized void cancelPreviousToken(){
        /***
         * Feed back a cancel result for every pending helperActivity first,
         * then close all helperActivity's.
         */
        for(HelperActivityCallbackItem item : mHelperActivityCallbackItems){
            // The cancel result reuses the item's own command, token type and callback id, so each
            // waiting caller receives exactly the request it made.
            Bundle result  = new Bundle();
            result.putString("TOKEN_ACTION_COMMAND", item.command);
            result.putString("authenticator_types",item.authTokenType);
            result.putInt("key_callback_id", item.callbackId);
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(result);
            boolean isDestroyed;
            if (Build.VERSION.SDK_INT >= 17) {
                isDestroyed = item.activity.isDestroyed();
            } else {
                isDestroyed = item.activity.isFinishing();
            }
            if(item.activity != null && !isDestroyed) {
                item.activity.finish();
            }
        }
        // Clearing after the loop, instead of calling releaseHelperActivity inside it, keeps the
        // list unchanged while it is being iterated.
        mHelperActivityCallbackItems.clear();
    }

    /**
     * Because an activity is passed, AccountManager can show its own picker or add-account
     * screens. A successful result is flagged "key_fresh_token" before it is fed back. On
     * AuthenticatorException, the activity mapped for the type in sAccountTypeAuthenticator is
     * started for result with requestId set to callbackId. That path returns without feedback or
     * release, and the item stays pending until the activity result arrives.
     */
    public void addNewAccountByFakeActivity(final HelperActivityCallbackItem item){
        mAccountManager.getAuthTokenByFeatures(item.accountType, item.authTokenType, null , item.activity, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(final AccountManagerFuture<Bundle> future) {
                        Bundle result  = new Bundle();
                        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        result.putString("accountType", item.accountType);
                        result.putString("authenticator_types", item.authTokenType);
                        result.putInt("key_callback_id", item.callbackId);
                        try {
                            Bundle bnd = future.getResult();
                            bnd.putBoolean("key_fresh_token", true);
                            result.putAll(bnd);
                        } catch (AuthenticatorException e) {
                            String pkgName = item.activity.getPackageName();
                            String className = AsusAccountHelper.sAccountTypeAuthenticator.get(item.accountType);

                            Intent mIntent = new Intent().setClassName(pkgName, className);
                            mIntent.putExtra("authTokenLabelKey", item.authTokenType);
                            item.requestId = item.callbackId;
                            item.activity.startActivityForResult(mIntent, item.requestId);
                            return ;
                        } catch (Exception e) {
                            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            e.printStackTrace();
                            if(e!=null){
                                Log.e("TokenUtils.java", e.toString());
                            }
                        }

                        feedBack(result);

                        releaseHelperActivity(item);
                    }
                }, null);
    }

    /**
     * A token in the result is delivered at once. If only an account name comes back, the request
     * is handed to getAuthTokenByName with the same registered callback, which then receives the
     * result from that path; if the callback is no longer registered, nothing is delivered. Any
     * other outcome is a cancel. The helper activity is released on every path.
     */
    public void addMutilAccountByFakeActivity(final HelperActivityCallbackItem item){
        mAccountManager.addAccount(item.accountType, item.authTokenType , null , null, item.activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(final AccountManagerFuture<Bundle> future) {
                        Bundle result  = new Bundle();
                        boolean sign = false;
                        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        result.putString("accountType",item.accountType);
                        result.putString("authenticator_types", item.authTokenType);
                        result.putInt("key_callback_id", item.callbackId);
                        try {
                            Bundle bnd = future.getResult();

                            if(bnd.getString(AccountManager.KEY_AUTHTOKEN) != null &&
                                    bnd.getString(AccountManager.KEY_AUTHTOKEN).length()> 0){
                                result.putAll(bnd);
                                sign = true;

                            } else {
                                String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);

                                if (accountName != null && accountName.length() >0){
                                    IAsusAccountCallback callback = getCallbackByHashCode(item.callbackId);
                                    getAuthTokenByName(accountName, item.accountType, item.authTokenType, callback);
                                } else {
                                    sign = true;
                                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                                }
                            }
                        } catch (Exception e) {
                            sign = true;
                            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            if(e!=null){
                                Log.e("TokenUtils.java", e.toString());
                            }
                        }

                        if (sign) {
                            feedBack(result);
                        }

                        releaseHelperActivity(item);
                    }
                }, null);
    }

    /**
     * With no matching account, the cancel is reported at once. Otherwise the token is requested
     * with notifyAuthFailure false. A KEY_INTENT result copies nothing, so the caller gets the
     * routing keys with neither a token nor a cancel flag. needPermission is never set to true
     * here, so every path feeds back and releases the helper.
     */
    public void getAuthTokenByFakeActivity(final HelperActivityCallbackItem item) {
        Account account = getAvailableAccount(item.accountName, item.accountType, item.authTokenType);
        Bundle options = new Bundle();
        if(null == account){
            Bundle result  = new Bundle();
            result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
            result.putString("accountType",item.accountType);
            result.putString("authenticator_types", item.authTokenType);
            result.putInt("key_callback_id", item.callbackId);
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(result);
            releaseHelperActivity(item);
        } else {
            AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    Bundle result  = new Bundle();
                    result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                    result.putString("accountType",item.accountType);
                    result.putString("authenticator_types", item.authTokenType);
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, item.accountName);
                    result.putInt("key_callback_id", item.callbackId);
                    Boolean needPermission = false;
                    try {
                        Bundle bnd = future.getResult();
                        Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                        if(intent == null) {
                            result.putAll(bnd);
                        }
                    } catch (Exception e) {
                        result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                        if(e!=null){
                            Log.e("TokenUtils.java", e.toString());
                        }
                    }

                    if(!needPermission){
                        feedBack(result);
                        releaseHelperActivity(item);
                    }
                }
            };
            mAccountManager.getAuthToken(account, item.authTokenType, options, false, callback, null);
        }
    }

    /**
     * true lets the system choose the orientation; false locks the activity to portrait.
     */
    public static void setRotatable(Activity activity, boolean ratatable){
        if(ratatable){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The positive button opens Wi-Fi settings, and the negative button cancels and finishes the
     * activity. Back on the first key press, with no repeat, finishes the activity; returning
     * false still lets the dialog handle the key. The dialog is shown only while the activity is
     * not finishing, since showing it on a finishing activity would fail.
     */
    public static void alertWiFiDialog(final Activity activity,String title){
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.no_network_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int which) {
                if(activity!=null && !activity.isFinishing()){
                    dialoginterface.dismiss();
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        }).setNegativeButton(activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(activity instanceof ASUSAccountLoginActivity) {
                            String invoker = ((ASUSAccountLoginActivity) activity).getInvoker();
                            // Only when the login screen was opened with invoker
                            // "product_register_skip" does cancelling report result code 11 with
                            // the "com.teltario.accounts.addasus" action. Every other case just
                            // finishes.
                            if (invoker != null && invoker.length() > 0 && invoker.equals("product_register_skip")) {
                                Intent intent = new Intent("com.teltario.accounts.addasus");
                                activity.setResult(11, intent);
                                activity.finish();
                            } else {
                                activity.finish();
                            }
                        } else {
                            activity.finish();
                        }
                    }
                }).create();

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                return false;
            }
        });

        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Confirm dismisses the dialog only while the activity is alive. After that, only the two
     * listed activity types react: one is finished and the other gets setResult(null, null). Any
     * other activity stays open with the dialog closed.
     */
    public static void alertNetworkInvalidDialog(final Activity activity,String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(title);
        builder.setMessage(R.string.network_invalid_info);
        builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int which) {
                if (activity != null && !activity.isFinishing()) {
                    dialoginterface.dismiss();

                    if (activity instanceof BaiduAuthenticatorActivity) {
                        activity.finish();
                    }
                    if (activity instanceof SDAuthenticatorActivity) {
                        ((SDAuthenticatorActivity) activity).setResult(null, null);
                    }
                }
            }
        }).create();

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    activity.finish();
                }
                return false;
            }
        });

        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Check the default language:
     *  @return true if now is Japanese language.
     */
    public static boolean isJapanese() {
        // Only the language codes are compared, so any Japanese locale counts whatever its region;
        // for example, ja_JP gives true.
        return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
    }

    /**
     * Check the SetupWizard version:
     * 1 or 2 when the SetupWizard version name starts with that digit,
     * 2 when SetupWizard is not installed, otherwise 3.
     * @param context
     * @return result
     */
    public static int getSetupwizardVersion(Context context) {
        // Only the first character of the version name decides. For example, "2.1" gives 2, "10.0"
        // gives 1 and "3.0" keeps the default 3. A missing package gives 2.
        int ret = 3;
        try{
            PackageInfo pkInfo = context.getPackageManager().getPackageInfo("com.teltario.setupwizard", 0);
            Log.d("TokenUtils.java", "setupwizard version name= " + pkInfo.versionName);
            if(pkInfo.versionName.startsWith("2")) {
                ret = 2;
            }

            if(pkInfo.versionName.startsWith("1")) {
                ret = 1;
            }
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            ret = 2;
        }
        return ret;
    };

    /**
     * One pending helper-activity request. callbackId matches the "key_callback_id" of the waiting
     * caller, and requestId is set only when an authenticator activity is started for result. The
     * constructor leaves accountName null, which makes getAvailableAccount pick the first account
     * unless the field is set later. equals is not overridden, so lookups in releaseHelperActivity
     * compare identity.
     */
    public static class  HelperActivityCallbackItem{
        public Activity activity;
        int callbackId;
        public String command;
        public String accountType;
        public String authTokenType;
        public String accountName;
        Boolean isRefresh;
        int requestId;
        public HelperActivityCallbackItem(Activity _activity, String _accountType, String _authTokenType, int _callbackId, String _command){
            activity = _activity;
            accountType = _accountType;
            authTokenType = _authTokenType;
            callbackId = _callbackId;
            command = _command;
        }
    }

}
