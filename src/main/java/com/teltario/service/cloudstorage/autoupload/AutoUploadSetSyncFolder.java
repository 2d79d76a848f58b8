/*
 * Lets the user pick a folder on a remote storage device as the auto-upload sync folder. The user
 * id and token come from the intent extras or from AccountManager; the activity then binds a
 * Messenger-based cloud storage service and the local AutoUploadService. Once the cloud service
 * connects, it sends a device-list request. GetDeviceListHandler receives the device-list,
 * folder-list and create-folder replies and rebuilds the ListView. Navigation state lives in
 * shared fields (currentPathString, currentDeviceId, currentFolderId and each device's dirMap
 * cache). Checking a folder's radio button opens an action mode whose apply item saves the folder,
 * optionally enables auto upload, queues fileUri and finishes.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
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

public class AutoUploadSetSyncFolder extends Activity {

    @SuppressWarnings("unused")
    public static final boolean DBG = ConstantValues.DBG;
    private static String tag = "AutoUploadSetSyncFolder.java";

    /**
     * Filled from the "userid" extra or from the chosen AccountManager account name, and sent with
     * every request inside a StorageObj.
     */
    String mUserId = null;
    /**
     * Set from the "token" extra, the AccountManager token callback, or the account helper's token
     * reply. Every request carries it, and getDeviceList refuses to send when it is null or empty.
     */
    String tokenString = null;
    /**
     * Device whose folders are being browsed; stays null while the device list is shown. Folder
     * replies write into this device's dirMap entry.
     */
    String currentDeviceId = null;
    /**
     * Parent id of the first entry in the latest folder reply, or the id of the folder row just
     * tapped. createFolder uses it as the parent, and the back icon looks up its parent in dirMap.
     */
    String currentFolderId;
    /**
     * Navigation state as well as display text: "" means the device list, "/" means a device root,
     * and deeper levels look like "/A/B". Tapping rows appends names; the back icon strips the
     * last segment.
     */
    String currentPathString = "";
    ListView mListView;
    private ProgressBar mProgressBar;
    List<Account> accountList;
    TextView pathStringTextView;
    ImageView pathIconImageView;
    /**
     * From the "fileuri" extra. It stays "" when the intent has no extras and becomes null only
     * when the extras lack the key. On apply, a non-null value is parsed and queued as an upload
     * task.
     */
    String fileUri = "";
    /**
     * From the "setenable" extra. Apply enables auto upload once and then clears the flag, so a
     * second apply does not enable it again.
     */
    private boolean setAutoUploadEnable = false;
    /**
     * Static, so it holds whichever helper the most recent onCreate built; onDestroy releases that
     * helper.
     */
    private static AsusAccountHelper mAsusAccountHelper;

    /**
     * deviceNameList and deviceIdList are parallel and indexed by list position. The device-list
     * reply appends to them, so they are replaced with new lists before each reload.
     */
    List<String> deviceNameList;
    List<String> deviceIdList;
    /**
     * Parallel folder id and name lists for the folder currently shown. getFolderList clears them,
     * reply pages append to them, and folderListAdapter reads them directly.
     */
    List<String> folderIdList;
    List<String> folderNameList;
    /**
     * Device id to DeviceMonitor. setDeviceContent creates the entries, and the folder-list reply
     * writes into the entry for currentDeviceId, so that entry must exist before a folder reply
     * arrives.
     */
    HashMap<String, DeviceMonitor> deviceContentHashMap;
    /**
     * Folder id to radio checked state. The same map object is passed to folderListAdapter as
     * isSelect, so changes made through either name are seen by both.
     */
    HashMap<String, Boolean> folderisCheckedHashMap;
    /**
     * Set by getDeviceList from the network check. getFolderList returns at once while it is
     * false, and setDeviceContent refreshes device fields only while it is true.
     */
    boolean needToUpdate = false;
    /**
     * True while the list shows devices. The list item listener acts only in this state; folder
     * rows handle their own taps.
     */
    private boolean isDeviceListShow = true;
    private AccountManager mAccountManager;
    private Account mCurAccount;
    ArrayAdapter<String> adapter;
    MenuItem createFolderItem;
    private Messenger mCloudService = null;
    private Messenger mClientMessenger = null;
    private AutoUploadService mAutoUploadService;
    private MsgObj.StorageObj[] storages = null;
    /**
     * Created lazily by getMainHandler; volatile so the double-checked null test sees a fully
     * built Handler from any thread.
     */
    private volatile Handler mMainHandler = null;
    /**
     * tryCounter and isRetry track token refreshes after a device-list reply with error 2.
     * Refreshing stops after three attempts, and both are reset on success or on any other error.
     */
    private int tryCounter = 0;
    private boolean isRetry = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The account helper is created and notified before any binding or account lookup, because
        // the device-list retry path calls it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autoup_setsyncfolder);
        mAccountManager = AccountManager.get(this);
        mAsusAccountHelper = new MyAsusAccountHelper(this);
        mAsusAccountHelper.onActivityCreated();
        mListView = (ListView) findViewById(R.id.device_list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingprogress);
        pathStringTextView = (TextView) findViewById(R.id.pathstring);
        pathIconImageView = (ImageView) findViewById(R.id.pathicon);

        // Extras are optional; without them the account path below supplies the user id and token.
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        if (args != null) {
            this.mUserId = args.getString("userid");
            this.tokenString = args.getString("token");
            this.setAutoUploadEnable = args.getBoolean("setenable", false);
            this.fileUri = args.getString("fileuri");
        }
        // When no sync folder name is stored, the system setting "setting_autoupload_homebox" is
        // forced to "0". The missing key reads as "" through the default, so it counts as no
        // folder.
        SharedPreferences sp = getSharedPreferences("AutoUploadPreferences", Context.MODE_PRIVATE);
        if (sp != null) {
            boolean syncFolderisnull = sp.getString("hc_sync_folder_name", "").equals("") ? true : false;
            if (DBG) {
                Log.d(tag, "syncFolderisnull is " + syncFolderisnull);
            }
            if (syncFolderisnull) {
                Settings.System.putString(getContentResolver(), "setting_autoupload_homebox", "0");
            }
        }

        // All lists and maps exist before any binding starts, because the reply handler and
        // navigation code fill them without null checks.
        accountList = new ArrayList<Account>();
        deviceNameList = new ArrayList<String>();
        deviceIdList = new ArrayList<String>();
        folderIdList = new ArrayList<String>();
        folderNameList = new ArrayList<String>();
        deviceContentHashMap = new HashMap<String, DeviceMonitor>();
        folderisCheckedHashMap = new HashMap<String, Boolean>();

        // Built before binding so that sendMessage can set it as replyTo. The handler is created
        // on the main thread here, so every reply runs on the main thread.
        mClientMessenger = new Messenger(new GetDeviceListHandler());

        // Two mutually exclusive start paths: with both extras present the services are bound at
        // once; otherwise the account lookup fetches a token and binds afterwards.
        if (mUserId != null && tokenString != null) {
            doBindService();
        }
        if (mUserId == null || tokenString == null) {
            getAccoutList();
        }

        // Acts only while devices are listed. It sets the path to the device root and requests
        // that device's root folders; the reply writes into the entry that setDeviceContent
        // created when the device list was shown.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isDeviceListShow) {
                    isDeviceListShow = false;
                    currentPathString = "/";
                    if (DBG) {
                        Log.d(tag, "in mListView onClick,show root path.");
                    }
                    currentDeviceId = deviceIdList.get(position);
                    getFolderList(currentDeviceId, "");
                }

            }
        });

        // Back navigation, traced by path: at "/" it reloads the device list. At "/A" stripping
        // gives "", so the device root is listed again, or the device list when no device is set.
        // At "/A/B" stripping gives "/A", and the parent of currentFolderId is listed.
        pathIconImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (DBG) {
                    Log.d(tag, "in pathIconImageView onClick,path:" + currentPathString);
                }
                // From a device root, go back to the device list and hide folder creation.
                if (currentPathString.equals("/")) { // it's in root dir,will
                    // back to disk list
                    isDeviceListShow = true;
                    createFolderItem.setVisible(false);

                    currentDeviceId = null;
                    // Replaced with new lists because the device-list reply appends; reusing the
                    // old lists would show every device twice.
                    deviceNameList = new ArrayList<String>();
                    deviceIdList = new ArrayList<String>();
                    getDeviceList();
                } else {
                    if (!currentPathString.equals("")) {
                        // Drops the last segment: "/A/B" becomes "/A", and "/A" becomes "".
                        currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
                    }
                    if (currentPathString.equals("")) {// it's in root dir of
                        // sub-dir,may be go to
                        // root dir
                        if (DBG) {
                            Log.d(tag, "in pathIconImageView onClick,back to root dir.");
                        }
                        if (currentDeviceId == null) {
                            Log.d(tag, "get device list again!");
                            isDeviceListShow = true;
                            createFolderItem.setVisible(false);

                            deviceNameList = new ArrayList<String>();
                            deviceIdList = new ArrayList<String>();
                            getDeviceList();
                        } else {
                            currentPathString = "/";
                            getFolderList(currentDeviceId, "");
                        }

                    } else {// back to upper directory
                        // dirMap entries are [name, parentId, hasChild], so index 1 gives the
                        // parent folder id cached when the current folder was listed.
                        getFolderList(currentDeviceId, deviceContentHashMap.get(currentDeviceId).dirMap.get(currentFolderId)
                                .get(1));
                    }
                }
            }
        });

        // The icon stays inert until a folder end page or an error reply makes it clickable again
        // through setImageViewClickable.
        pathIconImageView.setClickable(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Styles the action bar and inflates the menu. The create-folder item is stored for the reply
     * handler and the path icon, which toggle its visibility; it starts hidden because no folder
     * is open yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle(R.string.autoupsettitle);

        getMenuInflater().inflate(R.menu.syncfoldermenu, menu);
        createFolderItem = menu.findItem(R.id.add_new_folder);
        createFolderItem.setVisible(false);
        // Sizes the coloured status bar and action bar strips once the action bar exists.
        updateColorfulTextView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the strip heights, since the action bar size can change with the
        // configuration.
        updateColorfulTextView();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Home acts as back. The add-folder item opens a name dialog, and super still runs for it and
     * supplies the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            if (item.getItemId() == R.id.add_new_folder) {
                if (DBG) {
                    Log.d(tag, "in onOptionsItemSelected,create new folder!");
                }
                final EditText filename = new EditText(this);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.autoupcreatefolder).setIcon(android.R.drawable.ic_dialog_info).setView(filename)
                        .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty name sends nothing. A non-empty name creates the folder under
                        // currentFolderId on currentDeviceId, and the reply (111) reloads that
                        // folder.
                        if (filename.getText().toString() != null && !filename.getText().toString().equals("")) {
                            createFolder(currentFolderId, filename.getText().toString());
                            dialogInterface.dismiss();
                        }
                    }
                }).setNegativeButton(R.string.cancle, null).create();
                dialog.show();
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Double-checked lazy creation of a Handler on the main looper; the synchronized block keeps
     * two threads from each creating one.
     */
    private Handler getMainHandler() {
        if (mMainHandler == null) {
            synchronized (this) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return mMainHandler;
    }

    /**
     * Posts to the main thread, so it can be called from any thread; the change takes effect after
     * the current main-thread work finishes.
     */
    private void setImageViewClickable(final boolean isClickable) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                pathIconImageView.setClickable(isClickable);
            }
        });
    }

    /**
     * Binds both the cloud storage service (Messenger) and AutoUploadService by explicit class
     * name. Each bind is tried a second time if the first returns false. If either still fails,
     * the list is shown again and a failure toast appears.
     */
    private void doBindService() {
        Intent bindIntent = new Intent();
        Intent bindAUIntent = new Intent();

        bindIntent.setClassName(CloudStorageService.PACKAGE_NAME, CloudStorageService.class.getName());
        // The first device-list request is sent from mRemoteConn.onServiceConnected, so nothing is
        // sent before mCloudService exists.
        boolean isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn, Context.BIND_AUTO_CREATE);
        if (!isSuccessForBindToCFS) {
            isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn, Context.BIND_AUTO_CREATE);
        }

        bindAUIntent.setClassName(CloudStorageService.PACKAGE_NAME, AutoUploadService.class.getName());
        boolean isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn, Context.BIND_AUTO_CREATE);
        if (!isSuccessForBindToAutoUploadService) {
            isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn, Context.BIND_AUTO_CREATE);
        }

        if (!isSuccessForBindToAutoUploadService || !isSuccessForBindToCFS) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mListView != null && !mListView.isShown()) {
                mListView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, R.string.Fail_to_bind_service, Toast.LENGTH_LONG).show();
            onDestroy();
        }
    }

    /**
     * Wraps the remote binder in a Messenger and immediately requests devices. Disconnecting nulls
     * mCloudService, which makes the reply handler drop all replies.
     */
    private ServiceConnection mRemoteConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCloudService = new Messenger(service);
            getDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCloudService = null;
        }
    };

    /**
     * Casts to AutoUploadService.LocalBinder, which works only for a binder returned in this
     * process. The folder reply handler and the apply action read the sync folder through this
     * reference.
     */
    private ServiceConnection mAUserviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAutoUploadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAutoUploadService = ((AutoUploadService.LocalBinder) service).getService();
        }
    };

    /**
     * Requests the device list (type 21). The reply arrives as message 120. When offline it
     * returns silently after clearing needToUpdate, which also blocks folder requests. A missing
     * or empty token, or an unbound service, produces a no-device toast instead.
     */
    private void getDeviceList() {
        if (DBG) {
            Log.d(tag, "getDeviceList");
        }
        if (checkNetWork(this)) {
            needToUpdate = true;
        } else {
            needToUpdate = false;
            return;
        }
        if ((tokenString == null) || (tokenString.equals("")) || (mCloudService == null)) {
            if (tokenString == null) {
                Log.e(tag, "in getDeviceList,token is null.");
            }
            Toast.makeText(this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
            return;
        }

        // Disabled so back navigation cannot start while the request is pending; each reply branch
        // re-enables it.
        setImageViewClickable(false);

        // request: get device list
        int type = 21;
        int mCloudType = 6;
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
        MsgObj msgObj = new MsgObj(storageObj);
        msgObj.setArgument("" + 1);
        sendMessage(type, msgObj);

        mProgressBar.setVisibility(View.VISIBLE);
        if (mListView != null && mListView.isShown()) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests one folder's children (type 8) for the given device. The reply arrives as message
     * 104, possibly over several pages. An empty fileId lists the device root; any other value
     * lists that folder. Nothing happens while needToUpdate is false.
     */
    public void getFolderList(String deviceId, String fileId) {
        if (!needToUpdate) {
            return;
        }
        // Cleared before sending because each reply page appends to these lists, and the adapter
        // is built only on the end page.
        folderIdList.clear();
        folderNameList.clear();
        folderisCheckedHashMap.clear();

        // request: get file list
        int type = 8;
        int mCloudType = 6;
        MsgObj.StorageObj storageObj;
        MsgObj msgObj;
        MsgObj msgObj2;

        if (tokenString == null) {
            Log.e(tag, "in getFolderList,token is null.");
            Toast.makeText(this, R.string.Notice_no_folder, Toast.LENGTH_LONG).show();
            return;
        } else {
            storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
            storageObj.setDeviceId(deviceId);
            msgObj = AWSMsgObjHelper.createGetRootFolderMsgObj(storageObj);
            if (DBG) {
                Log.d(tag, "in getFolderList = " + fileId);
            }
            // Both the root and the child messages are built, but only one of them is sent, chosen
            // by fileId below.
            msgObj2 = AWSMsgObjHelper.createGetChildFolderMsgObj(storageObj, fileId);
        }
        if (fileId.equals("")) { // list root dir
            if (DBG) {
                Log.d(tag, "List root dir.");
            }
            pathIconImageView.setImageResource(R.drawable.path_back_selector);
            sendMessage(type, msgObj);
        } else { // list sub dir
            if (DBG) {
                Log.d(tag, "List sub dir.");
            }
            pathIconImageView.setImageResource(R.drawable.path_back_selector);
            sendMessage(type, msgObj2);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        if (mListView != null && mListView.isShown()) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a create-folder request (type 16) under fileParentId on currentDeviceId. The reply
     * arrives as message 111. A null token only logs an error and leaves the list as it is.
     */
    public void createFolder(String fileParentId, String filename) {
        // request: create folder
        int type = 16;
        int mCloudType = 6;
        MsgObj.StorageObj storageObj;
        MsgObj msgObj;

        if (tokenString == null) {
            Log.e(tag, "in createFolder,token is null.");
            return;
        } else {
            storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
            storageObj.setDeviceId(currentDeviceId);
            if (DBG) {
                Log.d(tag, "fileParentId =" + fileParentId);
            }
            msgObj = AWSMsgObjHelper.createCreateFolderMsgObj(storageObj, fileParentId, filename);
            sendMessage(type, msgObj);
            mProgressBar.setVisibility(View.VISIBLE);
            if (mListView != null && mListView.isShown()) {
                mListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the replies the cloud service sends to mClientMessenger on the main thread. The
     * branches for 104, 111 and 120 correspond to the three requests this activity sends.
     */
    @SuppressLint("HandlerLeak")
    private class GetDeviceListHandler extends Handler {
        MsgObj msgObj = null;
        @Override
        public void handleMessage(Message msg) {
            // Every reply is dropped until both services are bound, because the folder branch
            // reads the sync folder from mAutoUploadService.
            if ((mAutoUploadService == null) || (mCloudService == null)) {
                return;
            }

            switch (msg.what) {
                case 104: // response: get file list
                Bundle data1 = msg.getData();
                // The class loader must be set before unparcelling, or the bundle cannot rebuild
                // the MsgObj class.
                data1.setClassLoader(MsgObj.class.getClassLoader());
                msgObj = data1.getParcelable("bundle_key_msgobj");
                MsgObj.FileObj tmpFile[] = AWSMsgObjHelper.getGetFolderResponse(msgObj);
                // Only result code 1 takes this branch; any other code, or a null msgObj, goes to
                // the error branch.
                if ((msgObj != null) && (msgObj.getResultCode() == 1)) {
                    if (DBG) {
                        Log.d(tag, "msgObj.getFileObjFiles().length =" + msgObj.getFileObjFiles().length);
                    }
                    if (tmpFile == null) {
                        if (DBG) {
                            Log.d(tag, "in AutoUploadSetSyncFolder,CloudStorageServiceHandlerMsg,files is null.");
                        }
                        // A missing file array is treated as an empty page.
                        tmpFile = new MsgObj.FileObj[0];
                    }
                    if (tmpFile.length != 0) {
                        // An empty page leaves currentFolderId unchanged, so for an empty folder
                        // it keeps the id set when the row was tapped.
                        currentFolderId = tmpFile[0].getParentId();
                    }
                    boolean isEndPage = msgObj.getEndPage();
                    if (DBG) {
                        Log.d(tag, new StringBuilder().append("tmpFile.length=").append(tmpFile.length).append(", isEndPage:").append(isEndPage)
                                .append(", currentFolderId=").append(currentFolderId).toString());
                    }
                    int i, l = tmpFile.length;
                    List<String> tmpFolderIdList = new ArrayList<String>();
                    List<String> tmpFolderNameList = new ArrayList<String>();
                    // Keeps only directories. Each one is cached in the device's dirMap as [name,
                    // parentId, hasChild], with hasChild stored as "true" or null, so later back
                    // navigation and apply can read the name and parent.
                    for (i = 0; i < l; i++) {
                        if (tmpFile[i].getIsDirectory()) {
                            String folderid = tmpFile[i].getFileId();
                            String parentid = tmpFile[i].getParentId();
                            String haschild = tmpFile[i].getHasChild() ? "true" : null;
                            String foldername = tmpFile[i].getFileName();

                            deviceContentHashMap.get(currentDeviceId).dirMap.put(folderid, setFolderParament(parentid, haschild, foldername));
                            tmpFolderIdList.add(folderid);
                            tmpFolderNameList.add(foldername);
                        }
                    }

                    // str copies the names of this page only; its length equals
                    // tmpFolderIdList.size(), and the checked-state loop below relies on that.
                    String str[] = null;
                    if (tmpFolderNameList.size() == 0) {
                        str = new String[0];
                    } else {
                        str = new String[tmpFolderNameList.size()];
                    }
                    for (i = 0; i < tmpFolderNameList.size(); i++) {
                        str[i] = tmpFolderNameList.get(i);
                        if (DBG) {
                            Log.d(tag, new StringBuilder().append("str[").append(i).append("]=").append(str[i]).toString());
                        }
                    }
                    folderIdList.addAll(tmpFolderIdList);
                    folderNameList.addAll(tmpFolderNameList);

                    // Marks a folder checked only when its id equals the stored sync folder's id.
                    // With no stored folder, every folder on this page starts unchecked.
                    HcFolder tmpHcFolder = mAutoUploadService.readSyncFolder();
                    for (i = 0; i < str.length; i++) {
                        if ((tmpHcFolder != null) && (tmpHcFolder.getFolderId().equals(tmpFolderIdList.get(i)))) {
                            folderisCheckedHashMap.put(tmpFolderIdList.get(i), true);
                            if (DBG) {
                                Log.d(tag, new StringBuilder().append("folder[").append(i).append("] is sync folder:true.").toString());
                            }
                        } else {
                            folderisCheckedHashMap.put(tmpFolderIdList.get(i), false);
                            if (DBG) {
                                Log.d(tag, new StringBuilder().append("folder[").append(i).append("] is sync folder:false.").toString());
                            }
                        }
                    }

                    // Intermediate pages only accumulate. On the end page the adapter is rebuilt
                    // over all accumulated folders and the path, progress bar and menu are
                    // updated.
                    if (isEndPage) {
                        setImageViewClickable(true);
                        // An end page with no entries closes any open selection action mode.
                        if ((tmpFile.length == 0) && (applyActionMode != null)) {
                            applyActionMode.finish();
                        }
                        folderListAdapter folderAdapter = new folderListAdapter(AutoUploadSetSyncFolder.this, folderisCheckedHashMap);
                        mListView.setAdapter(folderAdapter);
                        if ((mProgressBar != null) && mProgressBar.isShown()) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                        // Creating folders is offered only below a device root, for example at
                        // "/A" but not at "/" or "".
                        if (!currentPathString.equals("/") && !currentPathString.equals("")) {
                            createFolderItem.setVisible(true);
                        } else {
                            createFolderItem.setVisible(false);
                        }
                        if (DBG) {
                            Log.d(tag, "in get repones getFolderList path:" + currentPathString);
                        }
                        pathStringTextView.setText(currentPathString);
                    }
                } else {
                    setImageViewClickable(true);
                    if (msgObj.getResultCode() != 1) {
                        int errorCode = msgObj.getErrMsg();
                        Log.d(tag, "errorCode:" + errorCode);
                        if (errorCode == 6990) {
                            Toast.makeText(AutoUploadSetSyncFolder.this,
                                    getResources().getString(R.string.homecloud_offline),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AutoUploadSetSyncFolder.this, getResources().getString(R.string.Notice_no_folder), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if (mListView != null && !mListView.isShown()) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    // A failure while opening a device root returns the flags to the device-list
                    // state and closes any selection action mode.
                    if (currentPathString.equals("/")) { // create folder or
                        // some other
                        // error,will back to
                        // disk list.
                        isDeviceListShow = true;
                        currentPathString = "";
                        if (applyActionMode != null) {
                            applyActionMode.finish();
                        }
                    }
                    // Undoes the segment appended when a folder row was tapped, so a failed open
                    // of "/A/B" leaves "/A".
                    if (!currentPathString.equals("/") && !currentPathString.equals("")) {
                        currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
                    }
                    if (DBG) {
                        Log.d(tag, "in get repones getFolderList path:" + currentPathString);
                    }
                    pathStringTextView.setText(currentPathString);
                }
                break;
                // On success the list shows again and currentFolderId, the parent used by
                // createFolder, is reloaded so the new folder appears. On failure only the
                // progress bar and list visibility are restored.
                case 111: // response: create folder
                    Bundle data2 = msg.getData();
                    data2.setClassLoader(MsgObj.class.getClassLoader());
                    msgObj = data2.getParcelable("bundle_key_msgobj");
                    if ((msgObj != null) && (msgObj.getResultCode() == 1)) {
                        mProgressBar.setVisibility(View.GONE);
                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                        getFolderList(currentDeviceId, currentFolderId);
                    } else {
                        if (DBG && msgObj != null) {
                            Log.d(tag, "Create Folder Failed,errCode=" + msgObj.getErrMsg());
                        }
                        mProgressBar.setVisibility(View.GONE);
                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Handles the device-list reply. Success resets the retry state and appends each
                // storage's id and name to the parallel device lists.
                case 120: // response: get device list
                    if (DBG) {
                        Log.d(tag, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
                    }
                    Bundle data = msg.getData();
                    data.setClassLoader(MsgObj.class.getClassLoader());
                    msgObj = data.getParcelable("bundle_key_msgobj");
                    if (msgObj.getResultCode() == 1) {
                        tryCounter = 0;
                        isRetry = false;
                        storages = msgObj.getStorageObjs();

                        if (DBG) {
                            Log.d(tag, "storages.length=" + storages.length);
                        }
                        if (storages.length == 0) {
                            Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                        }
                        for (int i = 0; i < storages.length; i++) {
                            deviceIdList.add(storages[i].getDeviceId());
                            deviceNameList.add(storages[i].getStorageName());
                        }
                        String[] str = new String[deviceNameList.size()];
                        for (int i = 0; i < deviceNameList.size(); i++) {
                            str[i] = deviceNameList.get(i);
                            if (DBG) {
                                Log.d(tag, new StringBuilder().append("device[").append(i).append("]=").append(str[i]).append("\n").toString());
                            }
                        }
                        adapter = new ArrayAdapter<String>(AutoUploadSetSyncFolder.this, android.R.layout.simple_list_item_1, str);
                        // With exactly one device the device list is skipped: its root is opened
                        // directly, and setDeviceContent runs first so the folder reply finds its
                        // dirMap entry.
                        if (deviceNameList.size() == 1) {
                            isDeviceListShow = false;
                            currentPathString = "/";
                            currentDeviceId = deviceIdList.get(0);
                            setDeviceContent();
                            getFolderList(currentDeviceId, "");
                        } else {
                            // With zero or several devices the names are shown with the root icon
                            // and an empty path; the item listener then handles the device choice.
                            pathIconImageView.setImageResource(R.drawable.asus_ep_ic_path_root);
                            pathStringTextView.setText("");
                            mListView.setAdapter(adapter);
                            setDeviceContent();
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (mListView != null && !mListView.isShown()) {
                                mListView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        Log.d(tag, "111 msgObj.getErrMsg():" + msgObj.getErrMsg());
                        setImageViewClickable(true);
                        // Error 2 triggers a token refresh, whose result comes back through
                        // MyAsusAccountHelper.HandleTokenRequest, which re-requests devices.
                        // Attempts 1 to 3 refresh; the fourth consecutive failure resets the
                        // counter and shows the invalid-token toast instead.
                        if(msgObj.getErrMsg() == 2) {
                            tryCounter++;
                            isRetry = true;
                            //send request again
                            if(tryCounter <= 3) {
                                mAsusAccountHelper.refreshAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
                            } else {
                                tryCounter = 0;
                                isRetry = false;
                                Toast.makeText(AutoUploadSetSyncFolder.this, R.string.token_invalid, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Any other error ends the retry sequence and shows the list with a
                            // no-device toast.
                            tryCounter = 0;
                            isRetry = false;
                            Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (mListView != null && !mListView.isShown()) {
                                mListView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        };
    }

    /**
     * Creates a DeviceMonitor only for device ids not yet in the map, so cached dirMap contents
     * survive device-list reloads. While needToUpdate is set, it refreshes user, folder and name
     * by index, which relies on deviceNameList staying parallel to deviceIdList.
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
                    deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList.get(i);
                }
            }
        }
    }

    /**
     * Fixed order [name, parentId, hasChild]. Apply reads index 0 for the folder name, and the
     * back icon reads index 1 for the parent id.
     */
    public List<String> setFolderParament(String parentid, String haschild, String foldername) {
        List<String> paraList = new ArrayList<String>();
        paraList.add(foldername);
        paraList.add(parentid);
        paraList.add(haschild);
        return paraList;
    }

    /**
     * Online only when an active network exists and reports itself available; a missing
     * ConnectivityManager counts as offline.
     */
    private boolean checkNetWork(Context mContext) {
        boolean isnetAvailable = false;
        ConnectivityManager callcm = (ConnectivityManager) (mContext.getApplicationContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        if (callcm != null) {
            NetworkInfo networkinfo = callcm.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isAvailable()) {
                isnetAvailable = true;
            }
        }
        return isnetAvailable;
    }

    /**
     * Every request carries replyTo = mClientMessenger, so its reply goes to GetDeviceListHandler.
     * A RemoteException is only printed, so the progress bar the caller showed stays visible.
     */
    private void sendMessage(int type, MsgObj msgObj) {
        Message msg = Message.obtain(null, type);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.replyTo = mClientMessenger;
        msg.setData(data);

        try {
            mCloudService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Per-device cache. dirMap keeps every folder seen on that device, keyed by folder id, so
     * parents and names stay available after moving to other folders.
     */
    public class DeviceMonitor {
        String userId;
        String currentFolderId;
        String devicename;
        HashMap<String, List<String>> dirMap = new HashMap<String, List<String>>(); // folderid ->
        // [foldername,
        // parentid,
        // hasChild]
    }

    /**
     * Row views stored as the row's tag so a recycled row skips findViewById.
     */
    public final class ViewHolder {
        public TextView foldername;
        public RadioButton selectRadio;
    }

    /**
     * Reads the activity's folder lists directly, so its count always matches folderIdList.
     * isSelect is the same map as folderisCheckedHashMap.
     */
    public class folderListAdapter extends BaseAdapter {
        private LayoutInflater listContainer;
        HashMap<String, Boolean> isSelect;

        public folderListAdapter(Context context, HashMap<String, Boolean> isSelect) {
            listContainer = LayoutInflater.from(context);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.folderlist_item, null);
                holder = new ViewHolder();
                holder.foldername = (TextView) convertView.findViewById(R.id.folder_name);
                holder.selectRadio = (RadioButton) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Unboxes the stored Boolean. The reply handler puts an entry for every id it appends
            // to folderIdList, so each position has one.
            if (folderisCheckedHashMap.get(folderIdList.get(position))) {
                holder.selectRadio.setChecked(true);
            } else {
                holder.selectRadio.setChecked(false);
            }
            holder.foldername.setText(folderNameList.get(position));
            // Tapping a name opens that folder. From "/" the path becomes "/A"; from "/A" it
            // becomes "/A/B".
            holder.foldername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the request so that createFolder and an empty reply page still
                    // refer to the opened folder.
                    currentFolderId = folderIdList.get(position);
                    if (DBG) {
                        Log.d(tag, "in mListView onClick,show sub-dir path.path=" + currentPathString);
                    }
                    if (currentPathString.equals("/")) {
                        currentPathString = currentPathString + folderNameList.get(position);
                    } else {
                        currentPathString = currentPathString + "/" + folderNameList.get(position);
                    }
                    if (DBG) {
                        Log.d(tag, "path:" + currentPathString);
                    }
                    getFolderList(currentDeviceId, currentFolderId);
                }
            });
            // Toggles this folder and clears every other one, so at most one is checked. Example:
            // with X checked, tapping Y leaves only Y checked; tapping X again leaves nothing
            // checked and closes the action mode.
            holder.selectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DBG) {
                        Log.d(tag, "on checkbox click position:" + position);
                    }
                    isSelect.put(folderIdList.get(position), !(isSelect.get(folderIdList.get(position))));
                    for (int i = 0; i < folderIdList.size(); i++) {
                        if (i != position) {
                            isSelect.put(folderIdList.get(i), false);
                        }
                        if (DBG) {
                            Log.d(tag, new StringBuilder().append("i=").append(i).append(",").append(isSelect.get(folderIdList.get(i)).toString()).toString());
                        }
                    }
                    if (isSelect.get(folderIdList.get(position))) {
                        startActionMode(mSetSyncFolderCallback);
                    } else {
                        if (applyActionMode != null) {
                            applyActionMode.finish();
                        }
                    }
                    // Redraws the rows so every radio button reflects the updated map.
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Set when the action mode is created; the folder reply handler and the radio listener use it
     * to close the mode.
     */
    private ActionMode applyActionMode;
    private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.syncfolderactionmode, menu);
            applyActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Apply scans the checked map, where the last checked id wins, and builds an HcFolder from
        // the user, device, device name, folder id and the cached folder name. It stores that
        // through AutoUploadService when bound. It then queues fileUri and finishes, whether or
        // not a folder was stored.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;
            if (item.getItemId() == R.id.apply_setsyncfolder) {
                String selectFolderId = "";
                // The map and folderIdList hold the same ids, because both are filled from the
                // same reply pages, so the index stays in range.
                for (int i = 0; i < folderisCheckedHashMap.size(); i++) {
                    if (folderisCheckedHashMap.get(folderIdList.get(i)))
                        selectFolderId = folderIdList.get(i);
                }
                if (!selectFolderId.equals("")) {
                    HcFolder hcFolder = new HcFolder(mUserId, currentDeviceId, deviceContentHashMap.get(currentDeviceId).devicename,
                            selectFolderId, deviceContentHashMap.get(currentDeviceId).dirMap.get(selectFolderId).get(0));
                    if (mAutoUploadService != null) {
                        mAutoUploadService.setSyncFolder(hcFolder);
                        if (setAutoUploadEnable) {
                            mAutoUploadService.setEnable(true, "homecloud");
                            setAutoUploadEnable = false;
                        }

                    } else {
                        if (DBG) {
                            Log.e(tag, "in apply click,mAutoUploadService is dead.");
                        }
                    }
                }
                // Sent with startService, so the upload task is queued even when the bound
                // AutoUploadService reference is null.
                if (fileUri != null) {
                    Uri uri = Uri.parse(fileUri);
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName(CloudStorageService.PACKAGE_NAME, AutoUploadService.class.getName());
                    serviceIntent.putExtra("data_key_command", "command_add_task");
                    serviceIntent.putExtra("cloudtype", "homecloud");
                    serviceIntent.setData(uri);
                    startService(serviceIntent);
                }
                ret = true;
                finish();
            }

            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Sizes and colours two placeholder TextViews to match the status bar and action bar heights.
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
     * Reads the platform "status_bar_height" dimension only on the default display, or when no
     * display is returned; otherwise, or when the resource is missing, the result is 0.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Resolves the theme's actionBarSize attribute to a resource id and converts it to pixels.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        return actionBarHeight;
    }

    /**
     * Selects the account whose name matches, stores it as the current user, and requests its auth
     * token asynchronously. A null handler runs the callback on the main thread. A token triggers
     * doBindService; a missing token or any exception leaves the activity unbound. The loop does
     * not stop at a match, so each matching account starts its own request.
     */
    public void getAccountByUserId(String userid) {
        if (accountList.size() == 0 || userid == "") {
            if (DBG) {
                Log.d(tag, "In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
            }
        } else {
            for (int i = 0; i < accountList.size(); i++) {
                Account tmpaccout = accountList.get(i);
                if (tmpaccout.name.equals(userid)) {
                    mCurAccount = tmpaccout;
                    mUserId = mCurAccount.name;

                    mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae", null, false, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> result) {
                            try {
                                Bundle bundle = result.getResult();
                                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    tokenString = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                    Bundle args = new Bundle();
                                    args.putString("userid", mUserId);
                                    args.putString("token", tokenString);
                                    doBindService();
                                } else {
                                    if (DBG) {
                                        Log.d(tag, "in run tokenString don't get.");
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
    }

    /**
     * Collects accounts of the app's account type. None gives a toast and stops. Exactly one is
     * used directly, and several open the account picker dialog with their names.
     */
    public void getAccoutList() {
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
        if ((accounts != null) && (0 != accounts.length)) {
            for (Account account : accounts) {
                accountList.add(account);
            }
        } else {
            Toast.makeText(this, "no account", Toast.LENGTH_SHORT).show();
            return;
        }

        if (accountList.size() == 0) {
            if (DBG) {
                Log.d(tag, "In AutoUpdateSetting getAccoutList,No user login!");
            }
            return;
        } else if (accountList.size() == 1) {
            getAccountByUserId(accountList.get(0).name);
        } else {
            Bundle data = new Bundle();
            String accoutListArray[] = new String[accountList.size()];
            for (int i = 0; i < accountList.size(); i++) {
                accoutListArray[i] = accountList.get(i).name;
            }
            data.putStringArray("accoutlist", accoutListArray);
            // The dialog id equals DIALOG_ACCOUT_LIST. Activity.showDialog calls onCreateDialog
            // only the first time for an id, so later calls reuse the names from the first bundle.
            showDialog(24579, data);
        }
    }

    private static final int DIALOG_ACCOUT_LIST = 24579;

    /**
     * Builds a single-choice list of account names with the first one preselected. Picking any
     * entry looks up that account, which fetches a token and binds, then dismisses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ACCOUT_LIST:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.accoutdialogtitle);
            final String array[] = args.getStringArray("accoutlist");
            builder.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                // Selected item name
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getAccountByUserId(array[which]);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
            default:
            dialog = super.onCreateDialog(id, args);
            break;

        }

        return dialog;
    }

    @Override
    protected void onStop() {
        if (mAutoUploadService != null &&
                (mAutoUploadService.getSyncFolder() == null || mAutoUploadService.getSyncFolder().equals(""))
                && Settings.System.getString(getContentResolver(), "setting_autoupload_homebox").equals("0")) {
            Settings.System.putString(getContentResolver(), "setting_autoupload_homebox", "0");
        }

        super.onStop();
    }

    /**
     * Unbinds each connection whose service reference is set, then releases the account helper
     * before the platform teardown.
     */
    @Override
    protected void onDestroy() {
        if (mAutoUploadService != null) {
            unbindService(mAUserviceConn);
        }
        if (mCloudService != null) {
            unbindService(mRemoteConn);
        }
        mAsusAccountHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Receives token results requested through refreshAuthToken. Null bundles and the bind-success
     * command are ignored. For other commands the token is replaced from "authtoken". A
     * "token_action_get" with account name and type present restores the list and, while a retry
     * is pending, re-requests devices.
     */
    class MyAsusAccountHelper extends AsusAccountHelper {
        public MyAsusAccountHelper(Context context) {
            super(context);
        }

        @Override
        protected void HandleTokenRequest(Bundle bnd) {
            if (bnd != null) {
                String command = bnd.getString("TOKEN_ACTION_COMMAND");
                if (DBG) {
                    Log.d(tag, "command:" + command + ", hasToken:" + (tokenString != null));
                }
                if (!"bind_asus_account_success".equals(command)) {

                    String accountType = bnd.getString("accountType");
                    String accountName = bnd.getString("authAccount");
                    // Overwritten before the account check, so a bundle without "authtoken" leaves
                    // tokenString null.
                    tokenString = bnd.getString("authtoken");
                    if (accountName != null && accountType != null) {
                        if ("token_action_get".equals(command)) {
                            if (DBG) {
                                Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token");
                            }

                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (mListView != null && !mListView.isShown()) {
                                mListView.setVisibility(View.VISIBLE);
                            }
                            Log.d(tag, "HandleTokenRequest isRetry:"+isRetry + ", tryCounter:"+tryCounter);
                            // Matches the retry window in the device-list reply: the new token is
                            // passed to AutoUploadSetting and the device request is sent again.
                            if(isRetry && tryCounter <= 3) {

                                AutoUploadSetting.setToken(tokenString);
                                getDeviceList();
                            }
                        } else if ("token_action_is_login".equals(command)) {
                            if (DBG) {
                                Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
                            }
                        } else
                        {
                            if (DBG) {
                                Log.d(tag, "MyAsusAccountHelper command other");
                            }
                        }//end else if non get & non is_login

                    }
                }//if !bind_success

            }
        }
    };

}
