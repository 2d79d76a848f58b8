/*
 * Lets the user browse folders on a remote storage device and pick one as the share destination,
 * then starts the auto-upload service with the paths passed in the launch intent. Startup runs as
 * a chain: an account is resolved, or a login is awaited through the account helper; then an auth
 * token is fetched and two services are bound, and the cloud service connection sends the first
 * device-list request. Replies come back to GetDeviceListHandler on the main thread. It fills
 * folderIdList, folderNameList and folderisCheckedHashMap, which folderListAdapter reads to draw
 * rows. Navigation state lives in currentPathString, currentDeviceId, currentFolderId and the
 * history lists. The history lists hold the saved path to the last chosen folder, which the
 * handler replays one level per reply before showing a listing. Applying a selection stores that
 * path in shared preferences, hands the folder to the auto-upload service and finishes the
 * activity.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoUploadSetShareFolder extends Activity {
	/**
	 * Static, so one helper is shared across instances; each onCreate replaces it with a new one
	 * bound to the current activity.
	 */
	private static AsusAccountHelper mAsusAccountHelper;
	public static final boolean DBG = ConstantValues.DBG;
	private static String TAG = "AutoUploadSetShareFolder.java";
	private AccountManager mAccountManager = null;
	ListView mListView;
	TextView pathStringTextView;
	String mUserId = null;
	String tokenString = null;
	String currentDeviceId = null;
	ImageView pathIconImageView;
	/**
	 * Encodes the view level: "" while devices are listed, "/" at a device root, otherwise
	 * slash-joined folder names such as "/Photos/Trip".
	 */
	String currentPathString = "";
	MenuItem createFolderItem;
	List<Account> accountList;
	List<String> deviceNameList;
	List<String> deviceIdList;
	List<String> folderIdList;
	List<String> folderNameList;

	/**
	 * Keyed by device id. Each DeviceMonitor's dirMap caches folder id to [name, parentId,
	 * hasChild]; back navigation reads the parent from it, and applying a selection reads the
	 * folder name.
	 */
	HashMap<String, DeviceMonitor> deviceContentHashMap;
	/**
	 * Maps each currently listed folder id to its radio state. The adapter receives this same map
	 * as isSelect, and getFolderList clears it before each new listing.
	 */
	HashMap<String, Boolean> folderisCheckedHashMap;
	ArrayAdapter<String> adapter;
	folderListAdapter folderAdapter;
	String currentFolderId;
	private Account mCurAccount;
	/**
	 * Set true by getDeviceList only when a network is available; while false, getFolderList
	 * clears the listing but sends no request.
	 */
	boolean needToUpdate = false;
	private ProgressBar mProgressBar;
	/**
	 * True while the rows are device names; the list's item-click listener only acts in that
	 * state.
	 */
	private boolean isDeviceListShow = true;
	private Messenger mCloudService = null;
	private Messenger mClientMessenger = null;
	private MsgObj.StorageObj[] storages = null;
	/**
	 * Id of the previously chosen folder. It pre-checks that folder's radio and opens the action
	 * mode once, then it is cleared.
	 */
	private String historyFolderId = null;
	private String historyFolderName = null;
	private String historyDeviceId = null;
	/**
	 * Saved path from the device root down to the chosen folder's parent, as parallel id and name
	 * lists; folder-name taps append to it and back taps pop it.
	 */
	private List<String> historyFolderIdList;
	private List<String> historyFolderNameList;
	private AutoUploadService mAutoUploadService;
	private ActionMode applyActionMode;
	/**
	 * While true, folder replies are not shown; instead the next history folder is requested, with
	 * countForBrowseHistoryFolder as the index of that next entry.
	 */
	private boolean isBrowseHistoryFolder = true;
	private int countForBrowseHistoryFolder = 0;
	private ExecutorService mIOTaskExecutor;
	/**
	 * Raised by the helper's bind-success callback and polled by the background task in
	 * handleAccount.
	 */
	private boolean isBindAsusAccountSuccess = false;
	private SharedPreferences mSharedHistoryFolderPreferences;
	/**
	 * Set just before a login is started so that the next token-get callback goes on to read
	 * accounts, instead of only restoring the list view.
	 */
	private boolean isLoginAsusAccount = false;
	
	/**
	 * Turns account-helper callbacks into state changes for the activity.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper {
		public MyAsusAccountHelper(Context context) {
			super(context);
		}

		/**
		 * A bind-success command only raises the flag. Any other command stores the token, even if
		 * the account name or type is missing. The later steps need both: a token-get either
		 * continues the pending login (accounts are re-read and handled) or, after a token
		 * refresh, only hides the progress bar and shows the list again.
		 */
		@Override
		protected void HandleTokenRequest (Bundle bnd) {
			if (bnd != null) {
				String command = bnd.getString("TOKEN_ACTION_COMMAND");
				if (DBG) {
					Log.d(TAG, "command:" + command);
				}
				if ("bind_asus_account_success".equals(command)) {
					isBindAsusAccountSuccess  = true;
				} else {
					String accountType = bnd.getString("accountType");
					String accountName = bnd.getString("authAccount");	
					tokenString = bnd.getString("authtoken");
		
					if(accountName != null && accountType != null) {
						if ("token_action_get".equals(command)) { 
							Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token isLoginAsusAccount:" + isLoginAsusAccount);
							if (isLoginAsusAccount) {
								isLoginAsusAccount = false;
								Account[] mAccounts = mAccountManager.getAccountsByType ("com.teltario.account.asusservice");
								if (mAccounts == null || mAccounts.length == 0) {
									showToast();
								} else {
									executeAccout (mAccounts);
								}
							} else {
								if (mProgressBar != null ) {
									mProgressBar.setVisibility(View.GONE);
								}
								if (mListView != null) {
									if (!mListView.isShown()){
										mListView.setVisibility(View.VISIBLE);
									}
								}
							}
						} else if ("token_action_is_login".equals(command)) { 
							if (DBG) {
								Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
							}
						} else {
							if (DBG) {
								Log.d(TAG, "MyAsusAccountHelper command other");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the cloud service binder in a Messenger, so the token must be set before binding.
	 * Connecting sends the first device-list request.
	 */
	private ServiceConnection mRemoteConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCloudService = new Messenger(service);
			getDeviceList();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			mCloudService = null;
		}
	};
	
	/**
	 * Local binder to the auto-upload service; the reply handler discards every message while this
	 * is null.
	 */
	private ServiceConnection mAUserviceConn = new ServiceConnection() {
	    public void onServiceDisconnected(ComponentName name) {
	         mAutoUploadService = null;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
			mAutoUploadService = ((AutoUploadService.LocalBinder) service).getService();
	    }
	};
	
	@SuppressLint("HandlerLeak")
	private class GetDeviceListHandler extends Handler {
		MsgObj msgObj = null;
		@Override
		public void handleMessage(Message msg) {
			// A reply arriving before both services are bound is dropped, not queued.
			if (mAutoUploadService == null || mCloudService == null) {
				return;
			}
			switch (msg.what) {
			case 120: {
				if (DBG) {
					Log.d(TAG, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
				}
				Bundle data = msg.getData();
				// The bundle needs MsgObj's class loader so the parcelable can be unmarshalled.
				data.setClassLoader(MsgObj.class.getClassLoader());
				msgObj = data.getParcelable("bundle_key_msgobj");
				if (msgObj.getResultCode() == 1) {
					storages = msgObj.getStorageObjs();
					if (DBG) {
						Log.d(TAG, "storages.length=" + storages.length);
					}
					if (storages.length == 0) {
						Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device,
								Toast.LENGTH_LONG).show();
					}
					// Appends to the device lists; back-navigation code replaces them with new
					// lists before asking again, so entries don't repeat.
					for (int i = 0; i < storages.length; i++) {
						deviceIdList.add(storages[i].getDeviceId());
						deviceNameList.add(storages[i].getStorageName());
					}

					String[] str = new String[deviceNameList.size()];
					for (int i = 0; i < deviceNameList.size(); i++) {
						str[i] = deviceNameList.get(i);
						if (DBG) {
							Log.d(TAG, "device[" + i + "]=" + str[i] + "\n");
						}

					}

					adapter = new ArrayAdapter<String>(
							AutoUploadSetShareFolder.this, android.R.layout.simple_list_item_1,
							str);
					// With exactly one device the chooser is skipped: for a single device "X" the
					// path becomes "/", its id becomes current, and its root is requested. The
					// break leaves the progress bar up until that folder reply arrives.
					if (deviceNameList.size() == 1) {
						isDeviceListShow = false;
						currentPathString = "/";
						currentDeviceId = deviceIdList.get(0);
						setDeviceContent();
						Log.d (TAG, "handleMessage deviceNameList.size() == 1 and go to getFolderList");
						/* The device id is new, then clean sync folder history. */
						if (!currentDeviceId.equals(historyDeviceId)) {
							historyFolderIdList.clear();
							historyFolderNameList.clear();
							historyFolderId = null;
							historyFolderName = null;
							historyDeviceId = null;
							countForBrowseHistoryFolder = 0;
							isBrowseHistoryFolder = false;
						}
						getFolderList(currentDeviceId, "");
						break;
					}
					// Row positions match deviceIdList, so the item-click listener maps a position
					// straight to a device id.
					mListView.setAdapter(adapter);
					pathIconImageView
							.setImageResource(R.drawable.asus_ep_ic_path_root);
					pathStringTextView.setText("");
					setDeviceContent();
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					if (mListView != null) {
						if (!mListView.isShown()) {
							mListView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					Log.d(TAG, "msgObj.getErrMsg():"
							+ msgObj.getErrMsg());
					setImageViewClickable(true);
					// Error 2 shows the invalid-token notice and asks the helper to refresh the
					// token. The progress bar stays visible until the helper's token-get callback
					// hides it.
					if (msgObj.getErrMsg() == 2) {
						Toast.makeText(AutoUploadSetShareFolder.this, R.string.token_invalid, Toast.LENGTH_LONG).show();
						mAsusAccountHelper.refreshAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
 					} else {
						Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device,
								Toast.LENGTH_LONG).show();
						if (mProgressBar != null) {
							mProgressBar.setVisibility(View.GONE);
						}
						if (mListView != null) {
							if (!mListView.isShown()) {
								mListView.setVisibility(View.VISIBLE);
							}
						}
 					}
				}
				break;
			}
			case 104: {
				// Collects only this page's folders; large folders arrive over several replies and
				// are appended until one reports the end page.
				List<String> tmpFolderIdList = new ArrayList<String>();
				List<String> tmpFolderNameList = new ArrayList<String>();

				Bundle data = msg.getData();
				data.setClassLoader(MsgObj.class.getClassLoader());
				msgObj = data.getParcelable("bundle_key_msgobj");
				MsgObj.FileObj[] file = AWSMsgObjHelper.getGetFolderResponse(msgObj);
				if (msgObj != null && msgObj.getResultCode() == 1) {
					if (AutoUploadSetShareFolder.DBG) {
						Log.d(TAG, "msgObj.getFileObjFiles().length =" + msgObj.getFileObjFiles().length);
					}
					Log.d (TAG, "countForBrowseHistoryFolder:" + countForBrowseHistoryFolder + ", historyFolderIdList.size():" + historyFolderIdList.size());
					// Once the index has passed every history entry, replay is over and this reply
					// is shown normally.
					if (countForBrowseHistoryFolder >= historyFolderIdList.size()) {
						isBrowseHistoryFolder = false;
					}
					if (file == null) {
						if (DBG) {
							Log.d(TAG, "in AutoUploadSetShareFolder,CloudStorageServiceHandlerMsg,files is null.");
						}
						// A null listing becomes empty, so the loops below and the empty-folder
						// checks still run.
						file = new MsgObj.FileObj[0];
					}
					boolean isEndPage = msgObj.getEndPage();
					if (DBG) {
						Log.d(TAG, "tmpFile.length=" + file.length + ", isEndPage:" + isEndPage);
					}
					if (file.length != 0) {
						// Every entry shares one parent, the folder just listed; it becomes
						// currentFolderId for back navigation and folder creation. An empty
						// listing leaves it unchanged.
						currentFolderId = file[0].getParentId();
					}
					int fileCount = file.length;
					boolean isHasFolder = false;
					
					for (int i = 0; i < fileCount; i++) {
						if (file[i].getIsDirectory()) {
							isHasFolder = true;
							String folderid = file[i].getFileId();
							String parentid = file[i].getParentId();
							String haschild = file[i].getHasChild()?"true":null;
							String foldername = file[i].getFileName();
							// Expects setDeviceContent to have already made a DeviceMonitor for
							// currentDeviceId. Files are skipped; only directories are cached and
							// listed.
							deviceContentHashMap.get(currentDeviceId).dirMap.put(folderid, setFolderParament(parentid, haschild, foldername));
							tmpFolderIdList.add(folderid);
							tmpFolderNameList.add(foldername);
						}
					}
					// If a replayed folder has no subfolders, the saved path cannot go deeper.
					// Entries from the current index on are removed: with size 3 and index 1,
					// indices 2 and then 1 go, and index 0 stays.
					if (!isHasFolder) {
						/* Remove the rest of the history folder list if this folder has no sub folders. */
						if (isBrowseHistoryFolder) {
							isBrowseHistoryFolder = false;
							for (int i = historyFolderIdList.size() - 1; i >= countForBrowseHistoryFolder; i--) {
								Log.d (TAG, "remove foldername:" + historyFolderNameList.get(i) + ", folderid:" + historyFolderIdList.get(i));
								historyFolderIdList.remove(i);
								historyFolderNameList.remove(i);
							}
						}
					}
					Log.d (TAG, "isHasFolder:" + isHasFolder + ", isBrowseHistoryFolder:" + isBrowseHistoryFolder + ", currentPathString:" + currentPathString);
					if (!isBrowseHistoryFolder) {
						if (DBG) {
							Log.d(TAG, "currentFolderId=" + currentFolderId);
						}
						String[] str;
						if (tmpFolderNameList.size() == 0) {
							str = new String[0];
						} else {
							str = new String[tmpFolderNameList.size()];
						}
						for (int i = 0; i < tmpFolderNameList.size(); i++) {
							str[i] = tmpFolderNameList.get(i);
							if (DBG) {
								Log.d(TAG, "str[" + i + "]=" + str[i]);
							}
						}
						
						// Pages accumulate here: getFolderList clears these lists only when a new
						// folder is requested.
						folderIdList.addAll(tmpFolderIdList);
						Log.d (TAG, "MSG_CLOUD_RESPONE_FOLDER_LIST folderIdList.size():" + folderIdList.size());
						folderNameList.addAll(tmpFolderNameList);
	
						// Only this page's new entries get a flag: with 5 from earlier pages and 3
						// now, indices 5 to 7 are set. The saved folder id is checked and the rest
						// are unchecked.
						for (int i = folderIdList.size() - str.length; i < folderIdList.size(); i++) {
							if ((historyFolderId != null) && (historyFolderId.equals(folderIdList.get(i)))) {
								folderisCheckedHashMap.put(folderIdList.get(i),true);
								if (DBG) {
									Log.d (TAG, "folder[" + i + "] is sync folder:true.");
								}
							} else {
								folderisCheckedHashMap.put(folderIdList.get(i),false);
								if (DBG) {
									Log.d (TAG, "folder[" + i + "] is sync folder:false.");
								}
							}
						}
						// The UI is unlocked and redrawn only once the last page is in. Folder
						// creation is offered only inside a folder, not at "/" or in the device
						// list.
						if (isEndPage) {
							setImageViewClickable(true);
							// An empty folder has nothing to select, so an open apply action mode
							// is closed.
							if ((file.length == 0) && (applyActionMode != null)) {
								applyActionMode.finish();
							}
							if ((mProgressBar != null ) && mProgressBar.isShown()) {
								mProgressBar.setVisibility(View.GONE);
							}
							if (mListView != null) {
								if (!mListView.isShown()) {
									mListView.setVisibility(View.VISIBLE);
								}
							}
							if (!currentPathString.equals("/") && !currentPathString.equals("")) {
								createFolderItem.setVisible(true);
							} else {
								createFolderItem.setVisible(false);
							}
							if (DBG) {
								Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
							}
							pathStringTextView.setText(currentPathString);
							folderAdapter.notifyDataSetChanged();
						}
					} else {
						// Replay step: at the end page, the next history name is appended to the
						// path ("/" gives "/Photos", "/Photos" gives "/Photos/Trip") and that
						// folder is requested without being shown.
						if (isEndPage) {
							if (historyFolderIdList != null) {
								Log.d (TAG, "mRemoteConn getFolderList historyFolderIdList.get(" + countForBrowseHistoryFolder + "):" + historyFolderIdList.get(countForBrowseHistoryFolder) + ", historyFolderNameList.get(countForBrowseHistoryFolder):" + historyFolderNameList.get(countForBrowseHistoryFolder));
								if (currentPathString.equals("/")) {
									currentPathString = currentPathString + historyFolderNameList.get(countForBrowseHistoryFolder);
								} else {
									currentPathString = currentPathString + "/" + historyFolderNameList.get(countForBrowseHistoryFolder);
								}
								currentFolderId = historyFolderIdList.get(countForBrowseHistoryFolder);
								getFolderList(currentDeviceId, historyFolderIdList.get(countForBrowseHistoryFolder));
							}
						}
					}
					// Counts each finished listing. With 2 history entries, the root reply asks
					// for entry 0 (count becomes 1), that reply asks for entry 1 (count 2), and
					// the next reply sees 2 >= 2 and is displayed.
					if (isEndPage) {
						countForBrowseHistoryFolder++;
					}
				} else {
					// A failure stops any replay. Error 6990 gets the offline notice; every other
					// failure code gets the no-folder notice.
					setImageViewClickable(true);
					isBrowseHistoryFolder = false;
					if (msgObj.getResultCode() != 1) {
						int errorCode = msgObj.getErrMsg();
						Log.d (TAG, "errorCode:" + errorCode);
						if (errorCode == 6990) {
							Toast.makeText(AutoUploadSetShareFolder.this,
									AutoUploadSetShareFolder.this.getResources().getString(
											R.string.homecloud_offline), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(AutoUploadSetShareFolder.this,
									AutoUploadSetShareFolder.this.getResources().getString(
											R.string.Notice_no_folder), Toast.LENGTH_LONG).show();
						}

					}
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					if (mListView != null) {
						if (!mListView.isShown()){
							mListView.setVisibility(View.VISIBLE);
						}
					}
					// A failure at a device root returns to the device-list state with an empty
					// path; the next check then leaves "" alone.
					if (currentPathString.equals("/")) {
						isDeviceListShow = true;
						currentPathString = "";
						if (applyActionMode != null) {
							applyActionMode.finish();
						}
					}
					// The failed request had already appended its folder name, so the last segment
					// is dropped: "/Photos/Trip" becomes "/Photos".
					if (!currentPathString.equals("/") && !currentPathString.equals("")) {
						currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
					}
	
					if (DBG) {
						Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
					}
					pathStringTextView.setText(currentPathString);
				}
				break;
			}
			// A successful create re-lists currentFolderId so the new folder appears; a failure
			// only restores the list view.
			case 111: {
				Bundle createData = msg.getData();
				createData.setClassLoader(MsgObj.class.getClassLoader());
				msgObj = createData.getParcelable("bundle_key_msgobj");
				if (msgObj.getResultCode() == 1) {
					mProgressBar.setVisibility(View.GONE);
					if (mListView != null) {
						if (!mListView.isShown()){
							mListView.setVisibility(View.VISIBLE);
						}
					}

					getFolderList(currentDeviceId, currentFolderId);
				} else {
					if (DBG) {
						Log.d(TAG, "Create Folder Failed,errCode="
								+ msgObj.getErrMsg());
					}
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					if (mListView != null) {
						if (!mListView.isShown()){
							mListView.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}

		}
	}

	private void showToast () {
		Toast.makeText(this,
				"no account",
				Toast.LENGTH_LONG).show();
	}
	/**
	 * Lists, history and the adapter are all set up before handleAccount starts the account, token
	 * and binding chain that produces replies.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoup_setsyncfolder);
		
		mAccountManager = AccountManager.get(this);
		mAsusAccountHelper = new MyAsusAccountHelper(this);
		mAsusAccountHelper.onActivityCreated();
		
		mListView = (ListView) findViewById(R.id.device_list);
		mProgressBar = (ProgressBar) findViewById(R.id.loadingprogress);
		pathStringTextView = (TextView) findViewById(R.id.pathstring);
		pathIconImageView = (ImageView) findViewById(R.id.pathicon);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Paths that are passed unchanged to the auto-upload service when a folder is applied.
			realPathList = extras.getStringArrayList("share_path_list");
		}
		accountList = new ArrayList<Account>();
		deviceNameList = new ArrayList<String>();
		deviceIdList = new ArrayList<String>();
		folderIdList = new ArrayList<String>();
		folderNameList = new ArrayList<String>();

		historyFolderIdList = new ArrayList<String>();
		historyFolderNameList = new ArrayList<String>();
		deviceContentHashMap = new HashMap<String, DeviceMonitor>();
		folderisCheckedHashMap = new HashMap<String, Boolean>();
		
		mClientMessenger = new Messenger(new GetDeviceListHandler());
		historyFolderId = null;
		historyFolderName = null;
		historyDeviceId = null;
		countForBrowseHistoryFolder = 0;
		isBrowseHistoryFolder = true;
		mSharedHistoryFolderPreferences = getSharedPreferences(ConstantValues.SHARE_HISTORY_FOLDER_PREFERENCES, MODE_PRIVATE);
		historyDeviceId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, null);
		// Stored entries 0 to count-2 are path id/name pairs and entry count-1 is the chosen
		// folder id alone. With count 3, ids 0 and 1 become history and id 2 becomes
		// historyFolderId. Path entries with a null id are skipped.
		int count = mSharedHistoryFolderPreferences.getInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, 0);
		if (count > 0) {
			for (int i = 0; i < count - 1; i++) {
				historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, null);
				historyFolderName = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, null);
				if(historyFolderId != null) {
					historyFolderIdList.add(historyFolderId);
					historyFolderNameList.add(historyFolderName);
				}
			}
			historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + (count - 1), null);
		}
		Log.d (TAG, "onCreate count:" + count + ", historyFolderId:" + historyFolderId + ", historyDeviceId:" + historyDeviceId);
		// One background thread; handleAccount runs its login polling task on it.
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
		
		folderAdapter = new folderListAdapter(AutoUploadSetShareFolder.this, folderisCheckedHashMap);
		mListView.setAdapter(folderAdapter);
		
		// Starts the account lookup whenever no user id or token is known yet.
		if (mUserId == null || tokenString == null) {
			handleAccount();
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only device rows react here; folder rows handle taps through listeners on their
				// name and radio views.
				if (isDeviceListShow) {
					isDeviceListShow = false;
					currentPathString = "/";
					if (DBG) {
						Log.d(TAG, "in mListView onClick,show root path.");
					}

					currentDeviceId = deviceIdList.get(position);
					/* The device id is new, then clean sync folder history. */
					if (!currentDeviceId.equals(historyDeviceId)) {
						historyFolderIdList.clear();
						historyFolderNameList.clear();
						historyFolderId = null;
						historyFolderName = null;
						historyDeviceId = null;
						countForBrowseHistoryFolder = 0;
						isBrowseHistoryFolder = false;
					}
					getFolderList(currentDeviceId, "");
				}
			}
		});

		pathIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (DBG) {
					Log.d(TAG, "in pathIconImageView onClick,path:"
							+ currentPathString);
				}
				// At a device root, back returns to the device list: fresh device lists, cleared
				// history, and a new device request.
				if (currentPathString.equals("/")) {
					isDeviceListShow = true;
					createFolderItem.setVisible(false);
					currentDeviceId = null;
					deviceNameList = new ArrayList<String>();
					deviceIdList = new ArrayList<String>();
					historyFolderIdList.clear(); // clear all the history folderId and folderName
					historyFolderNameList.clear();
					getDeviceList();
				} else {
					if (!currentPathString.equals("")) {
						// Drops the last path segment: "/Photos/Trip" becomes "/Photos", and
						// "/Photos" becomes "", which is then re-listed as the root "/".
						currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
					}
					if (currentPathString.equals("")) {
						if (DBG) {
							Log.d (TAG, "in pathIconImageView onClick,back to root dir.");
						}
						historyFolderIdList.clear(); // clear all the history folderId and folderName
						historyFolderNameList.clear();
						// With no current device the root cannot be listed, so devices are fetched
						// again.
						if (currentDeviceId == null) {
							Log.d (TAG, "get device list again!");
							isDeviceListShow = true;
							createFolderItem.setVisible(false);
							deviceNameList = new ArrayList<String>();
							deviceIdList = new ArrayList<String>();
							getDeviceList();
						} else  {
							currentPathString = "/";
							getFolderList(currentDeviceId, "");
						}
						
					} else {
						// Going up one level pops the deepest history entry, keeping history in
						// step with the path.
						int folderIdSize = historyFolderIdList.size(); // back to upper level
						Log.d(TAG, "folderIdSize:" + folderIdSize);
						if (folderIdSize > 0) {
							historyFolderIdList.remove(folderIdSize - 1);
							historyFolderNameList.remove(folderIdSize - 1);
						} else {
							historyFolderIdList.clear(); // clear all the history folderId and folderName
							historyFolderNameList.clear();
						}
						// The parent comes from the dirMap cache; if the current folder isn't
						// cached, the exception is logged and no request is sent.
						try {
							// index 1 of the folder parameters is the parent id
							getFolderList(currentDeviceId, deviceContentHashMap
									.get(currentDeviceId).dirMap.get(currentFolderId)
									.get(1));
						} catch (Exception e) {
							Log.e (TAG, "Exception e.toString():" + e.toString());
						}
						
					}
				}
			}
		});

		// Stays disabled until a reply arrives; getDeviceList also disables it while a request is
		// pending.
		pathIconImageView.setClickable(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The browse state is not saved.
	}

	/**
	 * Stores the create-folder item for the reply handler, which shows it only inside a folder. It
	 * starts hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(R.string.setsharefoldertitle);
		getMenuInflater().inflate(R.menu.syncfoldermenu, menu);
		createFolderItem = menu.findItem(R.id.add_new_folder);
		createFolderItem.setVisible(false);
		updateColorfulTextView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateColorfulTextView();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (item.getItemId() == R.id.add_new_folder) {
			if (DBG) {
				Log.d(TAG, "in onOptionsItemSelected,create new folder!");
			}
			// The new folder is created under currentFolderId, the folder being shown; an empty
			// name sends nothing.
			final EditText filename = new EditText(this);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.autoupcreatefolder)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(filename)
					.setPositiveButton(R.string.btn_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (filename.getText().toString() != null
											&& !filename.getText().toString().isEmpty()) {
										createFolder(
												currentFolderId,
												filename.getText().toString());
										dialog.dismiss();
									}
								}
							}).setNegativeButton(R.string.cancle, null)
					.create();

			dialog.show();
		}

		// Also reached after the create-folder dialog is shown, so the superclass result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	private volatile Handler mMainHandler = null;
	/**
	 * Lazily creates one main-looper handler. The volatile field and the second null check under
	 * the lock stop two threads from each creating one.
	 */
	private Handler getMainHandler() {
		if (mMainHandler == null) {
			synchronized (this) {
				if(mMainHandler == null) {
					mMainHandler = new Handler(Looper.getMainLooper()); 
				}
			}
		}
		return mMainHandler;
	}
	/**
	 * The change is posted to the main looper, so the view is only touched on the UI thread,
	 * whichever thread calls this.
	 */
	private void setImageViewClickable (final boolean isClickable) {
		getMainHandler().post(new Runnable() {
			public void run() {
				pathIconImageView.setClickable(isClickable);
			}
		});
	}
	
	/**
	 * Binds the cloud service and the auto-upload service, trying each bind twice. If either bind
	 * is still refused, the list view is restored, a notice is shown and onDestroy is called
	 * directly.
	 */
	private void doBindService() {
		
		Intent i = new Intent();
		Intent j = new Intent();
		i.setClassName(CloudStorageService.PACKAGE_NAME,
				"com.teltario.service.cloudstorage.CloudStorageService");
		boolean isSuccessForBindToCFS = this.bindService(i, mRemoteConn, Context.BIND_AUTO_CREATE);
		if (!isSuccessForBindToCFS) {
			isSuccessForBindToCFS = this.bindService(i, mRemoteConn, Context.BIND_AUTO_CREATE);
		}
		
		j.setClassName(CloudStorageService.PACKAGE_NAME, 
				"com.teltario.service.cloudstorage.autoupload.AutoUploadService");
		boolean isSuccessForBindToAutoUploadService = this.bindService(j, mAUserviceConn, Context.BIND_AUTO_CREATE);
		if (!isSuccessForBindToAutoUploadService) {
			isSuccessForBindToAutoUploadService = this.bindService(j, mAUserviceConn, Context.BIND_AUTO_CREATE);
		}
		if (!(isSuccessForBindToAutoUploadService && isSuccessForBindToCFS)) {
			
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);	
			}
			if(mListView != null){
				if(!mListView.isShown()){
					
					mListView.setVisibility(View.VISIBLE);
				}
			}
			
			// Duration 1 is the platform's Toast.LENGTH_LONG.
			Toast.makeText(this, R.string.Fail_to_bind_service, 1).show();
			onDestroy();
		} 
	}

	/**
	 * With no network, needToUpdate is cleared, which also blocks later folder requests. With no
	 * token or no cloud messenger, only a notice is shown. Otherwise a code 21 request with user
	 * and token is sent, and the list is hidden behind the progress bar until case 120 replies.
	 */
	private void getDeviceList() {
		if (DBG) {
			Log.d(TAG, "getDeviceList");
		}
		if (checkNetWork(this)) {
			needToUpdate = true;

			if (tokenString == null || tokenString.equals("") || mCloudService == null) {
				if (tokenString == null) {
					Log.e(TAG, "in getDeviceList,token is null.");
				}
				Toast.makeText(this, R.string.Notice_no_device,
						Toast.LENGTH_LONG).show();
			} else {
				setImageViewClickable(false);
				Message msg = Message
						.obtain(
								null,
								21);
				Bundle data = new Bundle();
				int mCloudType = 6;
				MsgObj msgObj = new MsgObj (new MsgObj.StorageObj(mCloudType, mUserId, tokenString));	
				msgObj.setArgument("1");
				data.putParcelable("bundle_key_msgobj", msgObj);
				msg.replyTo = mClientMessenger;
				msg.setData(data);

				try {
					mCloudService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mProgressBar.setVisibility(View.VISIBLE);
				if (mListView != null) {
					if (mListView.isShown()) {
						mListView.setVisibility(View.GONE);
					}
				}
			}
		} else {
			needToUpdate = false;
		}
	}

	/**
	 * Clears the current listing and closes the action mode even when no request is sent. An empty
	 * fileId asks for the device root; any other id asks for that folder's children. Both message
	 * objects are built and one is chosen.
	 */
	public void getFolderList(String deviceId, String fileId) {
		Log.d (TAG, "getFolderList needToUpdate:" + needToUpdate);
		folderIdList.clear();
		folderNameList.clear();
		folderisCheckedHashMap.clear();
		
		if (applyActionMode != null) {
			applyActionMode.finish();
		}
		
		if (needToUpdate) {
			Message msg = Message
					.obtain(
							null,
							8);
			Bundle data = new Bundle();
			int mCloudType = 6;
			if (tokenString == null) {
				Log.e (TAG, "in getFolderList,token is null.");
				Toast.makeText(this, R.string.Notice_no_folder,
						Toast.LENGTH_LONG).show();
				return;
			}
			MsgObj.StorageObj obj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
			obj.setDeviceId(deviceId);
			final MsgObj msgObj = AWSMsgObjHelper.createGetRootFolderMsgObj(obj);
			final MsgObj data1 = AWSMsgObjHelper.createGetChildFolderMsgObj(obj, fileId);
			// Both branches set the same back icon: from a device root, back returns to the device
			// list.
			if (fileId.equals("")) {
				if (DBG) {
					Log.d(TAG, "List root dir.");
				}
				pathIconImageView
						.setImageResource(R.drawable.path_back_selector);
				data.putParcelable("bundle_key_msgobj", msgObj);

			} else {
				if (DBG) {
					Log.d(TAG, "List sub dir.");
				}

				pathIconImageView
						.setImageResource(R.drawable.path_back_selector);
				data.putParcelable("bundle_key_msgobj", data1);

			}
			
			msg.replyTo = mClientMessenger;
			msg.setData(data);
			try {
				mCloudService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (mProgressBar != null) {
				if (!mProgressBar.isShown()) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			if (mListView != null) {
				if (mListView.isShown()) {
					mListView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sends a code 16 request to create filename under fileParentId on the current device; the
	 * reply arrives as case 111. Without a token it only logs.
	 */
	public void createFolder(String fileParentId, String filename) {
		Message msg = Message.obtain(null,
				16);
		Bundle data = new Bundle();
		int mCloudType = 6;
		
		if (tokenString == null) {
			Log.e (TAG, "in createFolder,token is null.");
		} else {
			
			MsgObj.StorageObj obj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
			obj.setDeviceId(currentDeviceId);
			if (AutoUploadSetShareFolder.DBG) {
				Log.d(TAG, "fileParentId =" + fileParentId);
			}
			final MsgObj msgObj = AWSMsgObjHelper.createCreateFolderMsgObj(obj, fileParentId,
					filename);
			data.putParcelable("bundle_key_msgobj", msgObj);
			msg.replyTo = mClientMessenger;
			msg.setData(data);
			try {
				mCloudService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			mProgressBar.setVisibility(View.VISIBLE);
			if (mListView != null) {
				if (mListView.isShown()) {
					mListView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Per-device state; dirMap is the folder cache filled by folder replies.
	 */
	public class DeviceMonitor {
		String devicename;
		String userId;
		String currentFolderId;
		HashMap<String, List<String>> dirMap = new HashMap<String, List<String>>();
	}

	/**
	 * Makes a monitor for each listed device that has none yet. When needToUpdate is set, it also
	 * refreshes the user, current folder and name, taking the name from the same index in
	 * deviceNameList.
	 */
	public void setDeviceContent() {
		if (deviceIdList != null) {
			for (int i = 0; i < deviceIdList.size(); i++) {
				if (deviceContentHashMap.get(deviceIdList.get(i)) == null) {
					DeviceMonitor deviceMonitor = new DeviceMonitor();
					deviceMonitor.userId = mUserId;
					deviceMonitor.currentFolderId = "";
					deviceContentHashMap.put(deviceIdList.get(i), deviceMonitor);
				}
				if (needToUpdate) {
					deviceContentHashMap.get(deviceIdList.get(i)).userId = mUserId;
					deviceContentHashMap.get(deviceIdList.get(i)).currentFolderId = currentFolderId;
					deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList
							.get(i);
				}
			}
		}
	}

	/**
	 * The order is fixed: index 0 is the name and index 1 the parent id, which back navigation and
	 * apply read by position.
	 */
	public List<String> setFolderParament(String parentid, String haschild,
			String foldername) {
		List<String> paraList = new ArrayList<String>();
		paraList.add(foldername);
		paraList.add(parentid);
		paraList.add(haschild);
		return paraList;
	}

	/**
	 * True only when an active network exists and reports itself available; a missing connectivity
	 * service counts as offline.
	 */
	private boolean checkNetWork(Context mContext) {
		ConnectivityManager manager;
		boolean result = false;
		manager = (ConnectivityManager) mContext.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null) {
				if (networkinfo.isAvailable()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Sizes two placeholder views to the status-bar and action-bar heights. It is rerun on
	 * configuration changes because those heights can change, for example on rotation.
	 */
	private void updateColorfulTextView() {
		TextView tvStatusBarColorful = (TextView) findViewById(R.id.tvStatusBarColorful);
		TextView tvActionBarColorful = (TextView) findViewById(R.id.tvActionBarColorful);
		int statusH = getStatusBarHeight();
		int actionbarH = getActionBarHeight();
		tvStatusBarColorful.setHeight(statusH);
		tvStatusBarColorful.setBackgroundColor(getResources().getColor(R.color.statusbar_color));
		tvActionBarColorful.setHeight(actionbarH);
		tvActionBarColorful.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
	}

	/**
	 * Returns 0 when the platform dimension is missing or the window is on a secondary display.
	 */
	private int getStatusBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int result = 0;
		// Only the default display has a status bar.
		if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size attribute to a dimension resource id, then reads it
		// in pixels.
		getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		return getResources().getDimensionPixelSize(tv.resourceId);
	}

	/**
	 * Attached to each inflated row as its tag, so recycled rows skip the view lookups.
	 */
	public final class ViewHolder {

		public TextView foldername;
		public RadioButton selectRadio;

	}

	/**
	 * Draws one row per entry in folderIdList and folderNameList. isSelect is the same map object
	 * as folderisCheckedHashMap, so a radio change is seen by the apply action.
	 */
	public class folderListAdapter extends BaseAdapter {

		private LayoutInflater listContainer;
		HashMap<String, Boolean> isSelect;

		public folderListAdapter(Context context,
				HashMap<String, Boolean> isSelect) {
			this.listContainer = LayoutInflater.from(context);
			this.isSelect = isSelect;
		}

		@Override
		public int getCount() {
			return folderIdList.size();
		}

		@Override
		public Object getItem(int position) {
			return folderIdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = listContainer.inflate(
						R.layout.folderlist_item, null);
				holder = new ViewHolder();
				holder.foldername = (TextView) convertView
						.findViewById(R.id.folder_name);
				holder.selectRadio = (RadioButton) convertView
						.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// The flag is unboxed directly; case 104 gives every listed id a flag before notifying
			// the adapter.
			if (folderisCheckedHashMap.get(folderIdList.get(position))) {
				if (DBG) {
					Log.d (TAG, "getView folderIdList.get(position):" + folderIdList.get(position) + "is checked!");
				}
				holder.selectRadio.setChecked(true);
			} else {
				holder.selectRadio.setChecked(false);
			}
			
			if (DBG) {
				Log.d(TAG, "getView historyFolderId:" + historyFolderId + ", position:" + position + ", folderIdList.get(position):" + folderIdList.get(position) 
						+ ", filename:" + folderNameList.get(position) + ", folderIdList.size():" + folderIdList.size());
			}
			
			// The restored selection opens the action mode once; clearing historyFolderId stops
			// later redraws from opening it again.
			if ((historyFolderId != null) && (historyFolderId.equals(folderIdList.get(position)))) {
				historyFolderId = null;
				startActionMode(mSetSyncFolderCallback);
			}
			holder.foldername.setText(folderNameList.get(position));

			// A name tap goes one level down: the folder becomes current, its name is added to the
			// path and to history, and its children are requested.
			holder.foldername.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					historyFolderId = null;
					currentFolderId = folderIdList.get(position);
					if (DBG) {
						Log.d(TAG,
								"in mListView onClick,show sub-dir path.path="
										+ currentPathString);
					}
					if (currentPathString.equals("/")) {
						currentPathString = currentPathString
								+ folderNameList.get(position);
					} else {
						currentPathString = currentPathString
								+ "/" + folderNameList.get(position);
					}
					if (DBG) {
						Log.d(TAG, "currentDeviceId:" + currentDeviceId + ", currentFolderId:" + currentFolderId);
					}
					
					if (DBG) {
						Log.d(TAG, "path:" + currentPathString);
					}
					
					historyFolderIdList.add(currentFolderId);
					historyFolderNameList.add(folderNameList.get(position));
					getFolderList(currentDeviceId, currentFolderId);
				}
			}); 
			// Toggles this folder and clears every other flag, so at most one folder is selected.
			// The action mode then opens or closes to match the new state.
			holder.selectRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DBG) {
						Log.d (TAG, "on checkbox click position:" + position
								+ ", filename:" + folderNameList.get(position) 
								+ ", fileid:" + folderIdList.get(position));
					}
					historyFolderId = null;
					isSelect.put(folderIdList.get(position), !isSelect.get(folderIdList.get(position)));
					for (int i = 0; i < folderIdList.size(); i++) {
						if (i != position) {
							isSelect.put(folderIdList.get(i), false);
						}
						if (DBG) {
							Log.d(TAG, "i=" + i + ","
									+ isSelect.get(folderIdList.get(i)).toString());
						}
					}
					folderAdapter.notifyDataSetChanged();
					if (!isSelect.get(folderIdList.get(position))) {
						if (applyActionMode != null) {
							applyActionMode.finish();
						}
					} else {
						startActionMode(mSetSyncFolderCallback);
					}
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only services whose connection delivered a binder are unbound; the helper is then
		// released.
		if(mAutoUploadService != null) unbindService(mAUserviceConn);
		if(mCloudService != null)  unbindService(mRemoteConn);
		mAsusAccountHelper.onDestroy();
		super.onDestroy();
	}

	private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.syncfolderactionmode, menu);
			// The mode is kept so listing changes and radio clears can finish it.
			applyActionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		// Takes the checked folder, builds the share folder from the device name and the cached
		// folder name, and saves the path. The service is started with realPathList and the
		// activity finishes, whether or not a folder was selected.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			if (item.getItemId() == R.id.apply_setsyncfolder) {
				String selectFolderId = "";
				// The loop bound is the flag map's size, which equals the listing size because
				// each listed id has exactly one flag.
				for (int i = 0; i < folderisCheckedHashMap.size(); i++) {
					if (folderisCheckedHashMap.get(folderIdList.get(i))) {
						selectFolderId = folderIdList.get(i);
					}
				}
				if (!selectFolderId.equals("")) {
					// index 0 of the folder parameters is the folder name
					HcFolder hcFolder = new HcFolder(mUserId, currentDeviceId, deviceContentHashMap
							.get(currentDeviceId).devicename, selectFolderId,
							deviceContentHashMap.get(currentDeviceId).dirMap
									.get(selectFolderId)
									.get(0));
					if (mAutoUploadService != null) {
						if (historyFolderIdList != null) {
							SharedPreferences.Editor editor = mSharedHistoryFolderPreferences.edit();
							editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, currentDeviceId);
							int size = historyFolderIdList.size();
							Log.d (TAG, "historyFolderIdList.size():" + size + ", selectFolderId:" + selectFolderId + ", currentDeviceId:" + currentDeviceId);
							for (int i = 0; i < size; i++) {
								editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, historyFolderIdList.get(i));
								editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, historyFolderNameList.get(i));
							}
							// Writes the format onCreate reads back: with 2 path folders, ids and
							// names 0 and 1, the selected id at 2 and count 3.
							editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + size, selectFolderId);
							editor.putInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, size + 1);
							editor.commit();
						}
						mAutoUploadService.setShareFolder(hcFolder);
					} else {
						Log.e (TAG, "in apply click,mAutoUploadService is dead.");
					}
				}
				// Start the service to handle the shared files.
				Intent i = new Intent();
				i.setClassName(CloudStorageService.PACKAGE_NAME, 
						"com.teltario.service.cloudstorage.autoupload.AutoUploadService");
				i.putExtra("data_key_command", "command_add_task");
				i.putExtra("cloudtype", "homecloud");
				i.putExtra("app_type", "share");
				i.putStringArrayListExtra ("real_path", realPathList);
				startService(i);
				ret = true;
				finish();
			}
			return ret;
		}

	};
	
	/**
	 * Null unless the launch intent carried a share path list.
	 */
	ArrayList<String> realPathList = null;

	/**
	 * With an account present, it is handled at once. Otherwise a background task waits up to 20
	 * polls of 500 ms (10 s) for the bind flag, then resets it and starts a login on the main
	 * thread. The login's token-get callback then handles the accounts.
	 */
	public void handleAccount() {
		Account[] mAccounts = mAccountManager.getAccountsByType ("com.teltario.account.asusservice");
		if (mAccounts == null || mAccounts.length == 0) {
			new AsyncTask<Void, Long, Boolean> () {

				private boolean result = false;
				@Override
				protected Boolean doInBackground(Void... params) {
					int counter = 0;
					try {
						while (!isBindAsusAccountSuccess && counter <= 19) {
							Thread.sleep(500);
							counter++;
						}
						if (DBG) {
							Log.d(TAG, "counter:" + counter);
						}
						isBindAsusAccountSuccess = false;
						result = true;
					} catch (InterruptedException e) {
						Log.e (TAG, "executeShare error:" + e.toString());
					} catch (Exception e) {
						Log.e (TAG, "executeShare Exception error:" + e.toString());
					}
					return result;
				}
				protected void onPostExecute(Boolean result) {

					// Runs even when the wait timed out or was interrupted; the flag tells the
					// token-get callback to continue with account handling.
					isLoginAsusAccount = true;
					mAsusAccountHelper.login("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
						
				}
			}.executeOnExecutor(mIOTaskExecutor);
		} else {
			executeAccout(mAccounts);
		}
	}
	
	/**
	 * Appends the accounts to accountList. One account is used at once; several open a chooser
	 * dialog whose pick calls getAccountByUserId.
	 */
	private void executeAccout (Account[] mAccounts) {
		
		Toast.makeText(this,
				R.string.setsharefoldertoast,
				Toast.LENGTH_LONG).show();
		for (Account account : mAccounts) {
			accountList.add(account);
		}
		if (accountList.size() == 0) {
			if (DBG) {
				Log.d(TAG, "In AutoUpdateSetting getAccoutList,No user login!");
			}

		} else if (accountList.size() == 1) {
			Account account = accountList.get(0);
			getAccountByUserId(account.name);
		} else {
			Bundle bundle = new Bundle();
			String[] accoutListArray = new String[accountList.size()];
			for (int i = 0; i < accountList.size(); i++) {
				accoutListArray[i] = accountList.get(i).name;
			}
			bundle.putStringArray("accoutlist", accoutListArray);
			/* Let the user pick one of the accounts. */
			showDialog(24580, bundle);

		}
		
	}

	/**
	 * Makes the matching account current and asks for its auth token without a failure
	 * notification. AccountManager runs the callback on the main thread because no handler is
	 * given. A token starts service binding, which leads to the device request.
	 */
	public void getAccountByUserId(String userid) {

		if ((accountList.size() == 0) || (userid == "")) {
			if (DBG) {
				Log.d(TAG, "In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
			}
			return;
		}
		for (int i = 0; i < accountList.size(); i++) {

			Account account = accountList.get(i);
			String accountname = account.name;
			if (accountname.equals(userid)) {
				mCurAccount = account;
				mUserId = account.name;
				mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae",
						null, false, new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bundle = future.getResult();
							if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								tokenString = bundle
										.getString(AccountManager.KEY_AUTHTOKEN);
								Bundle data = new Bundle();
								data.putString("userid", mUserId);
								data.putString("token", tokenString);
								doBindService();

							} else {
								if (DBG) {
									Log.d(TAG, "in run tokenString don't get.");
								}
							}

						} catch (OperationCanceledException e) {
							e.printStackTrace();
						} catch (AuthenticatorException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, null);

			}
		}
	}

	/**
	 * Builds the account chooser with the first name preselected; picking a name resolves that
	 * account and closes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog;
		switch (id) {
		case 24580: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.accoutdialogtitle);
			final String[] array = args.getStringArray("accoutlist");
			// The chosen account is used to get the token
			builder.setSingleChoiceItems(array, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indicates the index of the item in the list
							getAccountByUserId(array[which]);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

}
