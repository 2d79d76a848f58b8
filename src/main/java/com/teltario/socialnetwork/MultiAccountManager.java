/*
 * Records, for each social network source, whether it allows several accounts and which Android
 * account type backs it, then uses that to list device account names and to check an account name
 * chosen for a source. Lookups turn the integer source into a name via
 * SocialNetworkSource.getSourceString and read the static table. Sources that fail
 * checkInputMaskIsSingle or are missing from the table fall back to single-account behaviour. Only
 * a source whose type is not "ACCOUNT_SINGLE" leads to an AccountManager query.
 */
package com.teltario.socialnetwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiAccountManager {
    
    /**
     * One table row: the source's integer value, whether it allows several accounts, and the
     * Android account type to query, or "ACCOUNT_SINGLE" when there is none.
     */
    public static class MULTI_DETAIL {
        public int mSource;
        public boolean mIsMultiple;
        public String mAccountType;
        public MULTI_DETAIL(int source, boolean isMultiple, String accountType){
            mSource = source;
            mIsMultiple = isMultiple;
            mAccountType = accountType;
        }
    }
    
    /**
     * Keyed by the source name string, and each value is a distinct power of two. Only Picasa is
     * marked multiple, with account type "com.google".
     */
    public static final HashMap<String, MULTI_DETAIL> SOURCE_MULTI_ACCOUNT_MAP = new HashMap<String, MULTI_DETAIL>();
    static {
        SOURCE_MULTI_ACCOUNT_MAP.put("Facebook", new MULTI_DETAIL(1, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Flickr", new MULTI_DETAIL(2, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Plurk", new MULTI_DETAIL(4, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("RenRen", new MULTI_DETAIL(8, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Twitter", new MULTI_DETAIL(16, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("SinaWeibo", new MULTI_DETAIL(32, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("TencentWeibo", new MULTI_DETAIL(64, false, "ACCOUNT_SINGLE"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Picasa", new MULTI_DETAIL(128, true, "com.google"));
        SOURCE_MULTI_ACCOUNT_MAP.put("Linkedin", new MULTI_DETAIL(256, false, "ACCOUNT_SINGLE"));
    }
    
    /**
     * Because && binds tighter than ?:, the whole conjunction is the condition. For example, 128
     * gives true, 256 gives false, and an unmapped or non-single value gives false.
     */
    public static boolean isSourceSupportMultiAccount(int source){
        return SocialNetworkSource.checkInputMaskIsSingle(source) && SOURCE_MULTI_ACCOUNT_MAP != null 
                && SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)) != null
                ? SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)).mIsMultiple : false;
    }
    
    /**
     * For example, 128 yields "com.google", while 16 or any unmapped or non-single source yields
     * "ACCOUNT_SINGLE".
     */
    public static String getAccountType(int source){
        return SocialNetworkSource.checkInputMaskIsSingle(source) && SOURCE_MULTI_ACCOUNT_MAP != null 
                ? SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)) != null
                    ? SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource.getSourceString(source)).mAccountType : "ACCOUNT_SINGLE"
                : "ACCOUNT_SINGLE";
    }
    
    /**
     * Never returns null. The list stays empty unless the source has a real account type, a
     * context is given and the device returns accounts, so with this table only 128 can fill it.
     */
    public static ArrayList<String> getMultiAccountName(Context context, int source){
        ArrayList<String> accountNameList = new ArrayList<String>();

        if(SocialNetworkSource.checkInputMaskIsSingle(source)){
            if(!getAccountType(source).equals("ACCOUNT_SINGLE")){
                if(context != null){
                    Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(source));
                    if(accounts != null){
                        for(Account account : accounts){
                            accountNameList.add(account.name);
                        }
                    }
                }
            }
        }
        
        return accountNameList;
    }
    
    public static boolean checkAccountNameAvaiable(Context context, int source, String account){
        // Only the Picasa source (128) needs its account name validated
        if(source == 128){
           if(TextUtils.isEmpty(account))
               return false;
           else{
               String[] info = account.split("@");
               if(info.length == 2){
                   return getMultiAccountName(context, source).contains(account);
               }else{
                   if(account.equals("ACCOUNT_LOGIN_NEW_ONE"))
                       return true;
                   else
                       return false;
               }
                   
           }
        }else
            return true;
    }
}
