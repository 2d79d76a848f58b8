/*
 * Handles account-manager callbacks for several social-network account types served by one
 * authenticator. To add an account, it first checks a fixed list of runtime permissions; if any is
 * missing, it launches a permission screen and returns an empty bundle. Otherwise it refuses a
 * second account of the same type with a toast, or it returns an intent leading to a connectivity
 * screen when offline or to the type's login activity. Removing an account sends a type-specific
 * logout command to the manager service and then defers to the default removal answer. The
 * remaining callbacks return null, some after logging.
 */
package com.teltario.server.snm.accountsync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.teltario.server.snm.R;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.server.snm.ui.TurnOnWifi;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.AppUtils;

import java.util.ArrayList;

public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = Authenticator.class.getSimpleName();

    /**
     * Static and overwritten by each construction; the static mHandler reads it to show toasts, so
     * the most recently constructed instance's context is used.
     */
    private static Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        LogUtils.d(TAG, "addAccount");
        Bundle bundle = new Bundle();
        ArrayList<String> need_permissions = new ArrayList<String>();
        // Collects every permission in Constants.AZS_PERMISSIONS that is not yet granted; any
        // single missing one sends the user to the permission screen instead of adding the
        // account.
        for (String permission : Constants.AZS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.d(TAG, "Need permission:" + permission);
                need_permissions.add(permission);
            }
        }

        if (!need_permissions.isEmpty()) {
            Intent i = new Intent(mContext,PermissionActivity.class);
            // NEW_TASK lets the activity start from a context that is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra carries the list of missing permissions; the returned bundle stays empty
            // on this path.
            i.putExtra("azs_request_permissions_key", need_permissions);
            mContext.startActivity(i);
        } else {
            Account account = AccountUtils.getAccount(mContext, accountType);
            if (null != account) {
                // Only one account per type is supported.
                String typeLable = AppUtils.getAccountLabel(mContext,account.type);
                // The toast is not shown here but built in mHandler, on the thread whose looper
                // the handler was created with; the returned bundle stays empty.
                Message msg = Message.obtain(mHandler, 0, String.format(mContext.getString(R.string.only_one_account_support),typeLable));
                mHandler.sendMessage(msg);
            } else {
                Intent intent = new Intent();
                // Carries the response so the launched activity can report its result back to
                // AccountManager.
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                // When offline, the intent opens TurnOnWifi instead of a login screen.
                if (!AppUtils.checkNetworkState(mContext)) {
                    intent.setClassName(mContext, TurnOnWifi.class.getName());
                    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                } else {
                    // The login screens belong to the networks' own code, named here by class name.
                    String loginActivity = null;
                    // The same six account types are matched in getAccountRemovalAllowed; only
                    // this type also sets the NEW_TASK and CLEAR_TASK flags on the intent.
                    if (accountType.equals("com.teltario.zenui.account.plurk")) {
                        loginActivity = "com.teltario.socialnetwork.plurk.ui.PlurkSSOActivity";
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else if (accountType.equals("com.teltario.zenui.account.twitter")) {
                        loginActivity = "com.teltario.socialnetwork.twitter.ui.TwitterLoginActivity";
                    } else if (accountType.equals("com.teltario.zenui.account.sinaweibo")) {
                        loginActivity = "com.teltario.socialnetwork.weibo.ui.WeiboLoginActivity";
                    } else if (accountType.equals("com.teltario.zenui.account.linkedin")) {
                        loginActivity = "com.teltario.socialnetwork.linkedin.ui.LinkedinLoginActivity";
                    } else if (accountType.equals("com.teltario.zenui.account.tencentweibo")) {
                        loginActivity = "com.teltario.socialnetwork.tencentweibo.ui.TencentWeiboLoginActivity";
                    } else if (accountType.equals("com.teltario.zenui.account.flickr")) {
                        loginActivity = "com.teltario.socialnetwork.flickr.ui.FlickrLoginActivity";
                    }
                    // setClassName resolves the class within the package of mContext.
                    intent.setClassName(mContext, loginActivity);
                    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                }
            }
        }
        // The bundle holds KEY_INTENT only on the offline and login paths.
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) throws NetworkErrorException {
        LogUtils.d(TAG, "confirmCredentials");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        LogUtils.d(TAG, "editProperties");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        LogUtils.d(TAG, "getAuthToken");
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        LogUtils.d(TAG, "getAuthTokenLabel");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(
            AccountAuthenticatorResponse response, Account account)
            throws NetworkErrorException {

        LogUtils.d(TAG, "getAccountRemovalAllowed");

        // Repeats the permission check from addAccount. When any permission is missing, the
        // permission screen is launched and no logout command is sent, but the default removal
        // answer is still returned.
        ArrayList<String> need_permissions = new ArrayList<String>();
        for (String permission : Constants.AZS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.d(TAG, "Need permission:" + permission);
                need_permissions.add(permission);
            }
        }

        if (!need_permissions.isEmpty()) {
            Intent i = new Intent(mContext, PermissionActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("azs_request_permissions_key", need_permissions);
            mContext.startActivity(i);
            return super.getAccountRemovalAllowed(response, account);
        }

        // Each known type maps to its own logout operation; an unknown type sends nothing.
        String accountType = account.type;
        if (accountType.equals("com.teltario.zenui.account.plurk")) {
            startServiceCommand(AccountOperation.PLURK_LOGOUT);
        } else if (accountType.equals("com.teltario.zenui.account.twitter")) {
            startServiceCommand(AccountOperation.TWITTER_LOGOUT);
        } else if (accountType.equals("com.teltario.zenui.account.sinaweibo")) {
            startServiceCommand(AccountOperation.SINAWEIBO_LOGOUT);
        } else if (accountType.equals("com.teltario.zenui.account.linkedin")) {
            startServiceCommand(AccountOperation.LINKEDIN_LOGOUT);
        } else if (accountType.equals("com.teltario.zenui.account.tencentweibo")) {
            startServiceCommand(AccountOperation.TENCENTWEIBO_LOGOUT);
        } else if (accountType.equals("com.teltario.zenui.account.flickr")) {
            startServiceCommand(AccountOperation.FLICKR_LOGOUT);
        }
        // The base implementation allows removal, so removal goes ahead once the logout command
        // has been sent.
        return super.getAccountRemovalAllowed(response, account);
    }

    private void startServiceCommand(AccountOperation op) {
        // The extra is a parcelable ArrayList, so the one operation is wrapped in a one-element
        // list.
        ArrayList<AccountOperation> operations = new ArrayList<AccountOperation>();
        operations.add(op);
        Intent intent = new Intent();
        // The intent explicitly targets the manager service class inside this application's own
        // package, and its action names an account operation.
        intent.setClassName(mContext.getPackageName(), SocialNetworkManagerService.class.getName());
        intent.putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", operations);
        intent.setAction("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION");
        mContext.startService(intent);
    }

    /**
     * Created with the no-argument constructor at class load, so it is bound to the looper of the
     * thread that first loads this class.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 shows msg.obj, a String, as a long toast; other codes are ignored.
                case 0:
                    String str = (String) msg.obj;
                    Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
}
