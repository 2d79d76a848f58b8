/*
 * Reads and removes Android accounts of a given type through AccountManager, along with the access
 * token, token secret, user name and user ID stored as user data on that account. Every lookup by
 * type goes through getAccount, which picks the first account of that type. As a result, the data
 * readers, the validity check and removal all act on the same account when several share a type.
 * getAccountByName is the one lookup that matches an exact account name instead.
 */
package com.teltario.socialnetwork.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.text.TextUtils;

public class AccountUtils {
    private static final String TAG = AccountUtils.class.getSimpleName();

    /**
     * True only when an account exists and both its token (index 0) and secret (index 1) are
     * non-empty; name and ID are not checked.
     */
    public static boolean isAccountDataVaild(Context context, String accType) {
        String[] accountData = getAccountData(context, accType);
        return accountData != null && accountData[0] != null  && !accountData[0].isEmpty()
                && accountData[1] !=null && !accountData[1].isEmpty();
    }

    /**
     * Always returns a two-element array of token and secret; with no account both elements stay
     * null, whereas getAccountData returns a null array in that case.
     */
    public static String[] getTokenAndSecret(Context context, String accType) {
        String[] mAuthData = new String[2];
        Account account = getAccount(context, accType);
        if(account != null) {
            AccountManager am = AccountManager.get(context);
            mAuthData[0] = am.getUserData(account, "com.teltario.socialnetwork.data.ACCESS_TOKEN");
            mAuthData[1] = am.getUserData(account, "com.teltario.socialnetwork.data.TOKEN_SECRET");
        }
        return mAuthData;
    }

    /**
     * getToken, getName and getUserID each return null when no account of the type exists, and
     * otherwise whatever user data is stored under that key, which may itself be null.
     */
    public static String getToken(Context context, String accType) {
        Account account = getAccount(context, accType);
        return account == null ? null : AccountManager.get(context).getUserData(account, "com.teltario.socialnetwork.data.ACCESS_TOKEN");
    }

    public static String getName(Context context, String accType) {
        Account account = getAccount(context, accType);
        return account == null ? null : AccountManager.get(context).getUserData(account, "com.teltario.socialnetwork.data.USER_NAME");
    }

    public static String getUserID(Context context, String accType) {
        Account account = getAccount(context, accType);
        return account == null ? null : AccountManager.get(context).getUserData(account, "com.teltario.socialnetwork.data.USER_ID");
    }

    /**
     * Returns [token, secret, user name, user ID] in that order, or null when no account of the
     * type exists; isAccountDataVaild relies on indexes 0 and 1.
     */
    public static String[] getAccountData(Context context, String accType) {
        String[] mAuthData = new String[4];
        Account account = getAccount(context, accType);
        if(account == null) {
            mAuthData = null;
        } else {
            AccountManager am = AccountManager.get(context);
            mAuthData[0] = am.getUserData(account, "com.teltario.socialnetwork.data.ACCESS_TOKEN");
            mAuthData[1] = am.getUserData(account, "com.teltario.socialnetwork.data.TOKEN_SECRET");
            mAuthData[2] = am.getUserData(account, "com.teltario.socialnetwork.data.USER_NAME");
            mAuthData[3] = am.getUserData(account, "com.teltario.socialnetwork.data.USER_ID");
        }
        return mAuthData;
    }

    /**
     * A null or empty type returns null without querying AccountManager; otherwise the first
     * account listed for the type is used and any others of that type are ignored.
     */
    public static Account getAccount(Context context, String accType) {
        Account mAccount = null;
        if(!TextUtils.isEmpty(accType)) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accountList = accountManager.getAccountsByType(accType);
            if (accountList != null && accountList.length > 0) {
                LogUtils.d(TAG, "Account[%s] is exist.", accType);
                mAccount = accountList[0];
            } else {
                LogUtils.d(TAG, "Can't find account : ", accType);
            }

        }
        return mAccount;
    }

    /**
     * Matches the account name exactly and case-sensitively; a null type or name, or no match,
     * gives null.
     */
    public static Account getAccountByName(Context context, String accType, String name){
        if(accType == null || name == null)
            return null;

        AccountManager accountManager = AccountManager.get(context);
        Account[] accountList = accountManager.getAccountsByType(accType);
        if (accountList != null) {
            for(Account acc : accountList){
                if(acc.name.equals(name)) return acc;
            }
        }
        return null;
    }

    /**
     * Removes the account getAccount picks and returns the framework future without waiting on it;
     * null means there was no account to remove, so callers must check for null before reading the
     * result.
     */
    public static AccountManagerFuture<Boolean> removeAccount(Context context, String accountType) {
        AccountManagerFuture<Boolean> result = null;
        Account account = getAccount(context, accountType);
        if(account != null) {
            LogUtils.d(TAG, "Logout account.");
            AccountManager am = AccountManager.get(context);
            result = am.removeAccount(account, null, null);
        } else {
            LogUtils.d(TAG, "Logout fail account already is null!");
        }
        return result;
    }
}
