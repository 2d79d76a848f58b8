package com.teltario.server.snm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * @ingroup SNM
 * 
 * @brief
 * The SNM main service that receives and handles the requests from SDK.
 * SDK is suggested to use SNM SDK but not the engine to login/ logout/ issue request to reduce the risk of data synchronization.
 * For the service interface, Users can call authorization, update, post and modify, etc.
 * The related callback will be sent as broadcast callback, SDK should implement the broadcast callback to retrieve the execution result.
 * 
 * */
public class SocialNetworkManagerService extends Service {
    private FacebookDispatcher mFacebookDispatcher;
    private PlurkDispatcher mPlurkDispatcher;
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
    private TwitterDispatcher mTwitterDispatcher;

    private Context mContext = this;      
    
    private ExecutorService mThreadPoolExecutor;
    
    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;

    /**
     * This holds a source and the arguments captured at construction, so run() can read them later
     * on the executor thread.
     */
    public abstract class MyRunnable<K, Params> implements Runnable {
        protected Integer source;
        protected Params[] params;

        public MyRunnable(Integer source, Params... params){
            this.source = source;
            this.params = params;
        }
    }
    
    /**
     * @ingroup SNM
     * 
     * @brief
     * A heavy, high level API for updating the friends wall.
     * The request is posted to all the selected engines that are logged in.
     * */
    private void updateFriendWall(final int source, final String userId, final StreamTimeLimitation limitation, final int triggerFrom) {
        
        Runnable runnable = new MyRunnable<Integer, Object>(source, userId, limitation){
            @Override
            public void run() {
                // track request
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom)");
            
                if (checkNetworkState()) {
                    // When the engine map is null nothing is broadcast, not even the aggregate
                    // response below.
                    if (isObjectNotNull(source, mSocialNetworkEngines, "updateFriendWall", "mSocialNetworkEngines")) {
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            // source is a bit mask, and each engine runs only when its own bit is
                            // set. For example source 17 (1 | 16) matches current sources 1 and 16
                            // but not 4.
                            if ((source & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
                                String accountName = "ACCOUNT_SINGLE";
                                // A source whose engine is missing or not logged in is skipped
                                // silently. It gets no per-source broadcast and no entry in the
                                // aggregate list.
                                if (isObjectNotNull(currentSource, operation, "updateFriendWall", "operation") && isEngineLogin(currentSource, accountName, "updateFriendWall")) {
                                    // stateCode stays 0 only when getStream returns null without
                                    // throwing. If it throws, the code comes from the engine error
                                    // conversion.
                                    int stateCode = 0;
                                    // params are read by position, so they must stay in the order
                                    // passed to the constructor above: userId first, then
                                    // limitation.
                                    String mUserId = (String) params[0];
                                    StreamTimeLimitation limitation = (StreamTimeLimitation)params[1];
                                    
                                    StreamParameters sp;
                                    if(limitation != null){
                                        sp = new StreamParameters(34, mUserId, 8, limitation.getBegineTime(), limitation.getEndTime(), limitation.getOffset(), limitation.getQuantity());
                                    } else{
                                        // With no limitation the request uses begin 0, end 0,
                                        // offset 0 and quantity 20.
                                        sp = new StreamParameters(34, mUserId, 8, 0L, 0L, 0, 20);
                                    }
                                    
                                    HashMap<String, Object> mapPost = null; 
                                    try {
                                    	mapPost = operation.getStream(sp);
									} catch (SNSException e1) {
										stateCode = convertEngineErrorCodeAndProcess(currentSource, e1.getCode(), accountName);
										e1.printStackTrace();
									}                                   
                                    
                                    if (mapPost != null) {
                                        try {
                                            List<SocialNetworkStreamItem> snsiList = Converter.convertStreamItems(currentSource, mapPost.get("post"), mapPost.get("user"), mapPost.get("place"), mapPost.get("album"), mapPost.get("media"));
                                            
                                            AccountWrapper.wrapAll(mContext, currentSource, snsiList, "ACCOUNT_SINGLE");
                                            
                                            TransitDataManager.transitStreamItemsWithReferences(mContext, snsiList);
                                            
                                            // put image urls in the queue here
                                            checkObjectDownloader();
                                            if(snsiList != null && snsiList.isEmpty() == false){
                                                sObjectDownloader.addAll(snsiList, "ACCOUNT_SINGLE");
                                            }
                                            // Success is set only after converting, wrapping,
                                            // transiting and queueing have all completed. Any
                                            // exception in those steps leaves the items unqueued
                                            // and reports that step's own code.
                                            stateCode = 1;
                                        } catch (ConvertDataException e) {
                                            stateCode = 60929;
                                            e.printStackTrace();
                                        } catch (TransitDataException e) {
                                            stateCode = 60930;
                                            e.printStackTrace();
                                        } catch (AccountWrapException e) {
                                            stateCode = 60932;
                                            e.printStackTrace();
                                        }
                                    } else {
                                        printNullPointerMsg("updateFriendWall", SocialNetworkSource.getSourceString(currentSource) + " mapPost");                                
                                    }
                                    responseBooleanList.add(new ResponseBoolean(currentSource, stateCode));
                                    
                                    // each source will broadcast the response
                                    broadcastUpdateCallback(currentSource, 261, stateCode, updateResponse);
                                }
                            }
                        }
                        
                        // all sources' responses are broadcast together here
                        updateResponse.setAllToList(responseBooleanList);                        
                        // The aggregate is sent once, after every selected source has been tried.
                        // It is sent even when no engine matched, in which case the list is empty.
                        broadcastUpdateCallback(503, 261, 2, updateResponse);                        
                    }
                } else {
                    // Without a network, only this single error broadcast is sent. No per-source
                    // or aggregate response follows.
                    broadcastUpdateCallbackWithError(source, 260, 57346);                    
                }
            }
        };  
        executeRunnable(runnable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendWall, triggerFrom = "+ triggerFrom);
    }

    @Override
    public void onRebind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onUnbind");
        // Every unbind records the permission check as false.
        SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, false);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the account-operation action is handled. Anything else, including a null intent,
        // just stops the service.
        if (intent != null && "com.teltario.server.snm.ACTION_ACCOUNT_OPERATION".equals(intent.getAction())) {
            List<String> needPermissions = new ArrayList<String>();
            for (String per : Constants.AZS_PERMISSIONS) {
                int permission = ContextCompat.checkSelfPermission(mContext, per);
                if(permission != PackageManager.PERMISSION_GRANTED){
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService","Need permission:"+per);
                    needPermissions.add(per);
                }
            }
            // If any permission is missing, the permission screen is started instead and none of
            // the operations run. This branch does not stop the service.
            if(!needPermissions.isEmpty()){
                Intent i = new Intent(mContext,PermissionActivity.class);
                // Starting an activity from a non-activity Context requires a new task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The list is copied into an ArrayList so it can travel as a serializable extra.
                i.putExtra("azs_request_permissions_key",new ArrayList<String>(needPermissions));
                mContext.startActivity(i);
            }else {
                ArrayList<AccountOperation> operations = intent.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");

                // Operations run in list order, and stopSelf follows only after all of them have
                // been dispatched.
                for (AccountOperation operation : operations) {
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onStartCommand- flags=" + flags + ", startId=" + startId + ", operation=" + operation);
                    switch (operation) {
                        case FB_LOGIN:
                            loginFB();
                            break;
                        case FB_LOGOUT:
                            logout(1);
                            break;
                        case GOOGLE_LOGOUT:
                            // The account name comes from the intent extra. Null or empty makes
                            // this a no-op.
                            logoutGoogle(intent.getStringExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT"));
                            break;
                        case TWITTER_LOGIN:
                            loginTwitter();
                            break;
                        case TWITTER_LOGOUT:
                            // The dispatcher is logged out first, then the shared logout for
                            // source 16 runs. The Plurk case below follows the same order.
                            mTwitterDispatcher.logout("");
                            logout(16);
                            break;
                        case TENCENTWEIBO_LOGOUT:
                            logout(64);
                            break;
                        case SINAWEIBO_LOGOUT:
                            logout(32);
                            break;
                        case PLURK_LOGIN:
                            loginPlurk();
                            break;
                        case PLURK_LOGOUT:
                            mPlurkDispatcher.logout("");
                            logout(4);
                            break;
                        case FLICKR_LOGOUT:
                            logout(2);
                            break;
                        case LINKEDIN_LOGOUT:
                            logout(256);
                            break;
                        default:
                            break;
                    }
                }

                // all commands are executed, no need to keep the service
                stopSelf();
            }
        } else {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onStartCommand- intent is null or action is not account operation.");
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void loginFB() {
        mFacebookDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(final int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginSuccess");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile fetch and gallery sync run on their own thread, off the
                        // login callback. If the profile fetch throws, the gallery sync is
                        // skipped.
                        try {
                            mFacebookDispatcher.getMyProfile("");
                            syncGalleryDB(1,"ACCOUNT_SINGLE","loginFB");
                        } catch (SNSException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginFail");
            }
        });
    }
    
    private void loginTwitter() {
        mTwitterDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginFail");

                // A failed login also ends any logged-in state the dispatcher still reports.
                if(mTwitterDispatcher.isLogin("")){
                    mTwitterDispatcher.logout("");
                }
            }
        });
    }
    
    private void loginPlurk() {
        mPlurkDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Plurk onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Plurk onLoginFail");

                if(mPlurkDispatcher.isLogin("")){
                    mPlurkDispatcher.logout("");
                }
            }
        });
    }
    
    private void logout(int source) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout source " + source);
        // Sources other than Google have a single account, so the fixed account name is used.
        logout(source, "ACCOUNT_SINGLE");
    }

    private void logoutGoogle(String accountName) {
        if(LogUtils.DEBUG){
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account : " + accountName);
        }else{
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account.");
        }

        if(!TextUtils.isEmpty(accountName)){
            logout(128,accountName);
        }
    }

    private void syncGalleryDB(int source,String accountName,String from){

        boolean engineLogin = false;
        boolean galleryHade = false;

        String gContentUri = "content://com.teltario.gallery.cloud.provider/cloud_state_table";
        String gCloudType = "cloud_type";
        String gAccountName = "account_name";

        String cloudType = getAccontType(source);

        // A null engine map or a null operation counts as logged out, so an existing gallery row
        // is deleted.
        if(mSocialNetworkEngines != null) {
            SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
            if(operation != null){
                if(operation.isLogin(accountName)){
                    engineLogin = true;
                }
            }
        }

        String where = gCloudType + " = ?";
        String[] whereArgs;
        // Google rows are matched by type and account name. Other sources match on type alone, and
        // their account name is replaced by the AccountManager one, which is null when there are
        // zero or several accounts.
        if (source == 128) {
            where += " AND " + gAccountName + " = ?";
            whereArgs = new String[]{cloudType, accountName};
        } else {
            // other cloud only have one account
            accountName = getAccountManagerDetail(source,cloudType);
            whereArgs = new String[]{cloudType};
        }

        Cursor cursor = null;
        try {
            // A null cursor or an empty result counts as no row.
            cursor = this.getContentResolver().query(Uri.parse(gContentUri),null,where,whereArgs,null);
            if(cursor != null && cursor.getCount() > 0){
                galleryHade = true;
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        // This brings the gallery cloud_state_table into line with the engine login state. A
        // logged-in engine with no row gets one inserted, and a logged-out engine with a row has
        // it deleted. In every other case nothing changes.
        if(engineLogin){
            if(galleryHade) return;
            try{
                ContentValues cloudState = new ContentValues();
                cloudState.put(gCloudType,cloudType);
                cloudState.put(gAccountName,accountName);
                this.getContentResolver().insert(Uri.parse(gContentUri),cloudState);
            }catch(Exception e){
                // ContentResolver throws IllegalArgumentException for an unknown authority, so
                // this case is logged as the gallery provider being absent.
                if(e instanceof IllegalArgumentException){
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err","Gallery DB not found!");
                }else{
                    e.printStackTrace();
                }
            }
        }else{
            if(!galleryHade) return;
            try{
                this.getContentResolver().delete(Uri.parse(gContentUri),where,whereArgs);
            }catch(Exception e){
                if(e instanceof IllegalArgumentException){
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err","Gallery DB not found!");
                }else{
                    e.printStackTrace();
                }
            }
        }

    }

    private String getAccontType(int source){
        String cloudType=null;
        // Any source not listed returns null.
        switch (source){
            case 1:
                cloudType = new String("com.facebook.auth.login");
                break;
            case 128:
                cloudType = new String("com.google");
                break;
            case 4:
                cloudType = new String("com.teltario.zenui.account.plurk");
                break;
            case 16:
                cloudType = new String("com.teltario.zenui.account.twitter");
                break;
            case 32:
                cloudType = new String("com.teltario.zenui.account.sinaweibo");
                break;
            case 64:
                cloudType = new String("com.teltario.zenui.account.tencentweibo");
                break;
            case 2:
                cloudType = new String("com.teltario.zenui.account.flickr");
                break;
            case 256:
                cloudType = new String("com.teltario.zenui.account.linkedin");
                break;
            default:
                break;
        }
        return cloudType;
    }

    private String getAccountManagerDetail(int source,String PName){
        // use account manager to get account name
        // only 1 account for every cloud (except Google)
        String accountName = null;

        // Google may hold several accounts, so its name has to come from the caller. It is never
        // looked up here.
        if(source == 128){
            return accountName; // for google cloud account name is necessary!
        }

        AccountManager am = (AccountManager)getSystemService(ACCOUNT_SERVICE);
        if(PName != null){
            Account[] mAccount = am.getAccountsByType(PName);
            // With several accounts of one type none is chosen, and null is returned just as with
            // none.
            if(mAccount.length > 1){
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService","MultiAccount detected in " + SocialNetworkSource.getSourceString(source));
            }else if(mAccount.length == 1){
                return mAccount[0].name;
            }else{
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService","No account in " + SocialNetworkSource.getSourceString(source));
            }
        }
        return accountName;
    }

    
    @Override
    public void onDestroy() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onDestroy");
        mLoginListener = null;
        super.onDestroy();

        if (mThreadPoolExecutor != null) {
            // shutdownNow drops queued runnables and interrupts running ones before downloaders
            // and engines are released below. A task already running may still touch them until it
            // notices the interrupt.
            mThreadPoolExecutor.shutdownNow();
            // should we interrupt the in-processing thread here?
            Thread.currentThread().interrupt();
        }
        mThreadPoolExecutor = null;
        
        releaseDownloader();
        releaseEngines();
    }
    
    private void releaseDownloader(){
        if (sObjectDownloader != null) {
            // The handler is unregistered before the downloader is stopped.
            sObjectDownloader.unregisterDownloadHandler(mObjectDownloadHandler);
            sObjectDownloader.stopAndKillDownloader();
            // The fields are nulled so a second release does nothing.
            sObjectDownloader = null;
        }
        
        if (sHighPiorityDownloader != null) {
            // ignore ObjectDownloadHandler
            sHighPiorityDownloader.stopAndKillDownloader();
            sHighPiorityDownloader = null;
        }
        
    }
    
    private void releaseEngines(){
        if (mSocialNetworkEngines != null) {
            for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                // Only the keys built from SOURCE_ARRAY are released, and the map itself is left
                // in place.
                SocialNetworkOperation sno = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                if (sno != null) {
                    sno.release();
                }
            }
        }
    }

}
