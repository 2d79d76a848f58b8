/*
 * Keeps a process-wide registry of Google accounts that maps each account name to an AuthorizeInfo
 * and each user ID back to its name, and mirrors the name list and each name-to-ID pair into a
 * private SharedPreferences file. The first get() call builds the single instance and reloads
 * every stored account through restoreSet(). addNewAccount and removeByName then change the
 * in-memory collections and the preferences together. Lookups accept either a numeric user ID or
 * an account name: getPlusClient returns that account's connected client, and getAuthToken asks
 * AccountManager for an OAuth2 token for the matching Google account.
 */
package com.teltario.socialnetwork.googleplus.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.StringUtils;
import com.google.android.gms.plus.PlusClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AccountSet {
	private static final String TAG = AccountSet.class.getSimpleName();
	
	/**
	 * The following is used for singleton account set object
	 */
	private static volatile AccountSet mAccountSet = null;
	private Context mContext; /**< application context */

	/**
	 * The following is used for all account set information.
	 */
	private HashMap<String, AuthorizeInfo> mAuthInfos = null;
	private HashMap<String, String> mIDToName = null;
	private Set<String> mAccountNames = null;
	
	/**
	 * Private constructor
	 */
	private AccountSet(Context context){
		mContext = context;
		
		restoreSet();
		mAccountSet = this;
	}
	
	/**
	 * Double-checked locking on the class monitor, together with the volatile field, builds at
	 * most one instance; the context from the first call is the one kept, and later context
	 * arguments are ignored.
	 */
	public static AccountSet get(Context context){
		if(null == mAccountSet){
			synchronized(AccountSet.class){
				if(null == mAccountSet){
					mAccountSet = new AccountSet(context);
				}
			}
		}
		return mAccountSet;
	}
	

	/**
	 * Rebuilds all three collections from preferences. Each stored name must have a non-empty
	 * stored ID, or restoring throws IllegalArgumentException. Restored entries get a new,
	 * unconnected PlusClient built from the account name.
	 */
	private void restoreSet(){
		mAuthInfos = new HashMap<String, AuthorizeInfo>();
		mIDToName = new HashMap<String, String>();
		String id = "";
		
		SharedPreferences spf = mContext.getSharedPreferences(
				"com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE);
		// Copied into a new HashSet because the set returned by getStringSet must not be modified,
		// and this set is later changed by add and remove.
		mAccountNames = new HashSet<String>(
				spf.getStringSet("com.google@account_name_list", new HashSet<String>()));
		
		LogUtils.d(TAG, "Restore account client.");
		for(String name : mAccountNames){
			id = spf.getString("com.google@name_to_id"+"["+name+"]", "");
			if(TextUtils.isEmpty(id)){
				throw new IllegalArgumentException("Restore id is incorrect!");
			}
			LogUtils.d(TAG, "restore account name:%s, id:%s", name, StringUtils.getMasked(id, 5));
			mAuthInfos.put(name,
					new AuthorizeInfo.Builder(mContext).build(name, id));
			mIDToName.put(id, name);
		}
	}
	
	/**
	 * Registers a newly authorized account with its connected client; adding a name that already
	 * exists replaces its AuthorizeInfo and its stored ID.
	 */
	public void addNewAccount(String name, 
			String userId, PlusClient plusClient){
		if(LogUtils.DEBUG)
			LogUtils.d(TAG, "Add new account=%s, userId=%s", name, userId);
		else
			LogUtils.d(TAG, "Add new account");
		
		mAccountNames.add(name);
		mIDToName.put(userId, name);
		mAuthInfos.put(name, 
				new AuthorizeInfo.Builder(mContext).build(name, userId, plusClient));
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				"com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE).edit();

		storeNamesPref(editor);
		editor.putString("com.google@name_to_id"+"["+name+"]", userId);
		editor.commit();
	}
	
	private void storeNamesPref(SharedPreferences.Editor editor){
		if(editor == null){
			editor = mContext.getSharedPreferences(
					"com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE).edit();
		}
		LogUtils.d(TAG, "storeSet mAccountNames size=%d", mAccountNames.size());
		editor.putStringSet("com.google@account_name_list", mAccountNames);
		editor.commit();
	}
	
	
	/**
	 * Clears the AuthorizeInfo's user ID before dropping it, so any caller still holding that
	 * object sees it as unauthorized.
	 */
	public void removeByName(String name){
		if(LogUtils.DEBUG)
			LogUtils.d(TAG, "remove name=%s", name);
		else
			LogUtils.d(TAG, "remove name");
		mAccountNames.remove(name);
		AuthorizeInfo auth = mAuthInfos.get(name);
		if(auth != null){
			String id = auth.getUserId();
			LogUtils.d(TAG, "id=%s", id);
			mIDToName.remove(id);
			auth.clear();
		}
		mAuthInfos.remove(name);
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				"com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE).edit();
		editor.remove("com.google@name_to_id"+"["+name+"]");
		editor.commit();
		
		// Reuses the editor that was already committed to rewrite the name list without the
		// removed name.
		storeNamesPref(editor);
	}
	
	/**
	 * True only when the ID maps to a known name whose AuthorizeInfo still has a non-empty user
	 * ID; an unknown ID yields a null name, and the map lookup then finds nothing.
	 */
	public boolean isAccountAuthorizeByID(String id){
		AuthorizeInfo info = mAuthInfos.get(mIDToName.get(id));
		boolean isAuth = false;
		if(info != null){
			isAuth = (!TextUtils.isEmpty(info.getUserId()) ?
					true : false);
		}
		return isAuth;
	}

	public boolean isAccountAuthorizeByName(String name){
		boolean isAuth = false;
		AuthorizeInfo info = mAuthInfos.get(name);
		if(info != null){
			isAuth = (!TextUtils.isEmpty(info.getUserId()) ? true : false);
		}
		return isAuth;
	}
	public String getNameByID(String id){
		return mIDToName.get(id);
	}
	
	/**
	 * Returns null for an unknown ID or name. Otherwise it returns whatever
	 * AuthorizeInfo.getPlusClient gives, which may block until the client connects and may itself
	 * be null.
	 */
	public PlusClient getPlusClient(String unknowID){
		if(LogUtils.DEBUG)
			LogUtils.d(TAG, "getPlusClient unknowID:"+unknowID );
		else
			LogUtils.d(TAG, "getPlusClient unknowID" );
		PlusClient plusClient = null;
		String name;
		// A string that Utility.isNum accepts is treated as a user ID and mapped to a name;
		// anything else is taken as the account name.
		if(Utility.isNum(unknowID)){
			name = getNameByID(unknowID);
		}else{
			name = unknowID;
		}
		AuthorizeInfo authorizeInfo = mAuthInfos.get(name);
		if(authorizeInfo == null){
			return plusClient;
		}
		if(LogUtils.DEBUG)
			LogUtils.d(TAG, "return PlusClient name = "+authorizeInfo.getPlusClient().getAccountName());
		else
			LogUtils.d(TAG, "return PlusClient");
		plusClient = authorizeInfo.getPlusClient();
		return plusClient;
	}
	
	/**
	 * Returns null when no name is found or no matching "com.google" device account exists.
	 * Returns "" when the token request throws. Otherwise it returns the token taken from the
	 * result bundle.
	 */
	public String getAuthToken(String unknowID){
		String token = null;
		
		if(LogUtils.DEBUG)
			LogUtils.d(TAG, "getAuthToken unknowID:"+unknowID);
		else
			LogUtils.d(TAG, "getAuthToken unknowID");
		
		String name;
		if(Utility.isNum(unknowID)){
			name = getNameByID(unknowID);
		}else{
			name = unknowID;
		}
		
		if(TextUtils.isEmpty(name)){
			LogUtils.d(TAG, "Can't map id to name.");
			return token;
		}
		
		Account account = AccountUtils.getAccountByName( mContext, "com.google",name );
		if(account != null){
			token = "";
			try {
				AccountManagerFuture<Bundle> acc = AccountManager.get(mContext).getAuthToken(
						account, "oauth2:http://picasaweb.google.com/data/", null, null, null, null);
				// getResult() blocks the calling thread until AccountManager answers.
				Bundle b = acc.getResult();
				token = b.getString(AccountManager.KEY_AUTHTOKEN); 
				LogUtils.d(TAG, "Token "+ (TextUtils.isEmpty(token)?"is null or empty.":"is get."));
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return token;
	}
}
