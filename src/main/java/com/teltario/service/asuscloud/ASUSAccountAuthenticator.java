/*
 * Plugs into the platform AccountManager as the authenticator for the
 * com.teltario.account.asusservice account type. Adding an account, confirming credentials and
 * updating credentials do no work here: each returns an intent for the
 * com.teltario.accounts.addasus action, so a UI collects the input and reports back through the
 * supplied response. getAuthToken serves the token cached by AccountManager, replaces it on a
 * refresh request, and opens ASUSAccountLoginActivity when none is cached. No features are
 * supported.
 */
package com.teltario.service.asuscloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.service.asuscloud.client.AESEncryptor;

public class ASUSAccountAuthenticator extends AbstractAccountAuthenticator{
    private Context mContext;
    private String TAG = "Authenticator";
    private AESEncryptor mEncryptor;

    public ASUSAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
        mEncryptor = new AESEncryptor(mContext);
    }


    /**
     * The AOLink extra is forwarded only when it is true, and the account list only when it is
     * present. The token type and response go with the intent so the launched screen can finish
     * the request, and returning KEY_INTENT makes AccountManager start that screen.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Intent intent = new Intent("com.teltario.accounts.addasus");
        if(options != null) {
            boolean isAOLink = options.getBoolean("AOLink");
            if(isAOLink){
                intent.putExtra("AOLink", isAOLink);
            }
            String[] accounts = options.getStringArray("com.teltario.account.list");
            if(accounts != null){
                intent.putExtra("com.teltario.account.list", accounts);
            }
        }
        intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }


    /**
     * Passes the account name so the screen can fill it in; no token type is passed here.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        Intent intent = new Intent("com.teltario.accounts.addasus");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
                                           Account account) throws NetworkErrorException {
        return super.getAccountRemovalAllowed(response, account);
    }


    /**
     * peekAuthToken reads only the local cache and never contacts the server, and an empty string
     * counts as missing. The fresh-token flag tells callers whether the token came from the
     * options or from the cache.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(mContext);
        String authtoken = am.peekAuthToken(account, authTokenType);
        Bundle bundle = null;
        if(authtoken!=null && authtoken.length()>0){
            bundle = new Bundle();
            Boolean freshToken = false;
            // A refresh request supplies the new token in the options under the token type
            if(options != null && options.getBoolean("REFRESH") && account.type.equals("com.teltario.account.asusservice")){
                authtoken = options.getString(authTokenType, null);
                am.setAuthToken(account, authTokenType, authtoken);
                freshToken = true;
            }
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
            bundle.putBoolean("key_fresh_token", freshToken);
        } else{
            // With no cached token, the login activity receives the response, the account name and
            // the token type so it can return the result to AccountManager itself.
            Intent intent = new Intent(mContext, ASUSAccountLoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
            Bundle newbundle = new Bundle();
            newbundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return newbundle;
        }
        return bundle;
    }
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For example, "chat" gives "Access chat"; a null type gives null.
        return authTokenType != null ? ("Access " + authTokenType) : null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports false for every feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // Uses the same add-account action as addAccount, with the account name and token type
        // filled in.
        Intent intent = new Intent("com.teltario.accounts.addasus");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }


}
