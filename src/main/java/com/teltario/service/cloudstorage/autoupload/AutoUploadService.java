/*
 * Runs a background Android service that queues files for upload to two cloud back ends, keyed by
 * the type strings "homecloud" and "aucloud", and hands each upload to a separately bound storage
 * service over a Messenger. Intents to onStartCommand turn a type on or off, add tasks from shared
 * paths or content URIs, or clear an account. addTask appends to one list per type, and homecloud
 * tasks are also stored through DbManager. startTask then sends at most one in-flight task per
 * type once an auth token is held. Tokens come from AccountManager with this service as the
 * callback, and replies arrive at HomeCloudHandler, which drops the finished task, updates the
 * shared counters and calls startTask for the next one.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.AppToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementing AccountManagerCallback lets every getAuthToken and updateCredentials call pass this
 * service, so all token results arrive in run(). Those calls pass a null handler, so run() is
 * posted to the main thread. That is the same thread as HomeCloudHandler and the AsyncTask
 * onPostExecute, which is why the task lists, tokens and counters are plain fields with no
 * locking.
 */
public class AutoUploadService extends Service implements AccountManagerCallback<Bundle>{

    public static final boolean DBG = ConstantValues.DBG;
    private static final String TAG = "AutoUploadService";
    /**
     * A fixed message id set on every upload and remove request sent to the storage service, so
     * all requests from this service carry the same id.
     */
    private static String taskMsgId = "893ac714-3549-4887-89e7-290d5577e605";

    /**
     * Static handle to the latest instance, set in onCreate and onStartCommand. HomeCloudHandler
     * and startTask use it as the Context for toasts and for checkAccountUseful.
     */
    private static AutoUploadService context = null;

    /**
     * Returned from onBind so in-process clients can call the public setters and getters directly.
     */
    private LocalBinder mBinder = new LocalBinder();
    /**
     * Converts the megabyte setting to bytes; with a setting of 50 this gives 50 * 1024 * 1024 =
     * 52,428,800. addTask only checks it for non-share single-file homecloud tasks, and only when
     * getUploadLimitedStatus is true.
     */
    private static long AUTO_UPLOAD_LIMITED = ConstantValues.AUTOUPLOAD_LIMITED * 1024 * 1024;

    public class LocalBinder extends Binder{
        public AutoUploadService getService(){
            return AutoUploadService.this;
        }
    }

    private HomeCloudHandler mHomeCloudHandler;
    private AccountManager mAccountManager;
    private SharedPreferences mSharedPreferences;

    /**
     * The homecloud auth token. Null means none is held, which lets refreshToken start a fetch.
     * startTask sends no homecloud upload while it is null or empty.
     */
    private String mHcTokenString = null;
    /**
     * True while a homecloud getAuthToken request is outstanding, so repeated refreshToken calls
     * don't queue another; run() clears it and a forced refresh resets it.
     */
    private boolean mHcIsGettingToken = false;
    /**
     * Target folder for non-share homecloud tasks. saveSyncFolder persists it in SharedPreferences
     * and readSyncFolder restores it in onCreate.
     */
    private HcFolder mCurSyncFolder;
    /**
     * Target folder for share tasks. It is kept only in memory, so it is gone after the service
     * restarts.
     */
    private HcFolder mCurShareFolder;
    /**
     * The account whose token was last requested; run() reuses it for updateCredentials when the
     * server reports an auth failure.
     */
    private Account mHcCurAccount = null;
    private DbManager mDbManager;
    /**
     * Pending homecloud tasks in arrival order. startTask always starts index 0, and the in-flight
     * task stays in the list until its reply removes it by identity.
     */
    private ArrayList<UploadTask> mHcTasksList;
    /**
     * Messenger to the bound storage service. It is null before onServiceConnected and after a
     * disconnect or a failed send, and startTask does nothing while it is null.
     */
    private Messenger mCfsMessenger = null;
    /**
     * Set as replyTo on every outgoing message so the storage service's responses reach
     * mHomeCloudHandler.
     */
    private Messenger mMainMessenger = null;
    /**
     * The homecloud task now being uploaded. While it is non-null, startTask won't start another
     * homecloud task.
     */
    private UploadTask mHcCurUploadTask = null;

    /**
     * Progress counters shared by both types: tasks queued since the last reset and tasks
     * finished. notifycationStatus resets them when they meet or when an upload fails.
     */
    private int currentUploadSize = 0;
    private int currentFinishSize = 0;

    /**
     * The aucloud token; null lets refreshToken fetch a new one. It is used as the credential in
     * the aucloud storage object.
     */
    private String mAuTokenString = null;
    private boolean mAuIsGettingToken = false;
    private Account mAuCurAccount = null;
    /**
     * The aucloud task in flight; like mHcCurUploadTask, it limits aucloud to one upload at a
     * time.
     */
    private UploadTask mAuCurUploadTask = null;
    /**
     * Pending aucloud tasks. They are never handed to DbManager, so this list starts empty on
     * every onCreate.
     */
    private ArrayList<UploadTask> mAuTasksList;

    /**
     * The what code for the delayed self-stop message; it must differ from 108, the reply code
     * handled by the same handler.
     */
    private int MSG_DESTROYSERVICE = 10000;

    /**
     * Cache subdirectory holding local copies of content URIs that have no usable file path.
     * deleteAllTempFile empties it in onDestroy.
     */
    private File tempDir;
    /**
     * A single-thread executor that runs temp-file deletion and addSyncTask's URI resolution off
     * the main thread, one at a time, in submission order.
     */
    private ExecutorService mIOTaskExecutor;

	/**
	 * Tracks the binding to the storage service that performs the actual uploads.
	 */
	private ServiceConnection mCfsConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the messenger makes startTask wait until the service connects again.
			mCfsMessenger = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, refresh tokens for every type with a registered account, then resume
			// any queue that built up while no messenger was available.
			mCfsMessenger = new Messenger(service);
			excuteRefreshToken();
			if( (mHcTasksList != null && mHcTasksList.size() != 0) || (mAuTasksList != null && mAuTasksList.size() != 0) ){
				startTask();
			}
		}
	};

	/**
	 * Every connectivity change re-checks accounts and tokens. Queued uploads resume when the
	 * token callback later calls startTask.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	excuteCheck();
        }
    };

	/**
	 * Requests tokens without forcing, once for each cloud type that has at least one account of
	 * its account type. refreshToken itself skips the request when a token is already held or a
	 * fetch is running.
	 */
	private void excuteRefreshToken(){
		Account[] accountList = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
		if (accountList.length != 0) {
			refreshToken("aucloud", false);
		}
		
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
		if (accounts.length != 0) {
			refreshToken("homecloud", false);
		}
	}
	
	/**
	 * Does nothing without an account of the type or without a connected Wi-Fi or mobile network.
	 * Wi-Fi is tested first and mobile second, and both branches refresh the token the same way.
	 */
	private void checkAndRefreshToken(String cloudType){
        if ( checkAccountUseful(cloudType) ) {
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // check NetworkInfo
            if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
            	refreshToken(cloudType, false);
                if(mAuTasksList.size() != 0 || mHcTasksList.size() != 0){
                    notifycationStatus(mAuTasksList.size() + mHcTasksList.size(), 0);
                }
            } else if (mobNetInfo != null && mobNetInfo.isConnected()) {
            	refreshToken(cloudType, false);
                if(mAuTasksList.size() != 0 || mHcTasksList.size() != 0){
                    notifycationStatus(mAuTasksList.size() + mHcTasksList.size(), 0);
                }
            }
        }
	}

	/**
	 * Runs on each connectivity broadcast; each cloud type is checked only if an account of its
	 * type exists.
	 */
	private void excuteCheck(){
		Account[] aucloud = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
		if (aucloud.length != 0) {
			checkAndRefreshToken("aucloud");
		}
		Account[] homecloud = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
		if (homecloud.length != 0) {
			checkAndRefreshToken("homecloud");
		}
	}

	/**
	 * The bundle was built in another process, so its class loader must be set to MsgObj's before
	 * getParcelable can rebuild the object. Returns null when the key is absent.
	 */
	private MsgObj getMsgObj(Message msg){
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        return msgObj;
    }

	/**
	 * Static and holding only a WeakReference, so a pending delayed message can't keep a destroyed
	 * service alive. onDestroy calls setService(null), after which late replies are ignored.
	 */
	static class HomeCloudHandler extends Handler {
        WeakReference<AutoUploadService> mService;

        HomeCloudHandler( AutoUploadService service ){
            setService(service);
        }

        public void setService(AutoUploadService service ){
            if( service == null )
                mService = null;
            else
                mService = new WeakReference<AutoUploadService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if( mService == null )
                return;

            AutoUploadService service = mService.get();

            if( service == null )
                return;

            // 108 is the storage service's reply to an upload request, as the log text says.
            // Storage type 8, the value startTask uses for aucloud uploads, selects the aucloud
            // branch; any other type is handled as homecloud.
            if(msg.what == 108){
                if(DBG){
                    Log.d(TAG, "in HomeCloudHandler,get MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD!");
                }
                int resultCode;

                MsgObj msgObj = service.getMsgObj(msg);
                if (msgObj == null){
                    if(DBG){
                        Log.d(TAG, "....MsgObj is null do nothing....");
                    }
                    return ;
                }
                //AuCloud Task Callback
                if(msgObj.getStorageObj().getStorageType() == 8){
                    // Ignores the reply when no aucloud upload is in flight or no aucloud account
                    // remains, for example after the account was removed during the upload.
                    if(service.mAuCurUploadTask == null || !AutoUploadService.context.checkAccountUseful("aucloud")){
                        return;
                    }

                    resultCode = msgObj.getResultCode();
                    if (DBG){
                        Log.d(TAG, "-----  handleMessage start-----");
                        Log.d(TAG, "resultCode is success : " + (resultCode==1));
                        Log.d(TAG, "ErrMsg = " + msgObj.getErrMsg());
                        Log.d(TAG, "-----  handleMessage end  -----");
                    }
                    // On success, removes the finished task from the list by identity, counts it,
                    // updates the counters and starts the next task. With 3 queued, the third
                    // success makes currentFinishSize 3, equal to currentUploadSize 3, so both
                    // reset to 0.
                    if(resultCode ==  1){
                        Toast.makeText(AutoUploadService.context, R.string.share_sucess, Toast.LENGTH_LONG).show();
                        service.mAuTasksList.remove(service.mAuCurUploadTask);
                        service.mAuCurUploadTask = null;
                        service.currentFinishSize += 1;
                        if(DBG){
                            Log.d(TAG, "currentFinishSize=" + service.currentFinishSize + ",currentUploadSize=" + service.currentUploadSize);
                        }
                        service.notifycationStatus(service.currentUploadSize, service.currentFinishSize);
                        service.startTask();
                    } else if(resultCode ==  -1){
                        // Error code 2 with a token held is handled as a stale token: the token is
                        // invalidated in AccountManager's cache and a forced refresh is started.
                        // Either way the failed task is dropped, not retried, and
                        // notifycationStatus(-1, 0) rebases the counters on what remains queued.
                        if(msgObj.getErrMsg() == 2 && service.mAuTokenString != null){
                            if(DBG){
                                Log.d(TAG, "handleMessage, ....invalidateAuthToken....");
                            }
                            service.mAccountManager.invalidateAuthToken("com.teltario.account.aucloud", service.mAuTokenString);
                            service.mAuTokenString = null;
                            service.refreshToken("aucloud", true);
                        }
                        if(service.mAuCurUploadTask != null){
                            service.mAuTasksList.remove(service.mAuCurUploadTask);
                            service.mAuCurUploadTask = null;
                        }
                        service.notifycationStatus(-1, 0);
                    }
                }else{
                    // Picks the folder the in-flight task ought to target, share or sync, so a
                    // folder change made after the request was sent can be detected.
                    UploadTask uploadTask = service.mHcCurUploadTask;
                    if (uploadTask == null) {
                        Log.d(TAG, "uploadTask == null");
                        return;
                    }
                    boolean isShare = uploadTask.isShare();
                    HcFolder hcFolder;
                    if (isShare) {
                        hcFolder = service.mCurShareFolder;
                    } else {
                        hcFolder = service.mCurSyncFolder;
                    }
                    //HomeCloud Task Callback
                    if(service.mHcCurUploadTask != null
                            && AutoUploadService.context.checkAccountUseful("homecloud") && service.mHcCurUploadTask.getHcFolder().equals(hcFolder)){
                        resultCode = msgObj.getResultCode();
                        if (DBG){
                            Log.d(TAG, "-----  handleMessage start-----");
                            Log.d(TAG, "resultCode is success : " + (resultCode==1));
                            Log.d(TAG, "ErrMsg = " + msgObj.getErrMsg());
                            Log.d(TAG, "-----  handleMessage end  -----");
                        }
                        if(resultCode ==  1){
                            Log.d(TAG, "uploadTask.isShare():" + uploadTask.isShare());
                            if (isShare) {
                                Toast.makeText(AutoUploadService.context, R.string.share_sucess, Toast.LENGTH_LONG).show();
                            }
                            service.mHcTasksList.remove(service.mHcCurUploadTask);
                            service.mHcCurUploadTask = null;
                            service.currentFinishSize += 1;
                            if(DBG){
                                Log.d(TAG, "currentFinishSize=" + service.currentFinishSize + ",currentUploadSize=" + service.currentUploadSize);
                            }
                            service.notifycationStatus(service.currentUploadSize, service.currentFinishSize);
                            service.startTask();
                        } else if(resultCode ==  -1){
                            // Same stale-token handling as the aucloud branch, but for the
                            // homecloud account type and token.
                            if(msgObj.getErrMsg() == 2 && service.mHcTokenString != null){
                                if(DBG){
                                    Log.d(TAG, "handleMessage, ....invalidateAuthToken....");
                                }
                                service.mAccountManager.invalidateAuthToken("com.teltario.account.asusservice", service.mHcTokenString);
                                service.mHcTokenString = null;
                                service.refreshToken("homecloud", true);
                            }
                            if(service.mHcCurUploadTask != null){
                                service.mHcTasksList.remove(service.mHcCurUploadTask);
                                service.mHcCurUploadTask = null;
                            }
                            service.notifycationStatus(-1, 0);
                        }
                    } else if( service.mHcCurUploadTask != null && !service.mHcCurUploadTask.getHcFolder().equals(hcFolder) ){
                        if(DBG){
                            Log.d(TAG, "....Sync Folder has been changed!Remove task!!!....");
                        }
                        service.mHcCurUploadTask = null;
                        service.startTask();
                        service.sendRemoveTaskMessage(msgObj);
                    }
                }
            } else if (msg.what == service.MSG_DESTROYSERVICE) {
                service.stopSelf(msg.arg1);
            } else {
                super.handleMessage(msg);
            }

        }
    }

	/**
	 * Deletion runs on the IO executor so onDestroy doesn't block on disk work.
	 */
	private void deleteAllTempFile() {
		mIOTaskExecutor.execute(new DeleteAllTempFile());

	}

	private class DeleteAllTempFile implements Runnable {
		public DeleteAllTempFile() {
		}

		@Override
		public void run() {
			delete(tempDir);
		}
	}

	/**
	 * Deletes depth first, contents before the directory itself, because File.delete fails on a
	 * non-empty directory. Each recursion level catches its own exceptions, so a failure on one
	 * entry is logged and its siblings are still processed.
	 */
	private void delete(File file) {
		try {
			if (file == null || !file.exists())
				return;

			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (int i = 0; i < files.length; i++) {
						delete(files[i]);
					}
					file.delete();
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "delete Exception:" + e.toString());
		}
	}

	/**
	 * Sends a what=15 remove request carrying the MsgObj, and only while connected. A
	 * RemoteException is taken to mean the storage process is gone: the in-flight task of that
	 * type is forgotten, and the service is unbound and bound again so onServiceConnected restarts
	 * the queues.
	 */
	private void sendRemoveTaskMessage(MsgObj msgObj) {

		if(DBG) {
			Log.d(TAG, " ---- sendRemoveTaskMessage start ----");
			Log.d(TAG, "   mCfsMessenger=" + mCfsMessenger);
			Log.d(TAG, "   msgObj=" + msgObj);
			Log.d(TAG, " ---- sendRemoveTaskMessage end ----");
		}
		if( mCfsMessenger != null && msgObj != null ) {
			Message msg = Message.obtain(null, 15);
			Bundle data = new Bundle();
			data.putParcelable("bundle_key_msgobj", msgObj);
			msg.setData(data);
			msg.replyTo = mMainMessenger;
			try{
				mCfsMessenger.send(msg);
			} catch (RemoteException e){
                if(msgObj.getStorageObj().getStorageType() == 8){
                    mAuCurUploadTask = null;
                } else {
                    mHcCurUploadTask = null;
                }
				mCfsMessenger = null;
				unbindService(mCfsConnection);
				Intent intent = new Intent();
				intent.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
				bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
				if(DBG) Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	    // Publishes the instance before anything else so handler callbacks and toasts have a
	    // Context.
	    context = this;

        mHomeCloudHandler = new HomeCloudHandler(this);
        // The handler and messenger must exist before any request is sent, since every request
        // names mMainMessenger as replyTo.
        mMainMessenger = new Messenger(mHomeCloudHandler);

        mAccountManager = AccountManager.get(this);
        // Preferences must be loaded before readSyncFolder and before any getWifiOnly call.
        mSharedPreferences = getSharedPreferences("AutoUploadPreferences", Context.MODE_PRIVATE);

        mDbManager = new DbManager(this);
        mCurSyncFolder = readSyncFolder();
        mAuTasksList = new ArrayList<UploadTask>();
        // Stored homecloud tasks are restored only when a valid sync folder is saved; otherwise
        // the list starts empty.
        if (mCurSyncFolder != null) {
            mHcTasksList = mDbManager.readHcUploadTasks(mCurSyncFolder);
            // Seeds the progress total with the restored tasks so later successes count against
            // them.
            currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
            // A forced refresh drops any cached state so the restored queue starts once run()
            // receives a fresh token.
            refreshToken("homecloud", true);
        } else {
            mHcTasksList = new ArrayList<UploadTask>();
        }

        // The temp directory lives under the app cache; later copies are confined to it by
        // isInsideTempDir.
        String dir = getCacheDir().getAbsolutePath() + File.separator
                + ConstantValues.AUTO_UPLOAD_CACHE;
        tempDir = new File(dir);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        Intent intent = new Intent();
        intent.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
        // The task lists are already created above because onServiceConnected reads them. A bind
        // failure is only logged, and startTask then waits because mCfsMessenger stays null.
        try{
            bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try{
            registerReceiver(mConnectionReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter camera_filter = new IntentFilter();
        camera_filter.addAction("android.hardware.action.NEW_PICTURE");
        camera_filter.addAction("android.hardware.action.NEW_VIDEO");

        // Created last, but before any command can arrive, since addSyncTask and deleteAllTempFile
        // submit to it.
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Fetches a token for the given type unless one is held or a request is already pending. A
	 * forced call first clears the pending flag and token of that type, so a new request always
	 * goes out. Any type other than "aucloud" is treated as homecloud by the forced reset. Results
	 * arrive asynchronously in run().
	 */
	private void refreshToken(String cloudtype, boolean bForced){
        if(DBG){
            Log.d(TAG, "-------  refreshToken start -------");
            Log.d(TAG, "   mCloudType = " + cloudtype);
            Log.d(TAG, "   bForced = " + bForced);
            Log.d(TAG, "   mHcIsGettingToken = "+ mHcIsGettingToken);
            Log.d(TAG, "   mAuIsGettingToken = "+ mAuIsGettingToken);
            Log.d(TAG, "-------  refreshToken end   -------");
        }

        if(bForced){
            if(cloudtype.equals("aucloud")){
                mAuIsGettingToken = false;
                mAuTokenString = null;
            } else {
                mHcIsGettingToken = false;
                mHcTokenString = null;
            }
        }

        if(cloudtype == null){
            return ;
        }
		
        // The homecloud token must belong to the owner of the current sync folder, or of the share
        // folder when no sync folder is set.
        if(cloudtype.equals("homecloud")) {
        	if (!mHcIsGettingToken && mHcTokenString == null) {
				
                String ownerId = null;
                if (getSyncFolder() != null) {
                    ownerId = getSyncFolder().getOwnerId();
    				Log.d(TAG, "mCurSyncFolder ownerId:" + ownerId);
    			} else if (getShareFolder() != null) {
                    ownerId = getShareFolder().getOwnerId();
    				Log.d(TAG, "mCurShareFolder ownerId:" + ownerId);
    			}

    			// The flag is set before the account lookup so calls made while the request is
    			// outstanding return early.
    			mHcIsGettingToken = true;
    			mHcTokenString = null;
    			mHcCurAccount = null;
    			
				Account accounts[] = mAccountManager
						.getAccountsByType("com.teltario.account.asusservice");
				if (DBG) {
					Log.d(TAG, "refreshToken() accounts.length:"
							+ accounts.length);
				}
				if (accounts != null && accounts.length != 0) {

					for (Account account : accounts) {
						// With an owner id, only the account whose name equals it is asked for a
						// token, and the method returns right after. For owner "x" and accounts
						// [a, x], one request for x is sent.
						if (ownerId != null && ownerId.length() != 0) {
							if (account.name.equals(ownerId)) {
								if (DBG) {
									Log.d(TAG,
											"refreshToken(), start to get token");
								}
								mHcCurAccount = account;
								mAccountManager.getAuthToken(mHcCurAccount,
										"com.teltario.asusservice.aae",
										null, false, this, null);
								return;
							}
						} else {
							if (DBG) {
								Log.d(TAG,
										"ownerId == null refreshToken(), start to get token");
							}
							mHcCurAccount = account;
							mAccountManager.getAuthToken(mHcCurAccount,
									"com.teltario.asusservice.aae", null,
									false, this, null);
						}
				    }
				} else {
					if(DBG){
						Log.e(TAG, "refreshToken(), no account logined");
					}
				}
        	}
        } else if(cloudtype.equals("aucloud")) {
        	if(!mAuIsGettingToken && mAuTokenString == null){
				if(DBG){
					Log.d(TAG, "refreshToken(), start to refreshToken for AuCloud");
				}
				mAuIsGettingToken = true;
				mAuTokenString = null;
				mAuCurAccount = null;
				
				// Every registered aucloud account is asked for a token; mAuCurAccount ends up
				// holding the last one.
				final Account[] aucloudaccounts = mAccountManager.getAccountsByType("com.teltario.account.aucloud");
		        if(aucloudaccounts!= null && aucloudaccounts.length != 0){
		            for(Account account : aucloudaccounts){
						if(DBG){
							Log.d(TAG, "refreshToken(), find au account and start to get token");
						}
		                mAuCurAccount = account;
		                mAccountManager.getAuthToken(mAuCurAccount, "com.teltario.service.authentication.auc", null, false, this, null);
		            }
		        } else{
					if(DBG){
						Log.e(TAG, "refreshToken(), no account logined");
					}
		        }
			}
        }
	}
	
    /**
     * True for a connected active network of any transport; used when Wi-Fi-only is off.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Checks the Wi-Fi network specifically, whatever the active network is; used when Wi-Fi-only
     * is on.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isConnected();
        }
        return false;
    }
	
    /**
     * Sends a what=12 upload request. The caller must have checked that mCfsMessenger is non-null,
     * as startTask does. A RemoteException is recovered the same way as in sendRemoveTaskMessage.
     */
    private void sendUploadMessage(MsgObj msgObj) {
        Message msg = Message.obtain (null, 12);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = mMainMessenger;
        try{
			mCfsMessenger.send(msg);
		} catch (RemoteException e){
            if(msgObj.getStorageObj().getStorageType() == 8){
                mAuCurUploadTask = null;
            } else {
                mHcCurUploadTask = null;
            }
			mCfsMessenger = null;
			unbindService(mCfsConnection);
			Intent intent = new Intent();
			intent.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
			bindService(intent, mCfsConnection, Context.BIND_AUTO_CREATE);
			if(DBG) Log.e(TAG, e.toString());
		}
    }
	
	/**
	 * Starts at most one upload per cloud type. It does nothing unless the network satisfies the
	 * Wi-Fi-only setting, the storage service is connected and a queue has work. The last
	 * condition also requires a sync or share folder when only homecloud tasks are queued. It is
	 * called again after every success, token arrival, setting change and added task.
	 */
	private void startTask() {
        if(DBG){
            Log.d(TAG, "-------  startTask start -------");
            Log.d(TAG, "   getWifiOnly()    = " + getWifiOnly());
            Log.d(TAG, "   isWifiConnected() = " + isWifiConnected());
            Log.d(TAG, "   isNetworkConnected()= " + isNetworkConnected());
            Log.d(TAG, "   mCfsMessenger    = " + mCfsMessenger);
            Log.d(TAG, "   mHcCurUploadTask     = " + mHcCurUploadTask);
            Log.d(TAG, "   mAuCurUploadTask     = " + mAuCurUploadTask);
            Log.d(TAG, "   mHcTasksList.size()     = " + mHcTasksList.size());
            Log.d(TAG, "   mAuTasksList.size()     = " + mAuTasksList.size());
            Log.d(TAG, "-------  startTask end   -------");
        }

        boolean bWifiOnly = getWifiOnly();
        // Wi-Fi-only with no Wi-Fi only shows a toast; queued tasks stay queued until a later
        // call.
        if( bWifiOnly && !isWifiConnected() ) {
            Toast.makeText(AutoUploadService.context, R.string.no_wifi_when_wifionly, Toast.LENGTH_LONG).show();
        } else if(!bWifiOnly && !isNetworkConnected()){
            Toast.makeText(AutoUploadService.context, R.string.network_is_unavailable, Toast.LENGTH_LONG).show();
        } else if( mCfsMessenger != null &&
                (mHcTasksList.size() != 0 || mAuTasksList.size() != 0) &&
                (mHcTasksList.size() <= 0 || mAuTasksList.size() != 0 || getSyncFolder() != null || getShareFolder() != null)){

            // A token that parses but reports itself invalid forces a refresh. startTask then
            // returns unless aucloud has work, since run() will call it again when the new token
            // arrives.
            AppToken token = AppToken.parse(mHcTokenString);
            if (token != null && !token.isValid()) {
                if(DBG){
                    Log.e(TAG, "startTask(), mHcTokenString is invalid");
                }
                refreshToken("homecloud", true);
                if(mAuTasksList.size() == 0){
                    return ;
                }

            }

			double fileSize = 0;
			// Each pass tries the homecloud head first and then the aucloud head. The loop only
			// repeats after continue or after dropping a missing aucloud file, and returns as soon
			// as a request is sent or nothing can start.
			while(mAuTasksList.size() > 0 || mHcTasksList.size() > 0 ){
				if( DBG ) {
					Log.d(TAG, "start to excute duty!");
				}
		        if(mHcTasksList.size() > 0 && mHcCurUploadTask == null){
		        	UploadTask taskItem = mHcTasksList.get(0);
		        	if(DBG){
						Log.d(TAG, "!taskItem.isShare():"+!taskItem.isShare());
					}
		        	// Share tasks go out whatever the enable setting is; a non-share head with
		        	// homecloud disabled ends the whole call, so aucloud work waits too.
		        	if(taskItem.isShare() || getEnable("homecloud")){
				    	if(mHcTokenString != null && mHcTokenString.length() != 0){
				    		MsgObj.StorageObj storageObj = null;
	                        File file2Copy = new File(taskItem.getFilePath());
	                        if( DBG ) {
	                            Log.d(TAG, "   Do HomeCloud Upload now!");
	                            Log.d(TAG, "   in start task,file path="+taskItem.getFilePath());
	                            Log.d(TAG, "   taskFile.exists()    = " + file2Copy.exists());
	                            Log.d(TAG, "   taskFile.isDirectory() = " + file2Copy.isDirectory());
	                        }
		                    // A head whose file is missing or is a directory is removed without
		                    // uploading.
		                    if (file2Copy.exists() && !file2Copy.isDirectory()) {
	                            if( DBG ) {
		                            Log.d(TAG, "start upload " + taskItem.getFilePath());
		                        }
	                        	mHcCurUploadTask = taskItem;
		                        // The storage object is built from the task's own folder, not the
		                        // current one, so HomeCloudHandler can later compare the two and
		                        // spot a folder change.
		                        storageObj = new MsgObj.StorageObj(6,
		                        		mHcCurUploadTask.getHcFolder().getOwnerId(),
			                            mHcTokenString);
		                        storageObj.setDeviceId(mHcCurUploadTask.getHcFolder().getDeviceId());

					            if(DBG){
					                Log.d(TAG, "in startTask,userid=" + mHcCurUploadTask.getHcFolder().getOwnerId());
					            }
					            storageObj.setStorageName(mHcCurUploadTask.getHcFolder().getOwnerId());

                                try {
                                    // available() on a fresh FileInputStream is used as the file
                                    // size for the FileObj.
                                    FileInputStream fis = new FileInputStream(file2Copy);
                                    fileSize = fis.available();
                                    fis.close();
                                } catch (IOException e) {
                                    if(DBG){
                                        Log.e(TAG, e.toString());
                                    }
                                    mHcCurUploadTask = null;
                                    if(mAuTasksList.size() == 0){
                                        continue ;
                                    }
                                }
                                if(mHcCurUploadTask != null){
		                            MsgObj.FileObj fileObj = new MsgObj.FileObj(file2Copy.getName(),
                                            file2Copy.getParent(), false, fileSize, file2Copy.lastModified(), "", false);

		                            MsgObj msgObj = AWSMsgObjHelper.createCopyToCloudMsgObj(storageObj,
		                            		mHcCurUploadTask.getHcFolder().getFolderId(), new MsgObj.FileObj[] { fileObj});
		                            
		                            if (msgObj != null && storageObj != null) {
		                                msgObj.setMsgId(taskMsgId);
		                                msgObj.setAppName(getString(R.string.local));
		                                sendUploadMessage(msgObj);
		                            }
                                }
                                // After sending, the call returns unless aucloud also has work,
                                // which keeps homecloud at one upload per call.
                                fileSize = 0;
                                if(mAuTasksList.size() == 0){
                                    return ;
                                }
		                    } else {
		                        fileSize = 0;
		                        mHcTasksList.remove(0);
		                        if(mAuTasksList.size() == 0){
		                            return ;
		                        }
		                    }
				    	} else {
				    		Log.d(TAG, "mHcTokenString == null || mHcTokenString.length() == 0");
				    		return ;
				    	}
		        	} else {
		        		return ;
		        	}
		        
				} else if(mAuTasksList.size() == 0){
		        	return ;
		        }
		        
		        if(mAuTasksList.size() > 0 && mAuCurUploadTask == null){
		        	UploadTask taskItem = mAuTasksList.get(0);
		        	// Same enable rule as homecloud: share tasks ignore the setting, and a
		        	// disabled non-share head ends the call.
		        	if(taskItem.isShare() || getEnable("aucloud")){
		                MsgObj.StorageObj storageObj = null;
		                File file2Copy = new File(taskItem.getFilePath());
		                if( DBG ) {
		                    Log.d(TAG, "   Do AuCloud Upload now!");
		                    Log.d(TAG, "   in start task,file path="+taskItem.getFilePath());
		                    Log.d(TAG, "   taskFile.exists()    = " + file2Copy.exists());
		                    Log.d(TAG, "   taskFile.isDirectory() = " + file2Copy.isDirectory());
		                }
		                if (file2Copy.exists() && !file2Copy.isDirectory()) {
		                    if( DBG ) {
	                            Log.d(TAG, "start upload " + taskItem.getFilePath());
	                        }
                            mAuCurUploadTask = taskItem;

		                    // aucloud requests use storage type 8, which HomeCloudHandler and the
		                    // send error paths check to recognise aucloud replies.
		                    int cloudStatusValue = 8;
		                    String storageName = "au Cloud";
		                    
		                    storageObj = new MsgObj.StorageObj(cloudStatusValue,
		                            storageName, mAuTokenString);

		                    try {
		                        FileInputStream fis = new FileInputStream(file2Copy);
		                        fileSize = fis.available();
		                        fis.close();
		                    } catch (IOException e) {
		                        if(DBG){
		                            Log.e(TAG, e.toString());
		                        }
		                        mAuCurUploadTask = null;
		                        continue ;
		                    }
                            if(mAuCurUploadTask != null){
		                        MsgObj.FileObj fileObj = new MsgObj.FileObj(file2Copy.getName(),
		                                file2Copy.getParent(), false, fileSize, file2Copy.lastModified(), "", false);
		                        
		                        // aucloud uploads pass an empty folder id instead of an HcFolder
		                        // id.
		                        MsgObj msgObj = AWSMsgObjHelper.createCopyToCloudMsgObj(storageObj, "", new MsgObj.FileObj[] { fileObj });
		                        if (msgObj != null  && storageObj != null) {
		                            msgObj.setMsgId(taskMsgId);
		                            msgObj.setAppName("Local");
		                            sendUploadMessage(msgObj);
		                        }
                            }
                            // Returns right after sending, so only one aucloud upload is started
                            // per call.
                            return ;
		                } else {
		                    fileSize = 0;
		                    // A missing file is dropped and the loop runs again, so the next
		                    // aucloud head can start in the same call.
		                    mAuTasksList.remove(0);
		                }
		        	} else {
		        		return ;
		        	}
		        } else {
		        	return ;
		        }
			}
        }
	}

    /**
     * The temp cleanup is queued first; the executor is never shut down, so it still runs after
     * teardown. Unbinding and unregistering catch IllegalArgumentException, which Android throws
     * when the connection or receiver isn't registered. Detaching the handler makes late replies
     * and delayed stops no-ops.
     */
    @Override
    public void onDestroy() {
        deleteAllTempFile();

        try{
            unbindService(mCfsConnection);
        } catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        if(mConnectionReceiver != null){
            try{
                unregisterReceiver(mConnectionReceiver);
            } catch(IllegalArgumentException  e){
                e.printStackTrace();
            }
        }
        mHomeCloudHandler.setService(null);
        if (mDbManager != null) {
			try {
				mDbManager.close();
			} catch (Exception e) {
				Log.e(TAG, "closeDb exception!");
			}
		}
        super.onDestroy();
    }

	/**
	 * Receives every token and credential result. Both pending flags are cleared because the
	 * result is only matched to a cloud type through its account name: the aucloud account name
	 * selects aucloud, and anything else is taken as homecloud.
	 */
	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		Bundle result;
		if(DBG){
			Log.d(TAG, "AccountManagerCallback.run(), refresh token end");
		}
		try {
			if(DBG){
				Log.d(TAG, "AccountManagerCallback.run(), in MainThread = " + (Looper.getMainLooper() == Looper.myLooper()));
			}
			mHcIsGettingToken = false;
            mAuIsGettingToken = false;
			result = future.getResult();
			if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
				String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				if(DBG){
					Log.i(TAG, "AccountManagerCallback.run(), account name ="
							+ accountName);
				}
                if(accountName.equals("au Cloud")){
                    if(DBG){
                        Log.d(TAG, "AccountManagerCallback.run(),login auCloud account.");
                    }
                } else {
                    // A homecloud token is kept only if its account still owns the current sync or
                    // share folder; otherwise the folder owner changed while waiting and the
                    // result is discarded.
                    String ownerId = null;
                    if (getSyncFolder() != null) {
                        ownerId = getSyncFolder().getOwnerId();
                    } else if (getShareFolder() != null) {
                        ownerId = getShareFolder().getOwnerId();
                    }
                    if (!accountName.equals(ownerId)) {
                        if(DBG){
                            Log.w(TAG, "AccountManagerCallback.run(), account changed");
                        }
                        return;
                    }
                }

				if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					if (!accountName.equals("")) {

						if (accountName.equals("au Cloud")) {
							mAuTokenString = result
									.getString(AccountManager.KEY_AUTHTOKEN);
							if(DBG){
								Log.d(TAG,
										"AccountManagerCallback.run(), mAuTokenString = "
												+ mAuTokenString);
							}
							
							// Storing the token and calling startTask is what actually starts
							// queued uploads after a refresh.
							startTask();
							
						} else {
							mHcTokenString = result
									.getString(AccountManager.KEY_AUTHTOKEN);
							if(DBG){
								Log.d(TAG,
										"AccountManagerCallback.run(), mHcTokenString = "
												+ mHcTokenString);
							}

							startTask();
						}

					}
				} else if (result.containsKey(AccountManager.KEY_INTENT)) {
					Intent intent = (Intent) result
							.getParcelable(AccountManager.KEY_INTENT);
					if(DBG){
						Log.i(TAG,
								"AccountManagerCallback.run(), has Intent: "
										+ intent.toString());
					}
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} else if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
					int errorCode = result
							.getInt(AccountManager.KEY_ERROR_CODE);
					if(DBG){
						Log.e(TAG,
								"AccountManagerCallback.run() , error!!! errorcode = "
										+ errorCode);
					}
					String strError = String.valueOf(errorCode);
					// An auth-failure code starts updateCredentials for the matching account with
					// this callback, so the outcome also comes back through run().
					if (true == strError
							.equalsIgnoreCase(ConstantValues.SERVER_STATUS_AUTH_FAILED)) {
						if(!accountName.equals("")){
                            if(accountName.equals("au Cloud")){
                                mAccountManager.updateCredentials(mAuCurAccount, "com.teltario.service.authentication.auc", null, null, this, null);
                            } else{
                                mAccountManager.updateCredentials(mHcCurAccount, "com.teltario.asusservice.aae", null, null, this, null);
                            }
						}
					}
				}
			} else {
				if(DBG){
					Log.e(TAG,
							"AccountManagerCallback.run(), no account name");
				}
			}
		} catch (OperationCanceledException e) {
			if(DBG){
				Log.e(TAG, "OperationCanceledException:" + e.toString());
			}
		} catch (AuthenticatorException e) {
			if(DBG){
				Log.e(TAG, "AuthenticatorException:" + e.toString());
			}
		} catch (IOException e) {
			if(DBG){
				Log.e(TAG, "IOException:" + e.toString());
			}
		} catch (Exception e){
            if(DBG){
                Log.e(TAG, "Exception:" + e.toString());
            }
        }

	}
	
	/**
	 * Queues a share task. Homecloud share tasks need a share folder and are silently skipped
	 * without one; aucloud tasks get a null folder. Share tasks bypass the size limit and the
	 * enable setting.
	 */
	private void addShareTask(String path, String cloudType) {
		Log.d(TAG, "executeAddTask path:" + path + ", cloudType:" + cloudType);
	    if(cloudType.equals("homecloud")){
	        if(path != null && getShareFolder() != null){
	            addTask(getShareFolder(), path, cloudType, true);
	        }
	    } else{
	        if(path != null){
	            addTask(null, path, cloudType, true);
	        }
	    }
	}

	/**
	 * Copies a content URI into tmpfile inside tempDir and returns the copy's path, or null on any
	 * failure. The name comes from the URI or the provider, so the target is checked to stay
	 * inside tempDir both before and after collision renaming.
	 */
	private String getFilePath(Uri contentUri, File tmpfile) {
		InputStream is = null;
		BufferedOutputStream bufferedOut = null;
		String filePath = null;
		try {
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			if (!isInsideTempDir(tmpfile)) {
				Log.e(TAG, "getFilePath tmpfile is outside of cache folder");
				return null;
			}
			// Steps through the names FileUtility.getNextAvailableFileName gives until one is
			// unused, so an earlier copy is never overwritten.
			while (tmpfile.exists()) {
				tmpfile = new File(FileUtility
						.getNextAvailableFileName(tmpfile.getAbsolutePath()));
			}
			if (!isInsideTempDir(tmpfile)) {
				Log.e(TAG, "getFilePath tmpfile is outside of cache folder");
				return null;
			}
			if (DBG) {
				Log.d(TAG, "getFilePath tmpfile:" + tmpfile.getAbsolutePath());
			}
			is = getContentResolver().openInputStream(contentUri);
			if (is != null) {
				bufferedOut = new BufferedOutputStream(
						new FileOutputStream(tmpfile));
				// Copies in 1 MB chunks until read returns -1. filePath is set only after the
				// final flush, so a failed copy returns null.
				byte[] buf = new byte[1024 * 1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					bufferedOut.write(buf, 0, len);
				}
				bufferedOut.flush();
				filePath = tmpfile.getAbsolutePath();
			} else {
				Log.e(TAG, "is == null");
				filePath = null;
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, "getFilePath FileNotFoundException:" + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			filePath = null;
			Log.e(TAG, "getFilePath Exception:" + e.toString());
		} finally {
			// Both streams are closed in finally, and close errors are ignored so they can't
			// replace the result.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}

			if (bufferedOut != null) {
				try {
					bufferedOut.close();
				} catch (Exception e2) {
				}
			}
		}
		return filePath;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. Requiring base plus a
	 * separator rejects tempDir itself and siblings sharing its prefix: with base /c/up,
	 * "/c/up/../x" becomes "/c/x" and fails, and "/c/upX/a" fails too.
	 */
	private boolean isInsideTempDir(File file) throws IOException {
		String base = tempDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

	private void addSyncTask(final Uri contentUri, final String cloudType) {
		Log.d(TAG, "addSyncTask contentUri:" + contentUri);
		new AsyncTask<Void, Long, String>() {
			protected String doInBackground(Void... params) {
				String result = null;
                if (contentUri.toString().startsWith("file://")) {
					result = contentUri.getPath();
				} else if (contentUri.toString().startsWith("content://mobisocial.osm")) {
					// Takes the blob id from the URI and cuts the "?localOnly=" query:
					// ".../blobs/abc?localOnly=true" becomes "abc", copied as "abc.jpg".
					String fileName = contentUri.toString().replace(
							"content://mobisocial.osm/blobs/", "");
					int index = fileName.indexOf("?localOnly=");
					if (index != -1) {
						fileName = fileName.substring(0, index);
					}
					Log.d(TAG, "addSyncTask fileName:" + fileName);
					File tmpfile = new File(tempDir.getAbsolutePath()
							+ File.separator + fileName + ".jpg");
					result = getFilePath(contentUri, tmpfile);
				} else if (contentUri.toString()
						.startsWith(
								"content://com.android.providers.downloads.documents")) {
					String fileName = null;
					Cursor cursor = null;
					try {
						if (!tempDir.exists()) {
							tempDir.mkdirs();
						}
						cursor = getContentResolver().query(contentUri, null,
								null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							// Download documents are copied under their provider display name;
							// with no name the result is null and addTask ignores it.
							fileName = cursor.getString(cursor
									.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						}
						Log.d(TAG, "addSyncTask file Name:" + fileName);
						if (fileName != null && fileName.length() != 0) {
							File tmpfile = new File(tempDir.getAbsolutePath()
									+ File.separator + fileName);
							result = getFilePath(contentUri, tmpfile);
						} else {
							result = null;
						}

					} catch (Exception e) {
						Log.e(TAG, "addSyncTask Exception:" + e.toString());
						result = null;
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

				} else {
					Cursor cursor = null;
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						cursor = getContentResolver().query(contentUri, proj,
								null, null, null);
						if (cursor != null) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if (cursor.moveToFirst()) {
								result = cursor.getString(column_index);
							}
						}
					} catch (Exception e) {
						// If the DATA lookup throws, the URI's own path is used instead.
						Log.e(TAG, "addSyncTask 11 Exception:" + e.toString());
						result = contentUri.getPath();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				return result;
			}

			protected void onPostExecute(String result) {

				if (DBG) {
                    Log.d(TAG, "addSyncTask result:" + result + ", cloudType:"
						+ cloudType);
                }
				// Homecloud sync tasks need a sync folder; without one the resolved file is not
				// queued.
				if (cloudType.equals("homecloud")) {
					if (contentUri != null && getSyncFolder() != null) {
						addTask(getSyncFolder(), result, cloudType, false);
					}
				} else {
					if (contentUri != null) {
						addTask(null, result, cloudType, false);
					}
				}

			};
		}.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Stores the instance for static use, then dispatches on the command extra for the type given
	 * in "cloudtype". Without a type, the service schedules its own stop after 2 seconds. Its
	 * startId is passed along, so the stop is skipped if another request arrives first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    context = this;

		if (intent != null) {
			String command = intent.getStringExtra("data_key_command");
			String cloudType = intent.getStringExtra("cloudtype");
			if(cloudType == null){
                Message msg = mHomeCloudHandler.obtainMessage(MSG_DESTROYSERVICE,
                        startId, 0);
                mHomeCloudHandler.sendMessageDelayed(msg, 2000);
                return super.onStartCommand(intent, flags, startId);
            } else {
        	    if(DBG){
        		    Log.d(TAG, "onStartCommand command = " + command);
        	    }
        	    if( command != null && command.length() > 0){
                    if(command.equals("command_turn_on")){
            		    if(DBG){
            			    Log.d(TAG, "onStartCommand(), command turn on for " + cloudType);
            		    }
            		    setEnable(true, cloudType);
                    } else if(command.equals("command_turn_off")){
                	    if(DBG){
                		    Log.d(TAG, "onStartCommand(), command turn off for " + cloudType);
                	    }
                	    // Turning a type off also stops the service at once, for every cloud type.
                	    setEnable(false, cloudType);
                	    stopSelf();
                    } else if(command.equals("command_add_task")){
                        String appType = intent.getStringExtra("app_type");
                        Log.d(TAG, "onStartCommand appType:" + appType);
                        // The share app type supplies a list of real file paths. Any other add
                        // request supplies one URI in the intent data, which addSyncTask has to
                        // resolve first.
                        if (appType != null && appType.length() != 0
                                && appType.equals("share")) {
                            ArrayList<String> path_flag = intent
                                    .getStringArrayListExtra("real_path");
                            for (String path : path_flag) {
                                addShareTask(path, cloudType);
                            }
                        } else {
                            Uri uri = intent.getData();
                            addSyncTask(uri, cloudType);
                        }
                    } else if(command.equals("command_remove_account")){
                        if(DBG) Log.d(TAG, "onStartCommand(),remove account!");
                        // After clearing the account, the same delayed, startId-guarded stop is
                        // scheduled.
                        cleanAccountInfo(cloudType);
                	    Message msg = mHomeCloudHandler.obtainMessage(MSG_DESTROYSERVICE,
                                startId, 0);
                        mHomeCloudHandler.sendMessageDelayed(msg, 2000);
                    }
        	    }
            }
        } else{
			if(DBG){
				Log.d(TAG, "onStartCommand, intent is null");
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Queues a file for the given type and then calls startTask. If no account of the type exists,
	 * the path is null or the network fails the Wi-Fi-only setting, the file is dropped, not
	 * deferred. Homecloud tasks are also written to DbManager so onCreate can restore them.
	 */
	private void addTask(HcFolder curFolder, String file_path, String cloudType, boolean isShare) {
		Log.d(TAG, "addTask isShare:" + isShare + ", checkAccountUseful(mCloudType):" + checkAccountUseful(cloudType) + ", file_path:" + file_path);
		try {
			if (checkAccountUseful(cloudType) && file_path != null) {
				boolean bWifiOnly = getWifiOnly();
				if (((bWifiOnly && isWifiConnected()) || (!bWifiOnly && isNetworkConnected()) )){
					
					File file = new File(file_path);
					if(file.getParentFile() != null){
						if(DBG){
							Log.d(TAG, "folder name ="+file.getParentFile().getName() +",folder path="+file.getPath());
						}
						
						if(cloudType.equals("homecloud")){
							if(DBG){
								Log.d(TAG,"in addTask,add homecloud task. isShare:" + isShare);
							}
//							A path containing "Camera" whose parent folder is not "Camera" queues every file of that parent folder.
							if(file.getPath().contains("Camera") && !file.getParentFile().getName().equals("Camera")){
								
								File[] files = file.getParentFile().listFiles();
								if (files != null && files.length > 0) {
									for (int i = 0; i < files.length; i++) {
										if(DBG){
											Log.d(TAG,"file ="+files[i].getPath());
										}
										
										for (UploadTask item : mHcTasksList) {
											if(item.getFilePath().equals(files[i].getPath())
													&& item.getCloudType().equals("homecloud")){
												if(DBG){
													Log.w(TAG,"task is exist for HomeCloud!!!");
												}
											}
										}
										
										UploadTask task = new UploadTask(curFolder,files[i].getPath(),"homecloud");
										task.setShare(isShare);
										mHcTasksList.add(task);
										mDbManager.addTask(curFolder, files[i].getPath());
										// Only the first refreshToken call starts a fetch; later
										// ones return because the pending flag or token is already
										// set.
										refreshToken("homecloud", false);
										currentUploadSize += 1;
									}
									notifycationStatus(currentUploadSize, currentFinishSize);
								}
							}else{
								Log.d(TAG, "in single upload,mHcTasksList size=" + mHcTasksList.size());
								File tmpfile = new File(file_path);
								long len = tmpfile.length();
								boolean bUploadLimitedStatus = getUploadLimitedStatus();
								Log.d(TAG, "len=" + len + ", uploadLimitedStatus:" + bUploadLimitedStatus);
								// Only non-share files are limited, and only with the limit
								// setting on: a 60 MB file gives 62,914,560 bytes, which is above
								// 52,428,800 for a 50 MB limit, so it is dropped.
								if(!isShare && bUploadLimitedStatus && len > AUTO_UPLOAD_LIMITED){
									if (DBG) {
										Log.d(TAG,"in addTask(),filesize is larger than limited,Limit:"
														+ ConstantValues.AUTOUPLOAD_LIMITED + "MB.");
									}
									return;
								}
								// A path already queued is not added again; for homecloud the
								// check compares the path alone.
								for (UploadTask item : mHcTasksList) {
									if(item.getFilePath().equals(file_path)){
										if(DBG){
											Log.w(TAG,"task is exist for HomeCloud!!!");
										}
										return;
									}
								}
								UploadTask task = new UploadTask(curFolder, file_path, "homecloud");
								task.setShare(isShare);
								mHcTasksList.add(task);
								// Persisting the task lets it survive a restart, since onCreate
								// reloads it for the saved sync folder.
								mDbManager.addTask(curFolder, file_path);
								refreshToken("homecloud", false);
								currentUploadSize += 1;
								notifycationStatus(currentUploadSize, currentFinishSize);
							}	
						}else{
							if(DBG){
								Log.d(TAG,"in addTask,add aucloud task.");
							}
//							A path containing "Camera" whose parent folder is not "Camera" queues every file of that parent folder.
							if(file.getPath().contains("Camera") && !file.getParentFile().getName().equals("Camera")){
								File[] files = file.getParentFile().listFiles();
								if (files != null && files.length > 0) {
									for (int i = 0; i < files.length; i++) {
										if(DBG){
											Log.d(TAG,"file ="+files[i].getPath());
										}
										for (UploadTask item : mAuTasksList) {
											if(item.getFilePath().equals(files[i].getPath())
													&& item.getCloudType().equals("aucloud")){
												if(DBG){
													Log.w(TAG,"task is exist for AuCloud!!!");
												}
											}
										}
										UploadTask task = new UploadTask(curFolder,files[i].getPath(),"aucloud");
										mAuTasksList.add(task);
										refreshToken("aucloud", false);
										currentUploadSize += 1;
									}
									notifycationStatus(currentUploadSize, currentFinishSize);
								}
							}else{
								// aucloud duplicates are matched by path and cloud type, and the
								// task goes only to memory.
								for (UploadTask item : mAuTasksList) {
									if(item.getFilePath().equals(file_path) 
											&& item.getCloudType().equals("aucloud")){
										if(DBG){
											Log.w(TAG,"task is exist for AuCloud!!!");
										}
										return;
									}
								}
								UploadTask task = new UploadTask(curFolder, file_path, "aucloud");
								mAuTasksList.add(task);
								refreshToken("aucloud", false);
								currentUploadSize += 1;
								notifycationStatus(currentUploadSize, currentFinishSize);
							}
						}

	                    // startTask returns at once if an upload of the type is already in flight
	                    // or its token hasn't arrived; run() calls it again when the token comes.
	                    startTask();
					}
				}
			}
		} catch (Exception e) {
			// Any exception here is logged and that file is not queued.
			Log.e(TAG, "addTask Exception:" + e.toString());
		}
	}
	
    private boolean isCurrentTaskRunning(String cloudtype) {
        if(cloudtype.equals("homecloud")){
            return mHcCurUploadTask != null ;
        } else {
            return mAuCurUploadTask != null ;
        }
    }

    /**
     * Asks the storage service to remove the in-flight request, built from the same owner, device
     * and fixed message id as the upload, then empties the whole queue of that type. Without an
     * in-flight task only the queue is cleared.
     */
    private void cancelTask(String cloudtype) {
        if(cloudtype.equals("homecloud")){
            if (mHcCurUploadTask != null) {
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(6,
                        mHcCurUploadTask.getHcFolder().getOwnerId(), mHcTokenString);
                storageObj.setDeviceId(mHcCurUploadTask.getHcFolder().getDeviceId());
                MsgObj msgObj = new MsgObj(storageObj);
                msgObj.setMsgId(taskMsgId);
                sendRemoveTaskMessage(msgObj);
            } else {
                if(DBG) {
                    Log.d(TAG, "in cancleTask,cancle task fail mHcCurUploadTask is null.");
                }
            }
            mHcTasksList.clear();
        } else {
            if (mAuCurUploadTask != null) {
                MsgObj.StorageObj storageObj = new MsgObj.StorageObj(8,
                        "", mAuTokenString);
                MsgObj msgObj = new MsgObj(storageObj);
                msgObj.setMsgId(taskMsgId);
                sendRemoveTaskMessage(msgObj);
            } else {
                if(DBG) {
                    Log.d(TAG, "in cancleTask,cancle task fail mAuCurUploadTask is null.");
                }
            }
            mAuTasksList.clear();
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The enable flags live in Settings.System as "1" or "0"; a missing value or any other string
	 * counts as off. A null type is treated as homecloud, and an unknown type is always off.
	 */
	public boolean getEnable(String cloudType) {
	    String enableString = null;
	    if(cloudType == null){
	        cloudType = "homecloud";
	    }
	    if(cloudType.equals("aucloud")){
	        enableString = Settings.System.getString(getContentResolver(), "setting_autoupload_aucloud");
	    } else if(cloudType.equals("homecloud")){
	        enableString = Settings.System.getString(getContentResolver(), "setting_autoupload_homebox");
	    }
		return (enableString != null && enableString.equals("1"));
	}

	/**
	 * Writes only when the value changes and returns whether it did. Turning a type on also
	 * fetches its token and calls startTask; turning it off does not touch queued tasks.
	 */
	public boolean setEnable(boolean isEnable, String cloudType) {
		boolean lastSetting = getEnable(cloudType);
		if(DBG){
			Log.d(TAG, "setEnable , isEnable=" + isEnable + " lastSettings=" + lastSetting + " for " + cloudType);
		}
		if (isEnable != lastSetting) {
			String isenableString = "0";
			if (isEnable) {
				isenableString = "1";
			}
			if (DBG) {
				Log.d(TAG, "isenableString=" + isenableString);
			}
			if (cloudType.equals("aucloud")) {
				Settings.System.putString(getContentResolver(),
						"setting_autoupload_aucloud",
						isenableString);
			} else if (cloudType.equals("homecloud")) {
				Settings.System.putString(getContentResolver(),
						"setting_autoupload_homebox",
						isenableString);
			}
			if (isEnable) {
				refreshToken(cloudType, false);
				startTask();
			}
			return true;
		}
		return false;
	}

	public boolean getWifiOnly() {
		// Wi-Fi-only defaults to true when never set.
		return mSharedPreferences.getBoolean("wifionly", true);
	}

	public boolean setWifiOnly(boolean isWifiOnly) {
		if(DBG) Log.d(TAG, "try to set WiFi Only to " + isWifiOnly);
		boolean lastSettings = getWifiOnly();
		if (isWifiOnly != lastSettings) {
			if(DBG) Log.d(TAG, "really set WiFi Only to " + isWifiOnly);
			Editor editor = mSharedPreferences.edit();
			editor.putBoolean("wifionly", isWifiOnly);
			editor.commit();
            // Switching Wi-Fi-only on while a homecloud upload runs without Wi-Fi cancels the
            // whole homecloud queue. In every other case the homecloud token is refreshed and the
            // queues are resumed.
            if(isCurrentTaskRunning("homecloud") && isWifiOnly && !isWifiConnected()){
                cancelTask(mHcCurUploadTask.getCloudType());
            } else {
                refreshToken("homecloud", false);
                startTask();
            }
			return true;
		}
		return false;
	}

	public HcFolder getSyncFolder() {
		return mCurSyncFolder;
	}

	public HcFolder getShareFolder() {
		return mCurShareFolder;
	}

	/**
	 * Accepts only a valid folder that differs from the current one, and returns whether it
	 * changed. Replacing an existing folder wipes both the stored and in-memory homecloud tasks,
	 * share tasks included. The same owner keeps the token; a new owner or a first folder forces a
	 * fresh token, because tokens are fetched per owner account.
	 */
	public boolean setSyncFolder(HcFolder syncFolder) {
		HcFolder lastSettings = getSyncFolder();
		if (DBG) {
			Log.d(TAG, " ----------- setSyncFoldor start -----------");
			Log.d(TAG, "    syncFolder = " + syncFolder);
			Log.d(TAG, "    syncFolder.isValid() = " + syncFolder.isValid());
			Log.d(TAG, "    lastSettings = " + lastSettings);
			if (lastSettings != null) {
				Log.d(TAG, "    !lastSettings.equals(syncFolder) = "
						+ (!lastSettings.equals(syncFolder)));
			}
			Log.d(TAG, " ----------- setSyncFoldor end -----------");
		}
		if (syncFolder != null && syncFolder.isValid()
				&& (lastSettings == null || !lastSettings.equals(syncFolder))) {
			// Persisted before the field is swapped, so a restart after this point restores the
			// new folder.
			saveSyncFolder(syncFolder);
			mCurSyncFolder = syncFolder;
			if (lastSettings != null) {
				if (DBG) {
					Log.d(TAG,
							"clean all task, because the folder has been changed");
				}
				mDbManager.cleanAll();
				mHcTasksList.clear();
			}
            if(lastSettings != null && syncFolder.getOwnerId().equals(lastSettings.getOwnerId())){
                refreshToken("homecloud", false);
            }else{
                refreshToken("homecloud", true);
            }
            startTask();
			return true;
		}
		return false;
	}

	/**
	 * Same acceptance, queue-clearing and token rules as setSyncFolder, but the share folder is
	 * never persisted.
	 */
	public boolean setShareFolder(HcFolder shareFolder) {
		HcFolder lastSettings = getShareFolder();
		if (DBG) {
			Log.d(TAG, " ----------- setShareFoldor start -----------");
			Log.d(TAG, "    shareFolder = " + shareFolder);
			Log.d(TAG, "    hcFolder.isValid() = " + shareFolder.isValid());
			Log.d(TAG, "    lastSettings = " + lastSettings);
			if (lastSettings != null) {
				Log.d(TAG, "    !lastSettings.equals(shareFolder) = "
						+ (!lastSettings.equals(shareFolder)));
			}
			Log.d(TAG, " ----------- setShareFoldor end -----------");
		}
		if (shareFolder != null && shareFolder.isValid()
				&& (lastSettings == null || !lastSettings.equals(shareFolder))) {
			mCurShareFolder = shareFolder;
			if (lastSettings != null) {
				if (DBG) {
					Log.d(TAG,
							"clean all task, because the folder has been changed");
				}
				mDbManager.cleanAll();
				mHcTasksList.clear();
			}
            if(lastSettings != null && shareFolder.getOwnerId().equals(lastSettings.getOwnerId())){
                refreshToken("homecloud", false);
            }else{
                refreshToken("homecloud", true);
            }
            startTask();
			return true;
		}
		return false;
	}

	/**
	 * The hc_sync_folder flag says whether fields were saved. Missing fields read as empty
	 * strings, and the folder is returned only if HcFolder.isValid accepts the result; otherwise
	 * the return is null.
	 */
	public HcFolder readSyncFolder() {
		boolean hasSyncFolder = mSharedPreferences.getBoolean(
				"hc_sync_folder", false);
		if (hasSyncFolder) {
			String ownerId = mSharedPreferences.getString(
					"hc_sync_ownerId", "");
			String deviceId = mSharedPreferences.getString(
					"hc_sync_device_id", "");
			String deviceName = mSharedPreferences.getString(
					"hc_sync_device_name", "");
			String folderId = mSharedPreferences.getString(
					"hc_sync_folder_id", "");
			String folderName = mSharedPreferences
					.getString("hc_sync_folder_name", "");
			HcFolder hcFolder = new HcFolder(ownerId, deviceId, deviceName,
					folderId, folderName);
			if (hcFolder.isValid()) {
				return hcFolder;
			}
		}
		return null;
	}

	/**
	 * All fields and the flag go into one commit, which writes synchronously, so readSyncFolder
	 * never sees the flag without the fields.
	 */
	private void saveSyncFolder(HcFolder hcFolder) {
		Editor editor = mSharedPreferences.edit();
		editor.putString("hc_sync_ownerId",
				hcFolder.getOwnerId());
		editor.putString("hc_sync_device_id",
				hcFolder.getDeviceId());
		editor.putString("hc_sync_device_name",
				hcFolder.getDeviceName());
		editor.putString("hc_sync_folder_id",
				hcFolder.getFolderId());
		editor.putString("hc_sync_folder_name",
				hcFolder.getFolderName());
		editor.putBoolean("hc_sync_folder", true);
		editor.commit();
	}
	
	/**
	 * Only adjusts the shared counters. A total of -1 marks a failure: finished goes back to 0 and
	 * the total becomes what is still queued, so 3 queued with 1 finished and then a failure
	 * leaves total 2 and finished 0. Equal totals mean the batch is done and both reset; other
	 * values change nothing.
	 */
	@SuppressLint("NewApi")
	private void notifycationStatus(int totalsize, int finshsize){
	    if(totalsize == -1){
	        currentFinishSize = 0;
	        currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
	    } else if( totalsize == finshsize ){
	        currentFinishSize = 0;
	        currentUploadSize = 0;
	    }
	}
	
	public void saveUploadLimitedStatus(boolean ishavelimited){
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean("hc_upload_limited",
				ishavelimited);
		editor.commit();
		
	}

	/**
	 * The size limit is off by default.
	 */
	public boolean getUploadLimitedStatus(){
		return mSharedPreferences.getBoolean(
				"hc_upload_limited", false);
	}

	/**
	 * Runs when an account is removed. Each branch acts only if this instance last requested a
	 * token for that type, shown by a non-null current account. Both branches cancel the in-flight
	 * upload, drop both folders, reset the counters and call finish() on
	 * AutoUpdateSetting.instance when it is set.
	 */
	public void cleanAccountInfo(String cloudtype){
	    if(cloudtype.equals("aucloud")){

	        if(mAuCurAccount != null){
	            if(mAuCurUploadTask != null){
	                cancelTask(mAuCurUploadTask.getCloudType());
	            }
	            mAuCurAccount = null;
	            mCurSyncFolder = null;
	            mCurShareFolder = null;
	            currentFinishSize = 0;
	            currentUploadSize = 0;
	            if(AutoUpdateSetting.instance != null){
	                AutoUpdateSetting.instance.finish();
	            }
	        }
	    } else if(cloudtype.equals("homecloud")){
	        if(mHcCurAccount != null){
	            // Clearing the editor wipes every key in this service's preferences: the saved
	            // sync folder, Wi-Fi-only and the size-limit setting.
	            Editor editor = mSharedPreferences.edit();
	            editor.clear();
	            editor.commit();
	            setEnable(false, "homecloud");
	            if(mHcCurUploadTask != null){
	                cancelTask(mHcCurUploadTask.getCloudType());
	            }
	            mHcCurAccount = null;
                mCurSyncFolder = null;
                mCurShareFolder = null;
                currentFinishSize = 0;
                currentUploadSize = 0;
                // Removes the stored homecloud tasks so onCreate won't restore them for a later
                // account.
                mDbManager.cleanAll();
                if(AutoUpdateSetting.instance != null){
                    AutoUpdateSetting.instance.finish();
                }
	        }
	    }
	}

	/**
	 * True when at least one account of the type's account type is registered. A non-null type
	 * other than the two known ones returns true without any lookup, and null returns false.
	 */
	public boolean checkAccountUseful(String cloudType){
		if(cloudType != null){
            if(cloudType.equals("aucloud")){
                if(DBG){
                    Log.d(TAG, "ConstantValues.CLOUD_TYPE_AU");
                }
                final Account[] aucloudaccounts = AccountManager.get(this).getAccountsByType("com.teltario.account.aucloud");
                if(aucloudaccounts.length == 0){
                    return false;
                }
            } else if(cloudType.equals("homecloud")){
                if(DBG){
                    Log.d(TAG, "ConstantValues.CLOUD_TYPE_HC");
                }
                final Account[] homebaccounts = AccountManager.get(this).getAccountsByType("com.teltario.account.asusservice");
                if(homebaccounts.length == 0){
                    return false;
                }
		    }
			return true;
		}

		return false;
	}
}
