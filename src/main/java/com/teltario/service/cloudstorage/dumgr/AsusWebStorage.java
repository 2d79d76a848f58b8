/*
 * Queues, stores and runs uploads to and downloads from a web storage account, working through one
 * current task held in mCurTask. upload() and download() check each request, then on a
 * single-thread add executor expand it into a group of per-file tasks, write the group and its
 * tasks to SQLite and append the group to a wifi-only or an any-network list. Transfers run as
 * AsyncTasks on a second single-thread executor, and their onPostExecute callbacks set task
 * status, report progress, retry network errors, or advance through startNewTask and
 * removeGroupAndStartNewOne. cancel, pause, resume, network, sd-card and account events act on the
 * same two lists and on mCurTask.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.ApiConfig;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Messenger;
import android.util.Xml;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.FinishBinaryUploadHelper;
import net.yostore.aws.api.helper.FolderCreateHelper;
import net.yostore.aws.api.helper.InitBinaryUploadHelper;
import net.yostore.utility.ByteUtils;
import org.apache.http.HttpStatus;
import android.content.ContentValues;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import net.yostore.utility.Base64;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import net.yostore.aws.api.BaseApi;
import java.io.FileNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.security.SecureRandom;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class AsusWebStorage extends CloudBase
{
    private final static boolean DBG = MgrLog.DBG;
    /**
     * The one task being worked on or held paused or failed. It is replaced whenever a group's
     * next task or the next group starts, and set to null once both group lists are empty.
     * upload(), download() and onNetworkConnection read it to decide whether a newly queued group
     * may start at once or must wait.
     */
    private AsusWebStorageIOTask mCurTask;
    /**
     * Created on the first initDb call. Every DB helper below checks it for null and returns
     * without doing anything while it is unset, so groups queued before initDb are kept in memory
     * only.
     */
    private DBProvider mDBProvider;
    /**
     * Byte offset reported by the init-upload reply, where the resumed upload body starts. It is a
     * class field shared by every upload, and it is reset to 0 only after a finish call succeeds.
     */
    private long offset = 0L;
    /**
     * Holds the source stream of the running upload body at class level; the finally block of the
     * upload closes it, and it is set back to null after a successful finish call.
     */
    private InputStream fi = null;
    /**
     * Message ids of download requests cancelled while their expansion may still be running.
     * download() checks the list before and after expanding and again in onPostExecute, and it
     * removes an id once the matching error has been reported.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Groups allowed to run on any network, in arrival order. Index 0 is the group that
     * removeGroupAndStartNewOne and the restore path in initDb pick next.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    /**
     * Groups whose net type is 1, which run only while wifi is connected; they are queued and
     * advanced in the same way as the any-network list.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    /**
     * One thread for request expansion and for every DB read, write and delete. Because it runs
     * one job at a time, status updates queued by setStatus and row deletions queued by
     * removeGroup reach the database in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread for network transfers, checksum checks, file moves and copies, so the AsyncTask
     * stages of the current task never overlap one another.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * A TaskInfoGroup that also keeps the account JSON string it was created from, stored as
     * token. createApiConfig parses it again whenever a task of the group starts, and
     * writeGroupToDB persists it so that a group restored from the database can rebuild its API
     * settings.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AsusWebStorage.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }


    public AsusWebStorage() {
        super(false, false);
    }

    /**
     * The storage type id this class reports; AsusWebStorageTaskInfoGroup and
     * AsusWebStorageTaskInfo pass it to their superclasses, so every group and task created here
     * carries it.
     */
    public int getCloudType() {
        return 5;
    }

    /**
     * Only records the id. A download whose expansion is still in progress finds it in canceList
     * and drops the request; tasks that are already queued or running are left untouched, and
     * cancel(String) is what stops those.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AsusWebStorage.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks only at the current task of each queued group, the any-network list first and then the
     * wifi-only list, and returns the first one whose msgId equals the given id. Tasks later in a
     * group are not matched; null is returned when nothing matches.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        AsusWebStorageTaskInfo info;
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                info = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("AsusWebStorage.java", "msgId:" + info.msgId + " taskId:" + info.taskId);
                }
                // The comparison is msgId.equals(...), so a null msgId throws NullPointerException
                // here as soon as any group is queued.
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                info = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "getTaskId mOnlyWifiGroupsList fileName:" + info.fileName + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("AsusWebStorage.java", "msgId:" + info.msgId + " taskId:" + info.taskId);
                }
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Reports, through sendOnResponseUnFinishTask, the current task and its progress for every
     * queued group, any-network groups before wifi-only ones. Nothing is sent when both lists are
     * empty.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "onGetUnfinishTask mOnlyWifiGroupsList mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Answers a query on msg.replyTo with one UnFinishTaskObj per queued group, each built from
     * that group's current task. With no queued groups the MsgObj is sent back with its
     * unfinished-task array untouched; a missing MsgObj is only logged and no reply is sent.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AsusWebStorage.java", "onQueryUnfinishTask msgObj == null");
        } else {
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;
            if (len > 0) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "onQueryUnfinishTask len:" + len);
                }
                // The array has one slot per group. Any-network groups fill slots 0 to
                // taskInfoLen-1; for example, 2 any-network groups and 1 wifi-only group give
                // slots 0 and 1 for the first list and slot 2 for the second.
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
                int i;
                for (i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) {
                        Log.d("AsusWebStorage.java",
                                "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                                + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    }
                    unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unFinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[i].setSize(mCurTaskInfo.size);
                    unFinishTasks[i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[i].setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }
                for (i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) {
                        Log.d("AsusWebStorage.java",
                                "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                                + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    }
                    // wifi-only tasks follow the regular ones in the array
                    unFinishTasks[taskInfoLen + i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[taskInfoLen + i].setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[taskInfoLen + i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unFinishTasks[taskInfoLen + i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[taskInfoLen + i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[taskInfoLen + i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[taskInfoLen + i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[taskInfoLen + i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[taskInfoLen + i].setSize(mCurTaskInfo.size);
                    unFinishTasks[taskInfoLen + i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[taskInfoLen + i].setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[taskInfoLen + i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[taskInfoLen + i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[taskInfoLen + i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[taskInfoLen + i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }
                // Only filled when at least one group is queued; the same MsgObj that arrived is
                // reused as the reply.
                msgObj.setUnFinishTasks(unFinishTasks);
            }
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    /**
     * Re-sends the current task and its progress for the notification bar; it does nothing while
     * there is no current task.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the DB provider and restores the stored groups on the add executor;
     * onPostExecute queues them and may start one. Later calls only re-announce a paused current
     * task.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        if (mDBProvider != null) {
            // Status 3 is the paused state tested by isPause. setStatus with an unchanged status
            // notifies again only for 3, so listeners get the pause once more.
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
        } else {
            // The provider has to exist before readTaskGroupFromDB runs, since every DB helper
            // returns quietly while it is null.
            mDBProvider = new DBProvider(context);
            // load stored task groups off the main thread, then resume the first one
            new AsyncTask<Void, Void, ArrayList<AsusWebStorageTaskInfoGroup>>() {
                @Override
                protected ArrayList<AsusWebStorageTaskInfoGroup> doInBackground(Void... params) {
                    return AsusWebStorage.this.readTaskGroupFromDB(context);
                }

                @Override
                protected void onPostExecute(ArrayList<AsusWebStorageTaskInfoGroup> result) {
                    // An empty restore changes nothing: no group is added and no task is started.
                    if (result != null && result.size() > 0) {
                        Log.d("AsusWebStorage.java",
                                "initDb before mTaskInfoGroupsList.size():"
                                + AsusWebStorage.this.mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():"
                                + AsusWebStorage.this.mOnlyWifiGroupsList.size());
                        // Each flag is sampled before the restored groups are appended. A list
                        // starts a task only if it was empty until now, so a group queued by an
                        // earlier upload or download keeps its place at the head of the list.
                        boolean bShouldRun;
                        if (AsusWebStorage.this.mTaskInfoGroupsList.size() == 0) {
                            bShouldRun = true;
                        } else {
                            bShouldRun = false;
                        }
                        boolean bShouldRun_onlyWifi;
                        if (AsusWebStorage.this.mOnlyWifiGroupsList.size() == 0) {
                            bShouldRun_onlyWifi = true;
                        } else {
                            bShouldRun_onlyWifi = false;
                        }
                        // Restored groups are appended in the order readTaskGroupFromDB returned
                        // them, split by net type.
                        AsusWebStorage.this.addToGroupList(result);
                        // Groups whose account is no longer signed in are removed here, before any
                        // restored task can start.
                        AsusWebStorage.this.cancelAllTaskByLoginAccount(context);
                        Log.d("AsusWebStorage.java",
                                "initDb after mTaskInfoGroupsList.size():"
                                + AsusWebStorage.this.mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                        Log.d("AsusWebStorage.java",
                                "initDb after mOnlyWifiGroupsList.size():"
                                + AsusWebStorage.this.mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:"
                                + bShouldRun_onlyWifi);
                        // The any-network list takes priority; the wifi-only head is considered
                        // only when this branch does not apply. A restored head that is paused is
                        // not run but marked paused again, which re-sends its state.
                        if (bShouldRun && AsusWebStorage.this.mTaskInfoGroupsList.size() > 0) {
                            AsusWebStorageTaskInfoGroup curTaskInfoGroup = AsusWebStorage.this.mTaskInfoGroupsList.get(0);
                            AsusWebStorage.this.mCurTask = new AsusWebStorageIOTask(context,
                                    (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask());
                            Log.d("AsusWebStorage.java",
                                    "fileName:" + AsusWebStorage.this.mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:" + AsusWebStorage.this.mCurTask.taskInfo.status
                                    + " mCurTask.isPause():" + AsusWebStorage.this.mCurTask.isPause());
                            if (!AsusWebStorage.this.mCurTask.isPause()) {
                                // bStartNewTask is false, so a wifi-only task found while wifi is
                                // down is left waiting without showing a toast.
                                AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                            } else {
                                if (AsusWebStorage.DBG) {
                                    Log.d("AsusWebStorage.java", "initDb 00000");
                                }
                                AsusWebStorage.this.mCurTask.setStatus(3, true);
                            }
                        } else if (bShouldRun_onlyWifi && AsusWebStorage.this.mOnlyWifiGroupsList.size() > 0) {
                            AsusWebStorageTaskInfoGroup curTaskInfoGroup = AsusWebStorage.this.mOnlyWifiGroupsList.get(0);
                            AsusWebStorage.this.mCurTask = new AsusWebStorageIOTask(context,
                                    (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask());
                            Log.d("AsusWebStorage.java",
                                    "mOnlyWifiGroupsList fileName:" + AsusWebStorage.this.mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:" + AsusWebStorage.this.mCurTask.taskInfo.status
                                    + " mCurTask.isPause():" + AsusWebStorage.this.mCurTask.isPause());
                            // The wifi check happens inside executeTask; without wifi the restored
                            // task stays current and idle until onNetworkConnection starts it.
                            if (!AsusWebStorage.this.mCurTask.isPause()) {
                                AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                            } else {
                                if (AsusWebStorage.DBG) {
                                    Log.d("AsusWebStorage.java", "initDb 1111111");
                                }
                                AsusWebStorage.this.mCurTask.setStatus(3, true);
                            }
                        } else if (AsusWebStorage.this.mCurTask != null
                                && AsusWebStorage.this.mCurTask.taskInfo.isError()) {
                            if (AsusWebStorage.DBG) {
                                Log.d("AsusWebStorage.java", "initDb 22222");
                            }
                            // Neither list was empty before the restore; a current task in error
                            // is retried, and a paused one is announced as paused again.
                            AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                        } else if (AsusWebStorage.this.mCurTask != null
                                && AsusWebStorage.this.mCurTask.taskInfo.status == 3) {
                            if (AsusWebStorage.DBG) {
                                Log.d("AsusWebStorage.java", "initDb 33333");
                            }
                            AsusWebStorage.this.mCurTask.setStatus(3, true);
                        }
                    }
                }
            }.executeOnExecutor(mAddTaskExecutor, new Void[0]);
        }
    }

    /**
     * Appends each group to the list matching its net type, keeping the order of the input, so
     * queue order follows the order in which the DB rows were read.
     */
    private void addToGroupList(ArrayList<AsusWebStorageTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            AsusWebStorageTaskInfoGroup curTaskInfoGroup = result.get(i);
            // net type 1 marks groups that may only run over wifi
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Builds API settings from the account JSON string, reading the keys webRelay, infoRelay,
     * token, awssearchserver and serviceGateway. Missing relays get fixed default hosts, and a
     * missing gateway is derived from webRelay. Returns null for a null string, for unparseable
     * JSON, for a non-string value (the resulting ClassCastException is caught by the second
     * handler), and for a missing token or the literal token "error".
     */
    private ApiConfig createApiConfig(String token) {
        String accounttoken = null;
        String webRelay;
        String searchServer = null;
        String gateway;
        String infoRelay;
        
        ApiConfig apiConfig = new ApiConfig();
        
        if ( token != null ) {
            try {    
                JSONObject object = new JSONObject(token);
                if ( object.has("webRelay") ) {
                    webRelay = (String) object.get("webRelay");
                } else {
                    webRelay = "w03.storage.example";
                }
                
                if (object.has("infoRelay")) {
                    infoRelay = (String) object.get("infoRelay");
                } else {
                    infoRelay = "ir03.storage.example";
                }

                if ( object.has("token") ) {
                    accounttoken = (String) object.get("token");
                }

                if ( object.has("awssearchserver") ) {
                    searchServer = (String) object.get("awssearchserver");
                }

                if(object.has("serviceGateway")) {
                    gateway = (String) object.get("serviceGateway");
                } else {
                    // The gateway swaps the first character of the relay host for "sg". With the
                    // default webRelay "w03.storage.example", substring(1) is
                    // "03.storage.example", so the gateway becomes "sg03.storage.example".
                    gateway = "sg" + webRelay.substring(1);
                }
                
                // Checked only after every key has been read, so a config is returned only when a
                // usable token is present.
                if(accounttoken == null || accounttoken.equals("error")) {
                    return null;
                }
            
                apiConfig.token = accounttoken;
                apiConfig.infoRelay = infoRelay;
                apiConfig.webRelay = webRelay;
                apiConfig.searchServer = searchServer;
                apiConfig.ServiceGateway = gateway;
            
                return apiConfig;
            } catch (JSONException ex) {
                Log.e( "AsusWebStorage.java" , "createApiConfig, JSONException:" + ex.toString() );
                return null;
            } catch (Exception e) {
                 Log.e( "AsusWebStorage.java" , "createApiConfig, Exception:" + e.toString() );
                 return null ;
            }
        } else {
            Log.e( "AsusWebStorage.java" , "createApiConfig, token is null" );
            return null;
        }
    }

    /**
     * Checks the request on the calling thread and answers each problem with sendOnAddTaskError.
     * Then, on the add executor, it reads the account's file size limit, expands the chosen local
     * files, builds a group of upload tasks and stores it. onPostExecute queues the group, which
     * starts at once only when its list was empty and no task was busy.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d("AsusWebStorage.java", "upload");

        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("AsusWebStorage.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto,
                    1, 5,
                    "Invalid MsgObj");
        } else {
            // The account string is the JSON later parsed by createApiConfig; it also becomes the
            // token of the new group, so every task of the group rebuilds its API settings from
            // it.
            final String account = (String) msgObj.getStorageObj().getAccount();
        	if (account == null) {
            	Log.e("AsusWebStorage.java", "account == null");
                sendOnAddTaskError(msgObj, replyto,
                        1, 5,
                        "Invalid account");
        	} else {
	            // Parsing here rejects a bad account before any background work; the parsed config
	            // is captured for the getinfo request made in the background.
	            final ApiConfig apiCfg = createApiConfig(account);
	            if (apiCfg == null) {
	                Log.e("AsusWebStorage.java", "apiCfg == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        1, 5,
	                        "Invalid token");
	            } else if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0)
	            {
	                Log.e("AsusWebStorage.java", "msgObj.getFileObjFiles() == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        1, 5,
	                        "Invalid fileObj");
	            }
	            else if (msgObj.getFileObjPath() == null) {
	                Log.e("AsusWebStorage.java", "msgObj.getFileObjPath() == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        0, 5,
	                        "Invalid fileObj");
	            } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0 ) {
	                Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
	                sendOnAddTaskError(msgObj, replyto,
	                        0, 5,
	                        "Invalid fileObj");
	            } else {
	                // errorCode and errorString are written on the background thread and read in
	                // onPostExecute; AsyncTask orders these two steps, so the values set in
	                // doInBackground are the ones reported.
	                AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup> addTask = new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {
	                    private int errorCode;
	                    private String errorString;

	                    @Override
	                    protected AsusWebStorageTaskInfoGroup doInBackground(
	                            Void... params) {
	                        // Step 1. Create Group and default parameters.
	                        AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(
	                        		context, TaskInfoGroup.createGroupId(), account);
	                        // App name, app type, net type, account name and notification flag are
	                        // copied onto the group, and writeGroupToDB persists all of them
	                        // except the notification flag.
	                        newGroup.setAppName(msgObj.getAppName());
                            newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
	                        newGroup.setNetType(msgObj.getNetType());
	                        newGroup.setAccountName(msgObj.getStorageObj()
	                                .getStorageName());
	                        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

	                        if(DBG) Log.d("AsusWebStorage.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", netType:" + newGroup.getNetType() + ", isShowNotification:" + msgObj.isShowNotificationBar());

	                        // Step 2. Process each elements of files that want
	                        // to upload.
	                        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
	                        MsgObj.FileObj targetfile = msgObj.getFileObjPath();
	                        final String msgId = msgObj.getMsgId();
				// ask the service for the account's max file size
	                        long maxFileSize = 0;
	                        // The getinfo body carries the storage name as userid, the token from
	                        // the account JSON and the current time in milliseconds, concatenated
	                        // as plain text.
	                        String xml = "<getinfo><userid>"
	                                + msgObj.getStorageObj().getStorageName()
	                                + "</userid><token>"
	                                + apiCfg.token
	                                + "</token><time>"
	                                + System.currentTimeMillis()
	                                + "</time></getinfo>";
	                        //http post
	                        HttpHelper httpHelper = new HttpHelper();
	
	                        try {
	                            HttpResponse getinfoResponse = httpHelper.doPost("https://" + apiCfg.ServiceGateway + "/member/getinfo/", xml);
	                            if (getinfoResponse.getStatusLine()
	                                    .getStatusCode() == 200) {
	                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                                try {
	                                    // The parser is set to refuse DOCTYPE declarations and not
	                                    // to expand entity references. If the feature is not
	                                    // supported, the ParserConfigurationException is ignored
	                                    // and parsing continues with only the second setting.
	                                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	                                } catch (ParserConfigurationException e) {}
	                                factory.setExpandEntityReferences(false);
	                            	DocumentBuilder mDocBuilder = factory
	    	                                .newDocumentBuilder();
	    	                        Document doc = mDocBuilder.parse(getinfoResponse
	    	                                .getEntity().getContent());
	    	                        Element element = doc.getDocumentElement();
	
	    	                        // Only a single <status> element equal to "0" is read further.
	    	                        // Any other status leaves maxFileSize at 0, which turns the
	    	                        // later size check off, so the upload still goes ahead.
	    	                        if (element.getElementsByTagName("status")
	    	                                .getLength() == 1
	    	                                && element
	    	                                        .getElementsByTagName("status")
	    	                                        .item(0).getTextContent()
	    	                                        .equals("0")) {
	    	                            // Extract <package>
	    	                            Element packageElement = (Element) element
	    	                                    .getElementsByTagName("package")
	    	                                    .item(0);
	
	    	                            // Extract <maxfilesize>
	    	                            NodeList childNode = packageElement
	    	                                    .getElementsByTagName("maxfilesize");
	    	                            // A missing <package> or <maxfilesize> element throws
	    	                            // NullPointerException here, which the outer handler turns
	    	                            // into error 999 and a rejected request.
	    	                            String value = childNode.item(0).getFirstChild()
	    	                                    .getNodeValue();
	                                    if(value!=null && value.length()!=0)
	                                    {
		    	                            try {    	                          
		    	                            	// The service gives the limit in MB. For example,
		    	                            	// "100" becomes 100*1024*1024 = 104857600 bytes. A
		    	                            	// value that is not a number leaves the limit at 0,
		    	                            	// which means no limit is applied.
		    	                            	maxFileSize = Long.parseLong(value)*1024*1024;
		    	                            } catch (Exception e) {}
	    	                             }
	                            }
	                        } else {
	                            	// A non-200 reply aborts the whole request with the mapped
	                            	// code; awsErrorConvert maps statuses it does not list, such
	                            	// as 500, to 999.
	                            	errorCode = awsErrorConvert(getinfoResponse.getStatusLine().getStatusCode());
	                                errorString = "get maxfilesize error";
	                                return null;	
	                            }
	                        } catch (Exception e) {
	                            // Any exception during the getinfo request or its parsing rejects
	                            // the request with 999 and the exception's message.
	                            errorCode = 999;
	                            errorString = e.getMessage();
	 						return null;
	
	                        } finally { httpHelper.shutDown();}

	                        // The chosen files are expanded, with directories turned into their
	                        // contents unless the request says they already are. The parent
	                        // directory of the first expanded entry is taken as the top level;
	                        // entries directly under it are uploaded straight into the target
	                        // folder id.
	                        FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
	                        String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

	                        for (File file : expandFilesInfo.expandfiles) {
	                            // Task type 1 is the upload type that executeTask dispatches to
	                            // executeUploadTask.
	                            AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(
	                                    1, newGroup);

	                            if (file.isDirectory()) {
	                                B_FolderInfo fo = new B_FolderInfo();
	                                fo.setId(file.getAbsolutePath());
	                                fo.setDisplay(file.getName());
	                                fo.setCreatedtime(String.valueOf(file.lastModified()));
	
	                                if(DBG) Log.d("AsusWebStorage.java", "upload isDirectory file.getName():" + file.getName());
	                            } else {
	                                B_FileInfo fo = new B_FileInfo();
	                                fo.setId(file.getAbsolutePath());
	                                fo.setDisplay(file.getName());
	                                fo.setSize(file.length());
	                                fo.setCreatedtime(String.valueOf(file.lastModified()));
	                                
	                                // For files, the timestamp XML from toXml becomes the
	                                // attribute sent with the init-upload call. Directories get no
	                                // attribute here and build their own when the remote folder is
	                                // created.
	                                taskInfo.setAttribute(toXml(file));
	                                
	                                if(DBG) Log.d("AsusWebStorage.java", "upload not dir file.getName():" + file.getName());
	                            }
	
	                            taskInfo.setFileName(file.getName());
	                            taskInfo.setSrcPath(file.getAbsolutePath());
	                            taskInfo.setDirectory(file.isDirectory());
	                            taskInfo.setParentPath(file.getParent());
	                            taskInfo.setMsgObj(msgObj);
	                            taskInfo.setCopyDir(targetfile);
	                            taskInfo.setCopyfile(copyFileObj);
	                            taskInfo.setMsgId(msgId);
	                            taskInfo.setReplyto(replyto);
                                taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
	
	                            // Only top-level entries get a destination now. Nested entries
	                            // keep a null dstPath until their parent folder has been created
	                            // remotely and updateDirectory hands them its folder id;
	                            // executeUploadTask fails a task whose dstPath is still empty.
	                            if (taskInfo.getParentPath().equals(
	                                    topFileParentPath)) {
	                                // get root target path
	                                taskInfo.setDstPath(targetfile.getFileId());
	                            }
	                            // apply size limit to files, not for directories
	                            if (!file.isDirectory()){
		    	                if(DBG) Log.d("AsusWebStorage.java", "size:"+file.length()+"B, maxFileSize:"+maxFileSize+"B");
		                            // A single file over the limit rejects the entire request with
		                            // 6013, and nothing is queued. With maxFileSize at 0 the check
		                            // is skipped. For example, with a limit of 104857600 bytes, a
		                            // 150 MB file of 157286400 bytes is rejected.
		                            if (maxFileSize != 0
		                                    && file.length() > maxFileSize) {
		                                errorCode = 6013;
		                                errorString = "file size exceeds the account limit";
		                                return null;
		                            } else
		                            {
		                            // Only files get a size; directory tasks keep the default
		                            // size, and the group total comes from
		                            // expandFilesInfo.totalSize rather than from these values.
		                            taskInfo.setSize(file.length());	
		                            }
	                            }
	
	                            // Upload tasks record the app cache directory as their tmpPath;
	                            // download tasks instead get a per-file .tmp path next to the
	                            // destination.
	                            String apptmpDirPath = context.getCacheDir().getAbsolutePath();
	                            taskInfo.setTmpPath(apptmpDirPath);
	                            newGroup.addTask(taskInfo);
	
	                        }

                            Log.d("AsusWebStorage.java", "upload newGroup.getCount():" + newGroup.getCount());
	                        // Step 3. Return new group or error.
	                        if (newGroup.getCount() > 0) {
                                // Only the first task's source path is checked for a removed
                                // external card; when it is gone the whole request is dropped
                                // before anything is stored.
                                String first_srcPath = newGroup.getChildAt(0).srcPath;
                                if(isExternalSdcardRemoved(context, first_srcPath)) {
                                    Log.e("AsusWebStorage.java", "upload, external sdcard is Removed!");
                                    return null;
                                }

	                            newGroup.moveToFrist();
	                            newGroup.setTotalFileSize(expandFilesInfo.totalSize);
	                            // Wirte to Local DB
	                            writeTaskToDB(newGroup);
	                            // Tasks are written before the group row. Both writes run on the
	                            // add executor inside doInBackground, so they finish before
	                            // onPostExecute can queue or start the group.
	                            writeGroupToDB(newGroup);
	                            return newGroup;
	                        } else {
	                            errorCode = 999;
	                            errorString = "empty group";
	                            return null;
	                        }

	                    }

	                    @Override
	                    protected void onPostExecute(
	                            final AsusWebStorageTaskInfoGroup result) {
	                        // A null result covers every failure above; errorCode and errorString
	                        // carry what doInBackground set.
	                        if (result == null) {
	                        		Log.e("AsusWebStorage.java", "upload, result is null");
	                        		sendOnAddTaskError(msgObj, replyto,
	                                    1, errorCode,
	                                    errorString);
	                        } else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
	                            // The account may have been removed while the request was being
	                            // expanded. The rows just stored are then deleted on the add
	                            // executor and the request is refused with 999.
	                            mAddTaskExecutor.execute(new Runnable() {
	                                @Override
	                                public void run() {
	                                    removeGroupFomeDbByUUID(result.getUuid());
	                                    removeTaskByGroupUUId(result.getUuid());
	                                }
	                            });
	                            sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                            } else {

	                            // Each flag has to be sampled before the new group is added. A
	                            // group starts only if its queue was empty beforehand and no task
	                            // runs. Otherwise it waits behind the queue's running group.
	                            boolean bShouldRun = false, bShouldRun_onlyWifi = false;
	                            // A current task counts as busy while it is running or while it
	                            // waits for external-card permission, which is status 8.
	                            boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
	                            // Initialize executable status
	                            if (mTaskInfoGroupsList.size() == 0 && bIdle) {
	                                // When this holds, the new group is the only one in the list
	                                // chosen below, so its first task is the one to start.
	                                bShouldRun = true;
	                            }
	
	                            if (mOnlyWifiGroupsList.size() == 0 && bIdle) {
	                            	bShouldRun_onlyWifi = true;
	                            }
	                            
	                            // The two flags are computed together, but only the one matching
	                            // the group's net type can lead to a start below, since the other
	                            // list's size is checked as well.
	                            Log.d("AsusWebStorage.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
	                            
	                            // Filter network type
	                            if(result.getNetType() == 1) {
	                            	// Net type 1 routes the group to the wifi-only list, where
	                            	// executeTask starts a task only while wifi is connected.
	                            	mOnlyWifiGroupsList.add(result);
	                            } else {
	                            	mTaskInfoGroupsList.add(result);
	                            }
	
	                            // Executing task handle
	                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
	                                // Its list was empty before the add, so result is its only
	                                // group and its current task is the first one to run.
	                                mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo) result.currentTask());
	                                Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
	                                if(!mCurTask.isPause()) {
	                                    executeUploadTask(mCurTask);
	                                } else {
	                                    mCurTask.setStatus(3, true);
	                                }
	                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
	                                // A paused first task is not run; setStatus(3, true) on an
	                                // already paused task re-sends the pause to listeners.
	                                mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo) result.currentTask());
	                                Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
	                                if(!mCurTask.isPause()) {
	                                	// Without wifi the task becomes current but is not run.
	                                	// Only a toast is shown, and onNetworkConnection can start
	                                	// the task later.
	                                	if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
	                                    executeUploadTask(mCurTask);
	                                	} else {
	                                		DownloadAndUploadManager.getInstance().showToast();
	                                	}
	                                } else {
	                                    mCurTask.setStatus(3, true);
	                                }
	                            } else {
	                                // The group waits behind the group already running or queued
	                                // in its list.
	                                Log.d("AsusWebStorage.java", "upload add new task");
	                                // State 7 is sent for the waiting group's current task. A new
	                                // request is also used as a cue to retry a current task that
	                                // failed, or to re-announce one that is paused.
	                                sendOnTaskStateChanged(result.currentTask(),
	                                        7);
	
	                                if (mCurTask != null
	                                        && mCurTask.taskInfo.isError()) {
	                                    executeTask(mCurTask, true);
	                                } else if(mCurTask != null
                                        && mCurTask.taskInfo.status == 3){
                                    mCurTask.setStatus(3, true);
	                                }
	                            }
                	        }
	                    }
	                };
	
	                // Runs on the single add executor, so requests that arrive together are
	                // expanded and stored one after another, in arrival order.
	                addTask.executeOnExecutor(mAddTaskExecutor);
	            }
	        }
        }
    }

    /**
     * Serializes the file's modification time, in milliseconds, as three sibling elements,
     * creationtime, lastaccesstime and lastwritetime, with no root element and no namespace. For a
     * time of 123 the result is
     * "<creationtime>123</creationtime><lastaccesstime>123</lastaccesstime><lastwritetime>123</lastwritetime>".
     * An empty string is returned if serialization throws.
     */
    private String toXml(File file)
    {
    	String xmlStr = "";
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = null;
    	try
    	{
    		writer = new StringWriter();
    		serializer.setOutput(writer);
    		//LastWriteTime /CreationTime /lastaccess
    		serializer.startTag("", "creationtime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "creationtime");
    		serializer.startTag("", "lastaccesstime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "lastaccesstime");
    		serializer.startTag("", "lastwritetime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "lastwritetime");
    		// endDocument closes any open tags and flushes the serializer, so the StringWriter
    		// holds the full text when it is read on the next line.
    		serializer.endDocument();
    		xmlStr = writer.toString();
    	}
    	catch (Exception e)
    	{
		e.printStackTrace();
    	}
        return xmlStr;
    }
    
    private static final String LOG_TAG = "AsusWebStorage.java";
  
    /**
     * Checks the task's preconditions on the calling thread, failing it and moving on to the next
     * group for each problem. Then it runs the upload as an AsyncTask on the IO executor: an
     * optional backoff wait, a free-capacity check for the group's first task, and then either
     * creation of a remote folder or the sequence of checksum, init, resumable body upload and
     * finish.
     */
    private void executeUploadTask(final AsusWebStorageIOTask task) {
        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        Log.d(LOG_TAG, "executeUploadTask desPath:" + desPath 
            +" getSrcPath:" + task.taskInfo.getSrcPath()
            + " filename:" + task.taskInfo.getFileName());
         
        // A missing destination means the parent folder never got a remote id; the task fails with
        // 104, status 6 is announced and its whole group is dropped.
        if (null == desPath||0 == desPath.length()||null == file||!file.exists()) {
            Log.e(LOG_TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(LOG_TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(LOG_TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(LOG_TAG, "  desPath= " + desPath);
            Log.e(LOG_TAG, "  file.exists() = " + file.exists());
            Log.e(LOG_TAG, "----- [executeUploadTask] checkerror end ------");
            
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            
            return;
        }
        
        // The card check is done again here because the task may run long after it was queued; the
        // removal is announced as state 2 and the group is dropped.
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e(LOG_TAG, "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return ;
        }
        
        // The destination must be a numeric remote folder id, since the init-upload call takes it
        // as a long; any other value fails the group with error 5.
        try {
            Long.parseLong(task.taskInfo.getDstPath());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Long.parseLong(task.taskInfo.getDstPath()) exception");
            task.taskInfo.setErrorCode(5);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // The group's stored account string is parsed again for every task it runs; a string that
        // no longer parses fails the whole group with error 4.
        final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
        if (apiCfg == null) {
            Log.e(LOG_TAG, "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // Status 1 is set before the AsyncTask is queued, so cancel, pause and the idle checks in
        // other methods see the task as busy from this point.
        task.setStatus(1, true);

        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;
            private int errorCode;
            private String errorString = null;
            
            @Override
            protected Boolean doInBackground(Void... params) {
                // ret ends up true only after a folder has been created or a file has been fully
                // uploaded and finished.
                boolean ret = false;
                long progress = 0;
                HttpURLConnection connection = null;
                boolean isConnected = false;
                boolean isInputStreamOpen =false;
                boolean isSkipedInputStreamOpen =false;
                boolean isOutputStreamOpen =false;
                boolean isOtherInputStreamOpen =false;

                InputStream in = null;
                OutputStream os = null;

                Log.d("ganxintest", "uploadOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                // The wait grows with each retry: tryCounter 1 waits 2 s, 3 waits 6 s, and the
                // sixth retry waits 12 s. The counter is raised in onPostExecute and reset on
                // success, on cancel and on a final failure.
                if (task.taskInfo.getTryCounter() != 0) {
                    try {
                        Thread.sleep(task.taskInfo.getTryCounter() * 2000);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "uploadOperation error:" + e.toString());
                        errorCode = 999;
                        return ret;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "uploadOperation Exception error:" + e.toString());
                        errorCode = 999;
                        return ret;
                    }
                }

                // check free capacity
                if (task.getGroup().getProgressIndex() == 0) {
                    // Capacity is checked only while the group's progress index is 0, that is
                    // before its first task completes, so later tasks of the same group skip this
                    // request.
                    String xml = "<getinfo><userid>" + task.getGroup().getAccountName() + "</userid><token>"
                            + apiCfg.token + "</token><time>" + System.currentTimeMillis() +"</time></getinfo>";
                    HttpHelper httpHelper = new HttpHelper();
                    try {
                        HttpResponse response = httpHelper.doPost("https://" + apiCfg.ServiceGateway + "/member/getinfo/", xml);

                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 

                            DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance()
                                    .newDocumentBuilder(); 
                            Document doc = mDocBuilder.parse(response.getEntity().getContent());

                            Element retRoot = doc.getDocumentElement();
                            NodeList nodeList = retRoot.getElementsByTagName("status");

                            // A reply without a single <status> of "0" skips the capacity check
                            // and the upload goes ahead.
                            if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0")) {
                                nodeList = retRoot.getElementsByTagName("freecapacity");

                                String freecapacity = nodeList.item(0).getFirstChild().getNodeValue();
                                if (DBG) {
                                    Log.d(LOG_TAG, "freecapacity: " + freecapacity);
                                }

                                // An empty <freecapacity> value stops the upload with 999, which
                                // makes onPostExecute retry it while a network is available.
                                if (freecapacity ==null ||freecapacity.length() == 0) {
                                    errorCode = 999;
                                    errorString ="freecapacity is null";
                                    return false;
                                } else {
                                    // compare the group's total size in MB with the free capacity
                                    try {
                                        // Shifting right by 20 gives whole MB, rounded down. For
                                        // example, 5767168 bytes (5.5 MB) >> 20 is 5, which is
                                        // then compared directly with the parsed free capacity;
                                        // the upload is refused with code 3 only when the total is
                                        // strictly larger.
                                        long totalSize = task.getGroup().getTotalFileSize(false)>>20;
                                        long reCapacity = Long.parseLong(freecapacity);
                                        if ( totalSize > reCapacity) {
                                            Log.e(LOG_TAG, "executeUploadTask resume"
                                                + " insufficient storage");
                                            errorCode = 3;
                                            errorString = "insufficient storage";
                                            return false;
                                        }        
                                    }catch(Exception e){
                                        errorCode = 999;
                                        errorString = e.getMessage();
                                        return false;
                                    }
                                    
                                }
                            }
                        } else {
                            // A non-200 reply is mapped through awsErrorConvert; HTTP statuses it
                            // does not list become 999 and are retried.
                            errorCode 
                                = awsErrorConvert(response.getStatusLine().getStatusCode());
                            errorString = "get freecapacity error";
                            return false;
                        }
                    } catch (Exception e) {
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    } finally {
                        httpHelper.shutDown();
                    }
                    
                }
                
                // Directories are created remotely instead of uploaded. Their timestamps are the
                // current GMT time in seconds, whereas file attributes from toXml hold the local
                // modification time in milliseconds.
                if(task.taskInfo.isDirectory) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    long nowTimeStamp = cal.getTimeInMillis() / 1000;
                    
                    StringBuilder attribute = new StringBuilder();
                    attribute.append("<creationtime>").append(nowTimeStamp).append("</creationtime>");
                    attribute.append("<lastaccesstime>").append(nowTimeStamp).append("</lastaccesstime>");
                    attribute.append("<lastwritetime>").append(nowTimeStamp).append("</lastwritetime>");
                    
                    String entityId = null;
                    if (DBG) Log.d(LOG_TAG, "createFolder entryId: " + task.taskInfo.getDstPath());
                    if (DBG) Log.d(LOG_TAG, "createFolder apiCfg.currentFolderId: " + apiCfg.currentFolderId);
                    
                    // The folder is created under the numeric destination id with the task's own
                    // name.
                    FolderCreateHelper funcCreateFolder = new FolderCreateHelper(task.taskInfo.getDstPath(),
                            task.taskInfo.fileName, attribute.toString());
                    
                    int status;
                    try {
                        FolderCreateResponse response = (FolderCreateResponse) funcCreateFolder.process(apiCfg);
                        status = response.getStatus();
                        if (status == APIException.GENERAL_SUCC) 
                            entityId = String.valueOf(response.getId());
                            
                    }catch(APIException e1){
                        Log.e(LOG_TAG, "FolderCreateResponse APIException e.status:" 
                            + e1.status);
                        // Status 214 on create is handled as a name clash: one more attempt is
                        // made with the local time appended as HHmmss, so a folder "photos"
                        // created at 14:05:09 becomes "photos_140509". A failing second attempt
                        // keeps its status.
                        if (e1.status == 214) {
                            if (DBG) Log.d(LOG_TAG, "in executeUploadTask,"
                                        +"folder has existed on cloud,try to change name.");
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            String newfoldername = task.taskInfo.fileName + "_"
                                + (formatter.format(new Date()).replaceAll(":", ""));
                                
                            if(DBG)Log.d(LOG_TAG, "newfoldername:" + newfoldername);
                            FolderCreateHelper funcCreateFolder1 = new FolderCreateHelper(task.taskInfo.getDstPath(),
                                newfoldername, attribute.toString());
                            
                            try {
                                FolderCreateResponse response = (FolderCreateResponse) funcCreateFolder1.process(apiCfg);
                                status = response.getStatus();
                                if (status == APIException.GENERAL_SUCC) 
                                    entityId = String.valueOf(response.getId());
                                
                            }catch(APIException e2){
                                status = e2.status;
                            }
                        }else{
                            status = e1.status;
                        }
                        
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "FolderCreateResponse Exception:" + e.toString());
                        status = 999;
                    }
                    
                    // This switch only fills errorString for the log and the message; the error
                    // code itself comes from awsErrorConvert further down.
                    switch (status) {
                        case APIException.GENERAL_SUCC:
                            break;

                        case 2:
                            Log.e(LOG_TAG, "delete file but we get the msg: Authenticatioin Fail");
                            errorString = "Authenticatioin Fail";
                            break;

                        case 3:
                            Log.e(LOG_TAG, "delete file but we get the msg: Payload is not valid");
                            errorString = "Payload is not valid";
                            // falls through
                        case 200:
                            Log.e(LOG_TAG, "delete file but we get the msg: Access Deny");
                            errorString = "Access Deny";
                            break;

                        case 211:
                            Log.e(LOG_TAG, "delete file but we get the msg: Name can not be empty");
                            errorString = "Name can not be empty";
                            break;

                        case 213:
                            Log.e(LOG_TAG, "delete file but we get the msg: Name is too long");
                            errorString = "Name is too long";
                            break;

                        case 214:
                            Log.e(LOG_TAG, "delete file but we get the msg: Folder Not Found");
                            errorString = "Folder Not Found";
                            break;

                        case 218:
                            Log.e(LOG_TAG, "delete file but we get the msg: Parent is not existed");
                            errorString = "Parent is not existed";
                            break;
                    }
                    
                    if (DBG) Log.d(LOG_TAG, "executeUploadTask,isDirectory, folderId=" + entityId);
                    // Success needs an id from the create reply. onPostExecute passes that id to
                    // the folder's children through updateDirectory.
                    if (entityId != null && entityId.length() > 0) {
                        task.taskInfo.setFileId(entityId);
                        ret = true;
                    }
                    else{
                        // A status of 0 without an id leaves errorCode at its default; any other
                        // status is mapped.
                        if(status != 0)            
                            errorCode = awsErrorConvert(status);

                        errorString = "Create Remote Folder Fail:"+errorString;
                        ret = false;
                    }
                }
                else{
                    // Get file checksum
                    if(DBG)Log.d(LOG_TAG, "fileCheckSum:"+task.taskInfo.fileCheckSum);
                    // The SHA-512 checksum is computed once per task and kept in taskInfo, so a
                    // retried or resumed upload reuses it. It reaches the DB through
                    // updateTaskInfo after the init call.
                    if ( task.taskInfo.fileCheckSum == null ) {
                        if(DBG)Log.d(LOG_TAG, "task.taskInfo.fileCheckSum == null Calculating file checksum...");
                        DigestInputStream dis = null;
                        MessageDigest messageDigest = null;
                        int md_succ = 0;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-512");
                        } catch (NoSuchAlgorithmException e1) {
                            e1.printStackTrace();
                            md_succ = 6006;
                        } catch (Exception e) {
                            e.printStackTrace();
                            md_succ = 6006;
                        }
                        
                        try {
                            // The file is hashed as it is read through DigestInputStream, in 1 MiB
                            // reads.
                            dis = new DigestInputStream(new FileInputStream(new File(task.taskInfo.getSrcPath())), messageDigest);
                            byte[] buffer = new byte[1024*1024];
                            int length  =0;
                            long collectLen = 0;
                            while (true) {
                               int ret_len = dis.read(buffer, length, buffer.length);
                               if(ret_len==-1)break;
                               collectLen+=ret_len;
                                if (isCancelled()) {
                                    Log.d(LOG_TAG, "getFileCheckSum  is cancelled!");
                                    dis.close();
                                    continue;
                                }
                                collectLen+=ret_len;
                            }
                            
                            if ( DBG )Log.d(LOG_TAG, "Read Length:"+collectLen);
                            if ( DBG )Log.d(LOG_TAG, "task.taskInfo.size:"+task.taskInfo.size);
                            
                            byte[] digest = messageDigest.digest();
                            // Stored as hex text from ByteUtils and later sent with the
                            // init-upload request.
                            task.taskInfo.fileCheckSum=ByteUtils.getHexString(digest);
                        } catch (IOException e) {
                            String msg = e.getMessage();
                            md_succ = 206;
                            task.taskInfo.setErrorCode(md_succ);
                            task.taskInfo.setErrorMsg(msg);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.toString());
                            String msg = e.getMessage();
                            md_succ = 6006;
                            task.taskInfo.setErrorCode(md_succ);
                            task.taskInfo.setErrorMsg(msg);
                        } finally {
                            try {
                                if ( dis != null) dis.close();
                            } catch (Exception e1) {
                            }
                        }
                        
                        // A checksum failure ends this attempt. Its code and message are put on
                        // taskInfo directly, while this AsyncTask's own errorCode is left as it
                        // was.
                        if (md_succ == 6006 
                              || md_succ == 206) 
                            return false;
                    }
    
                FinishBinaryUploadResponse response = null;
                FinishBinaryUploadHelper helper ;
              
                // Upload body chunk size, 8 KiB, the same size as the chunked streaming mode set
                // in ResumeUploadConnection.
                final int buflen = 8 * 1024;
                
                    //Initial Binary Upload
                    InitBinaryUploadResponse ibr = null;
                    InitBinaryUploadHelper util;
                    try {
                        Log.d(LOG_TAG, "Initial Binary Uploading..." 
                            + ",parentid=" + Long.parseLong(task.taskInfo.getDstPath())
                            + ",attribute=" + task.taskInfo.attribute
                            + ",filesize=" + task.taskInfo.size);
                        // Init sends the token, the numeric parent folder id, the name, the
                        // attribute XML, the size and the checksum. A transaction id kept from an
                        // interrupted attempt is attached, and the offset returned in the reply
                        // says where the body should resume.
                        util = new InitBinaryUploadHelper(apiCfg.token, 
                            Long.parseLong(task.taskInfo.getDstPath()),
                            task.taskInfo.fileName, task.taskInfo.attribute,
                            task.taskInfo.size, task.taskInfo.fileCheckSum);
                    
                        if(task.taskInfo.translationId!=null){
                           util.setTransactionId(task.taskInfo.translationId);  
                         }
        
                        // An APIException from this call is handled below; status 214 gets one
                        // retry under a new name.
                        ibr = (InitBinaryUploadResponse) util.process(apiCfg);
                    
                        if (ibr.getStatus() == APIException.GENERAL_SUCC) {
                            // The transaction id is persisted at once through updateTaskInfo, so
                            // after a restart readTaskFromDB restores it and the next init can
                            // resume the same transaction.
                            task.taskInfo.translationId = ibr.getTransactionId();
                            
                            // The shared offset field is set here and read when the body is sent
                            // below.
                            offset = ibr.getOffSet();
                            updateTaskInfo(task);
                            
                            if (DBG) Log.d(LOG_TAG, "End Binary Uploading... translationId = "
                                + task.taskInfo.translationId + " offset:" + offset);
                        } else {
                            errorCode = awsErrorConvert(ibr.getStatus());
                            return false;
                        }
                    }
                    catch(APIException e){
                        if (DBG) Log.e(LOG_TAG,
                            "uploadOperation APIException,errorCode=" + e.status);
                        // Status 214 is treated as a name clash. The file is retried once with the
                        // local time HHmmss inserted before the extension: "report.pdf" at
                        // 14:05:09 becomes "report_140509.pdf", and "README" becomes
                        // "README_140509".
                        if (e.status == 214) {
                            
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            if (DBG) Log.d(LOG_TAG, "in executeUploadTask,"
                                        +"file has existed on cloud,try to change name.");

                            // a name without an extension gets the suffix at its end
                            int dot = task.taskInfo.fileName.lastIndexOf('.');
                            if (dot < 0) {
                                dot = task.taskInfo.fileName.length();
                            }
                            // The new name is used only for this init request; taskInfo.fileName
                            // keeps the original name.
                            String newfilename= task.taskInfo.fileName.substring(0,
                                dot) 
                                + "_" + (formatter.format(new Date()).replaceAll(":", ""))
                                + task.taskInfo.fileName.substring(dot);
                                
                            if(DBG)Log.d(LOG_TAG, "newfilename:" + newfilename);
                            util = new InitBinaryUploadHelper(apiCfg.token, 
                                Long.parseLong(task.taskInfo.getDstPath()),
                                newfilename, task.taskInfo.attribute,
                                task.taskInfo.size, task.taskInfo.fileCheckSum);
                            if(task.taskInfo.translationId!=null){
                               util.setTransactionId(task.taskInfo.translationId);
                            }
                            try {
                                ibr = (InitBinaryUploadResponse) util.process(apiCfg);
                            } catch (APIException e1) {
                                Log.e(LOG_TAG, "try fails, delet the task!" 
                                    + " e1.status:" + e1.status);
                                e1.printStackTrace();
                                errorCode = 5;
                                errorString = e1.getMessage();
                                return false;
                            } catch (Exception e1) {
                                Log.e(LOG_TAG, "try fails, Exception:" + e1.toString());
                                errorCode = 5;
                                errorString = e1.getMessage();
                                return false;
                            } 
                            
                            // After a successful renamed init, processing continues exactly as
                            // after a first-try success, storing the transaction id and offset.
                            if (ibr.getStatus() == APIException.GENERAL_SUCC) {
                                errorCode = APIException.GENERAL_SUCC;
                            } else {
                                errorCode = awsErrorConvert(ibr.getStatus());
                                errorString = "error status:" + ibr.getStatus();
                                return false;  
                            }
    
                            errorString = e.getMessage();
                            task.taskInfo.translationId = ibr.getTransactionId();
                            
                            offset = ibr.getOffSet();
                            updateTaskInfo(task);
                            if (DBG) Log.d(LOG_TAG, "e.status == 214 translationId:"
                                + task.taskInfo.translationId + " offset:" + offset);
                        }
                        else{
                            // Any other init failure ends the attempt with the mapped code.
                            errorCode = awsErrorConvert(e.status);
                            errorString = e.getMessage();
                            return false;
                        }
                    } catch(Exception e){
                        Log.e(LOG_TAG, "uploadOperation Exception:" + e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    }
                    
    
                    // A positive file id in the init reply finishes the task without sending the
                    // body or calling finish.
                    if (ibr.getFileId() != null && ibr.getFileId() > 0) {
                        Long fid = ibr.getFileId();
                        if (DBG) Log.d(LOG_TAG, "Get FileId:" + fid);
                        task.taskInfo.setFileId("" + fid);
                        ret = true;
                    }
                    else{
                        // Without a transaction id the body cannot be sent; 999 makes
                        // onPostExecute retry the whole sequence while a network is available.
                        if(task.taskInfo.translationId == null 
                            || task.taskInfo.translationId.trim().length() == 0) {
                            errorCode = 999;
                            errorString = "Fetching transactionId fail!";
                            Log.e(LOG_TAG, "uploadOperation transId == null"
                                +" || transId.trim().length() == 0");
                            return false;
                        }
                          
                        Log.d(LOG_TAG, "Resume Binary Uploading..."
                           + " token=" + apiCfg.token
                           + ",transId=" + task.taskInfo.translationId
                           + ",srcPath=" + task.taskInfo.srcPath);
                    
                        // The resume URL carries the token, the transaction id and the session id
                        // from ApiCookies as query parameters; ResumeUploadConnection prefixes the
                        // webRelay host.
                        StringBuilder apiurl = new StringBuilder();
                        apiurl.append("/webrelay/resumebinaryupload/");
                        apiurl.append("?tk=").append(apiCfg.token);
                        apiurl.append("&tx=").append(task.taskInfo.translationId);
                        apiurl.append("&dis=").append(ApiCookies.sid);
                        
                        try {
                                fi = new FileInputStream(
                                    new File(task.taskInfo.getSrcPath()));
                            if (null == fi) {
                                Log.e(LOG_TAG, "fi == null");
                                return false;
                            }
                            isInputStreamOpen = true;
                            // seek file to offset
                            if (offset != 0) {
                                // Skipping offset bytes makes the body start where the service
                                // stopped, and progress starts at offset. For example, with an
                                // offset of 4194304 on a 10 MB file, 4 MB count as done before the
                                // first write.
                                BufferedInputStream bufIn = new BufferedInputStream(fi);
                                bufIn.skip(offset);
                                fi = new BufferedInputStream(bufIn);
                                isSkipedInputStreamOpen = true;
                                progress = offset;
                            }
                            try {
                                // The connection is already open and the request headers have been
                                // sent when this call returns; only the body remains to be
                                // written.
                                connection = ResumeUploadConnection(apiCfg.webRelay, apiurl.toString());
                                isConnected = true;
                                os = connection.getOutputStream();
                                isOutputStreamOpen = true;
                                byte[] buff = new byte[buflen];
                                // Each 8 KiB chunk is written and flushed, and progress is
                                // published after every chunk; onProgressUpdate decides which
                                // updates reach the listeners.
                                for (int n; 0 <= (n = fi.read(buff, 0,
                                        buflen)); ) {
                                    os.write(buff, 0, n);
                                    os.flush();

                                    progress += n;

                                    task.taskInfo.progress = progress;

                                    // canceled
                                    if (isCancelled()) {
                                        // On cancel both streams are closed and the loop
                                        // continues; the next read on the closed stream throws,
                                        // which ends the loop in the IOException handler with 206.
                                        if (DBG) 
                                            Log.d(LOG_TAG,"upload task is cancelled!");
                                        fi.close();
                                        os.close();
                                        continue;
                                    }
                                    
                                    // Progress goes to onProgressUpdate together with the total
                                    // size, which it uses for its 1 percent step.
                                    publishProgress(progress, task.taskInfo.size);
                                }

                                // The body is finished before the reply is read: reading
                                // the reply closes the request stream.
                                os.flush();
                                // Closing the output stream ends the chunked body.
                                os.close();

                                // The reply body is not read. An error status makes getInputStream
                                // throw, which lands in the IOException handler as 206.
                                isOtherInputStreamOpen = true;
                                in = connection.getInputStream();
                                in.close();

                                // ret true here only means the body was sent; the finish call
                                // below decides the result.
                                ret = true;
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Resume Binary Uploading..." 
                                              + " IOException");
                                // 206 is not one of the codes listed in awsErrorConvert, so it
                                // maps to 999 and the upload is retried while a network is
                                // available.
                                errorCode = 206;
                                
                                errorString = e.getMessage();
                                e.printStackTrace();
    
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Resume Binary Uploading..." 
                                              + " Exception");
                                errorCode = 999;
                                errorString = e.getMessage();
                                e.printStackTrace();
                            }

                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Resume Binary Uploading... IOException");
                            errorCode = 206;
                            errorString = e.getMessage();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Resume Binary Uploading... Exception");
                            errorCode = 999;                   
                            errorString =e.getMessage();
                            e.printStackTrace();
                        } finally {
                            // The flags record which resources were actually opened, so only those
                            // are closed. When ret is false, this returns before the finish call
                            // is made.
                            if (isConnected) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isInputStreamOpen) {
                                try {
                                    fi.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isSkipedInputStreamOpen) {
                                try {
                                    fi.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isOutputStreamOpen) {
                                try {
                                    os.close();
                                } catch (Exception e) {
                                }
                            }
    
                            if (isOtherInputStreamOpen) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }

                            if (ret == false) {
                                return false;
                            } 
                        }
        
                        // ret is reset so that only a successful finish call marks the task done.
                        ret = false;

                        try {
                             Log.d(LOG_TAG, "Finish Binary Uploading...,translationId=" 
                                + task.taskInfo.translationId);
                             // Finish commits the transaction and returns the new file's id.
                             helper = new FinishBinaryUploadHelper(apiCfg.token, task.taskInfo.translationId);
                             response = (FinishBinaryUploadResponse) helper.process(apiCfg);

                            if (response.getStatus() == APIException.GENERAL_SUCC) {
                                // get fileId
                                Long fid = response.getFileId();
                                
                                task.taskInfo.setFileId(fid + "");
                                ret = true;

                                // The transaction id and the shared offset are cleared so the next
                                // upload starts from zero; the cleared transaction id is not
                                // written back to the DB here.
                                task.taskInfo.translationId = null;
                                
                                // reset the upload state
                                offset = 0;
                                fi = null;
                            } else {
                                errorCode = awsErrorConvert(response.getStatus());
                                errorString = "error status:" + response.getStatus();
                                Log.e(LOG_TAG, "Finish Binary Uploading..."
                                    +" fbuResponse.getStatus() != APIException.GENERAL_SUCC");
                                return false;
                            }

                        } catch (APIException e) {
                            e.printStackTrace();
                            // A failing finish call yields 999, so onPostExecute retries the whole
                            // sequence while a network is available, reusing the kept transaction
                            // id.
                            errorCode = 999;
                            errorString = "error status:" + e.status;
                            Log.e(LOG_TAG, "Finish Binary Uploading... APIException");
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 999;
                            Log.e(LOG_TAG, "Finish Binary Uploading... Exception");
                        }
                    }
                }

                // Folder branch: true only when an id came back. File branch: true after a
                // positive init file id or a successful finish call.
                return ret;
            }

            // Sends progress to listeners only in steps above 1 percent of the size or above 512
            // KiB, whichever is passed first. For a 10 MB file (10485760 bytes), 1 percent is
            // 104857.6 bytes, so with 8 KiB chunks every 13th chunk (106496 bytes) triggers an
            // update; for a 1 GB file the 512 KiB rule applies.
            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress arriving after a cancel or pause is dropped so it cannot overwrite the
                // state set by the controller.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;

                if (curProcess - lastProcess > values[1] * 0.01
                        || curProcess - lastProcess > 512 * 1024){
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the retry
            // counter is reset here and the task's status is left to whoever cancelled it.
            @Override
            protected void onCancelled(Boolean result) {
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(LOG_TAG, "----- [executeUploadTask] onPostExecute start ------");
                    Log.d(LOG_TAG, "  fileName    = " + task.taskInfo.getFileName());
                    Log.d(LOG_TAG, "  status      = " + task.taskInfo.getStatus());
                    Log.d(LOG_TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(LOG_TAG, "  result      = " + result);
                    Log.d(LOG_TAG, "----- [executeUploadTask] onPostExecute end ------");
                }
                
                // Cleared first, so cancel() and pause() no longer try to stop an operation that
                // has already ended.
                task.uploadOperation = null;

                // A task paused or cancelled meanwhile keeps the status its controller set;
                // pause() has already put a fresh copy of the task in place.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) { 
                    task.taskInfo.setTryCounter(0);
                  
                    // Success reports 100 percent and then status 5. For a folder, its new remote
                    // id is handed to the group's later tasks before the next task starts, since
                    // each task reads its dstPath only when it runs.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    
                    if (task.taskInfo.isDirectory()){
                        updateDirectory(task, task.taskInfo.getFileId());
                    } 
                    startNewTask(task);
                } else {
                    if (DBG) Log.d("ganxintest", "errorCode:" + errorCode);

                    // retry network failures a limited number of times
                    if (isNetworkConnected(task.context) 
                        && awsErrorConvert(errorCode) == 999
                        && task.taskInfo.tryCounter < 6) {
                        // Only errors that map to 999 are retried, and only while a network is
                        // connected. awsErrorConvert(999) is itself 999, and unlisted codes such
                        // as 206 also map to 999, so exception failures qualify; retries stop
                        // after the counter reaches 6.
                        if (DBG) Log.d("ganxintest", "tryCounter:" + task.taskInfo.tryCounter);
                        // The counter rises before the retry is started, and the retry sleeps for
                        // counter × 2 s at its start.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        
                        if (mCurTask != null) {
                            if (DBG) Log.d("ganxintest", "try again!");
                            mCurTask.resume();
                            // The retry runs whatever mCurTask currently is, through executeTask,
                            // which applies the wifi rule again.
                            executeTask(mCurTask, true);
                            return;
                        }
                    }
                  
                    // The final failure resets the counter, so a later manual resume starts
                    // without a backoff wait.
                    task.taskInfo.setTryCounter(0);
                    errorString = "error status:" + errorCode;
                                 
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    
                    // Fatal codes drop the whole group and start the next one. Other failures
                    // leave the task current in status 6, where a later upload or download request
                    // that finds it in error starts it again.
                    if (isFatalError(errorCode)) 
                        removeGroupAndStartNewOne(task.getGroup());
                }

            }
        };
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

	/**
	 * Advances within the group when it has further tasks, making a new IO task for the next
	 * TaskInfo the current one and running it with bStartNewTask true. Otherwise the finished
	 * group is removed and removeGroupAndStartNewOne picks the next group.
	 */
	private void startNewTask(AsusWebStorageIOTask parent) {
		if (parent.getGroup().hasNext()) {// same group, but only executing one task at a time
			TaskInfo taskInfo = parent.taskInfo.getGroup().nextTask();
			mCurTask = new AsusWebStorageIOTask(parent.context, (AsusWebStorageTaskInfo) taskInfo);
			executeTask(mCurTask, true);
		} else {// no more task in this group, remove it and get next group
			removeGroupAndStartNewOne(parent.getGroup());
		}
	}

	/**
	 * After a folder upload, gives the folder's remote id as destination to every later task of
	 * the group whose parent path equals this folder's local path. The change is made in memory at
	 * once and in the DB on the add executor. Only direct children match; deeper entries get their
	 * id when their own parent folder finishes.
	 */
	private void updateDirectory(final AsusWebStorageIOTask task, final String fileId) {
		if (DBG) Log.d("AsusWebStorage.java", "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getSrcPath());
		if (DBG) Log.d("AsusWebStorage.java", "updateDirectory fileId =" + fileId);
		// The scan starts right after the current position in the group; with a progress index of
		// 2 it looks at tasks 3 onward.
		int count = task.taskInfo.getGroup().getProgressIndex() + 1;

		for (int i = count; i < task.getGroup().getCount(); i++) {
			AsusWebStorageTaskInfo item = (AsusWebStorageTaskInfo) task.getGroup().getChildAt(i);
			if (DBG) Log.d("AsusWebStorage.java", "updateDirectory item.getParentPath() =" + item.getParentPath());
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				final AsusWebStorageTaskInfo info = item;
				// Setting the id in memory first means the child can run with it even before the
				// DB update queued next has completed.
				item.setDstPath(fileId);
				mAddTaskExecutor.execute(new Runnable() {

					@Override
					public void run() {
						updateTaskDstPath(info, fileId);

					}
				});

			}
		}

	}

	/**
	 * Updates only the dst path column of one task row, matched by task_id; when no row matches,
	 * the failure is logged and nothing else happens.
	 */
	private void updateTaskDstPath(AsusWebStorageTaskInfo taskInfo, String dstPath) {
		int id = 0;
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = new String[] { taskInfo.getTaskId() };
			ContentValues values = new ContentValues();
			values.put("task_file_dst_path", dstPath);
			id = mDBProvider.update("asuswebstorage_task_table", values, selection, selectionArgs);
			if (id == 0) {
				Log.e("AsusWebStorage.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = "
					+ dstPath);
			}

		}

	}

	/**
	 * Dispatches by task type: 1 runs executeUploadTask, 0 runs executeDownLoadTask. A wifi-only
	 * group runs only while wifi is connected; otherwise the task is left as it is and stays
	 * current, and a toast appears only when bStartNewTask is true, so the startup and
	 * network-event paths stay silent.
	 */
	private void executeTask(AsusWebStorageIOTask task, boolean bStartNewTask) {
		if (DBG) {
			Log.d("AsusWebStorage.java", "----- [executeTask] start ------");
			Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.d("AsusWebStorage.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
			Log.d("AsusWebStorage.java", "  translationId = " + task.taskInfo.getTranslationId());
			Log.d("AsusWebStorage.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("AsusWebStorage.java", "  netType = " + task.getGroup().getNetType());
			Log.d("AsusWebStorage.java", "----- [executeTask] end ------");
		}

		try {
			Log.d("AsusWebStorage.java", "executeTask fileName = " + task.taskInfo.getFileName());

			// task type 1 = upload, 0 = download; net type 1 = wifi only
			if (task.taskInfo.getTaskType() == 1) {
				// Net type 1 needs wifi; any other value runs on whatever network is up.
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeUploadTask(task);
					} else {
						// Other task types fall through both branches and nothing is started.
						if (bStartNewTask) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {// WIFI and 3G
					executeUploadTask(task);
				}

			} else if (task.taskInfo.getTaskType() == 0) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeDownLoadTask(task);
					} else {
						if (bStartNewTask) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {// WIFI and 3G
					executeDownLoadTask(task);
				}

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Turns a remote selection into download task infos. It lists each distinct parent folder of
	 * the selected entries, keeps the listed entries that match the selection by id and kind, then
	 * recurses into the selected folders. A null parent id means the sync root, fetched with
	 * GetMySyncFolderHelper. Returns null when fetching the sync root fails or a folder listing
	 * reports a non-zero status; listing exceptions are only logged.
	 */
	public ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj,
		AsusWebStorageTaskInfoGroup group) throws IOException {
		int result = 0;
		ArrayList<AsusWebStorageTaskInfo> taskInfos = new ArrayList<AsusWebStorageTaskInfo>();
		List<FsInfo> tmp = new LinkedList<FsInfo>();
		if (DBG) {
			Log.d("AsusWebStorage.java", "jdoe expandFiles apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
		}

		// Parent ids are collected without duplicates, in first-seen order, so a folder holding
		// several selected entries is listed once. For example, three files in folder 10 and one
		// in folder 20 give [10, 20]; null parents share the marker "parentIdIsNull".
		ArrayList<String> parentIdList = new ArrayList<String>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (fileObj.getParentId() == null) {
				if (!parentIdList.contains("parentIdIsNull")) {
					parentIdList.add("parentIdIsNull");
				}
			} else {
				String parentId = fileObj.getParentId();
				if (!parentIdList.contains(parentId)) {
					parentIdList.add(parentId);
				}
			}
		}
		Log.d("AsusWebStorage.java", "expandFiles parentIdList.size: " + parentIdList.size());

		for (int j = 0, pid = parentIdList.size(); j < pid; j++) {
			// The sync root is looked up only when no sync folder id is already configured.
			if (parentIdList.get(j).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)) {
				GetMySyncFolderHelper gh = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) gh.process(apiCfg);
					if (rsp.getStatus() != 0) {
						result = awsErrorConvert(rsp.getStatus());
						Log.e("AsusWebStorage.java", "jdoe call getFolderList function and the response error code: " + result);
						return null;
					}
					// The sync root's id becomes the folder browsed below.
					apiCfg.currentFolderId = rsp.getId();
					if (DBG) {
						Log.d("AsusWebStorage.java", "jdoe GetMySyncFolderHelper apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
					}
				} catch (APIException e) {
					result = awsErrorConvert(e.status);
					Log.e("AsusWebStorage.java", "APIException error code: " + result);
					return null;
				} catch (Exception e) {
					Log.e("AsusWebStorage.java", "Exception error code: " + result);
					return null;
				}
			} else {
				apiCfg.currentFolderId = parentIdList.get(j);
			}

			Log.d("AsusWebStorage.java", "ExpandAsusWebStorageFilesInfo file id: " + apiCfg.currentFolderId);

			// Each folder is listed with a single request; apiCfg.parentFolderId and parentName
			// are overwritten by every listing.
			BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 0, 0);
			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
				if (fbRsp.getStatus() != 0) {
					result = awsErrorConvert(fbRsp.getStatus());
					Log.e("AsusWebStorage.java", " expandFiles function and the response error code: " + result);
					return null;
				}
				if (DBG) {
					Log.d("AsusWebStorage.java", " expandFiles  fbRsp.getTotalcount():" + fbRsp.getTotalcount());
				}
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				if (DBG) {
					Log.d("AsusWebStorage.java", " expandFiles  apiCfg.parentName:" + apiCfg.parentName + " apiCfg.parentFolderId:" + apiCfg.parentFolderId);
				}

				// Folders are added before files, and entries from all parent folders go into one
				// list.
				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						B_FolderInfo fo = foIter.next();
						tmp.add(new FsInfo(fo));
						if (DBG) {
							Log.d("AsusWebStorage.java", " foIter  fo.display:" + fo.getDisplay() + " tmpList.size():" + tmp.size() + " fileid:" + fo.getId());
						}
					}
					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						B_FileInfo fi = fiIter.next();
						tmp.add(new FsInfo(fi));
						if (DBG) {
							Log.d("AsusWebStorage.java", " fiIter  fi.display:" + fi.getDisplay() + " tmpList.size():" + tmp.size() + " fileid:" + fi.getId());
						}
					}
				}

			} catch (APIException e) {
				result = awsErrorConvert(e.status);
				e.printStackTrace();
				Log.e("AsusWebStorage.java", "APIException call getFolderList function and the response error code: " + result);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AsusWebStorage.java", "Exception call getFolderList function and the response error code: " + result);
			}
		}

		// An entry is kept when its id equals a selected FileObj's id and both are folders
		// (entryType 1) or both are files (entryType 0). Entries already kept with the same id are
		// not added again, and listed entries that were not selected are ignored.
		ArrayList<FsInfo> tmpFileObjs = new ArrayList<FsInfo>();
		for (int i = 0, size = tmp.size(); i < size; i++) {
			for (MsgObj.FileObj fileObj : copyFileObj) {
				if ((fileObj.getIsDirectory() && tmp.get(i).entryType == 1) || (!fileObj.getIsDirectory() && tmp.get(i).entryType == 0)) {
					if (tmp.get(i).entryId.equals(fileObj.getFileId())) {
						boolean isAdd = true;
						for (int di = 0; di < tmpFileObjs.size(); di++) {
							if (tmpFileObjs.get(di).entryId.equals(fileObj.getFileId())) {
								isAdd = false;
								break;
							}
						}
						if (isAdd) {
							tmpFileObjs.add(tmp.get(i));
						}

						if (DBG) {
							Log.d("AsusWebStorage.java", "jdoe fsInfos add display:" + tmp.get(i).display + " isAdd:" + isAdd);
						}
					}
				}

			}
		}

		// All top-level paths start from the parent value of the first listed entry, or from ""
		// when nothing was listed.
		String parentPath = "";
		if (tmp != null && tmp.size() > 0 && tmp.get(0).parent != null) {
			parentPath = tmp.get(0).parent;
		}

		// Recursion starts from the matched entries and fills taskInfos, which is also the
		// returned list.
		return expandFiles(apiCfg, tmpFileObjs, taskInfos, parentPath, group);
	}

	/**
	 * Walks depth first. Each entry adds one task, and a folder's task is added before its
	 * children, whose paths extend the folder's path. With parentPath "" and a folder "a" holding
	 * "b.txt", the dstPaths are "/a" and "/a/b.txt" when '/' is the separator; download() later
	 * prefixes the target folder path.
	 */
	private ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, ArrayList<FsInfo> fsInfos,
		ArrayList<AsusWebStorageTaskInfo> taskInfos, String parentPath, AsusWebStorageTaskInfoGroup group)
			throws IOException {

		if (fsInfos != null && fsInfos.size() > 0) {
			for (FsInfo file : fsInfos) {

				// A name that could step out of or split the path, such as ".." or "x/y", is
				// skipped together with its whole subtree.
				if (!isPlainFileName(file.display)) {
					Log.e("AsusWebStorage.java", "expandFiles skip entry with invalid name, fileid: " + file.entryId);
					continue;
				}
				// The path is relative to the download target at this point; download() prepends
				// the target folder and checks the result with isInsideFolder.
				String path = parentPath + File.separator + file.display;
				boolean isDirectory = file.entryType == 1;
				if (DBG) {
					Log.d("AsusWebStorage.java", "expandFiles path: " + path);
				}
				if (DBG) {
					Log.d("AsusWebStorage.java", "expandFiles isDirectory: " + isDirectory);
				}
				// Task type 0 is the download type that executeTask dispatches to
				// executeDownLoadTask.
				AsusWebStorageTaskInfo newTaskInfo = new AsusWebStorageTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(file.attribute.getLastwritetime());
				newTaskInfo.setFileName(file.display);
				newTaskInfo.setFileId(file.entryId);
				newTaskInfo.setDstPath(path);// file folder location in local
				newTaskInfo.setDirectory(isDirectory);
				newTaskInfo.setSrcPath(System.getProperty("host." + apiCfg.webRelay, "https://" + apiCfg.webRelay) + "/webrelay/directdownload/" + apiCfg.token + "/?fi=" + file.entryId);
				
				// Only files get the attribute XML and a size; folder tasks keep the default size
				// and are completed locally by creating the folder.
				if (!isDirectory) {
					newTaskInfo.setAttribute(file.attribute.toXml());
					newTaskInfo.setSize(file.size);
				}
				taskInfos.add(newTaskInfo);
				// childList fetches the folder's entries, and they are added with this folder's
				// path as their parent.
				if (isDirectory) {
					expandFiles(apiCfg, childList(apiCfg, file.entryId), taskInfos, path, group);
				}
			}
		}

		return taskInfos;

	}

	/**
	 * Accepts a non-empty name other than "." or ".." that contains neither '/' nor the platform
	 * separator. "notes.txt" passes, while "../x" and "a/b" fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
			&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Lists one remote folder, folders before files. Any failure returns whatever was collected so
	 * far, usually an empty list, so a folder that cannot be listed adds no child tasks and no
	 * error.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String fileID) throws IOException {
		ArrayList<FsInfo> result = new ArrayList<FsInfo>();
		int retVal = 0;

		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1, 0, 0, 0);
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			// A non-zero status is only logged; the empty result makes the folder come out empty.
			if (fbRsp.getStatus() != 0) {
				retVal = awsErrorConvert(fbRsp.getStatus());
				Log.e("AsusWebStorage.java", "childList call expandFiles function and the response error code: " + retVal);
			} else {

				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();

				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						B_FolderInfo fo = foIter.next();
						result.add(new FsInfo(fo));
					}

					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						B_FileInfo fi = fiIter.next();
						result.add(new FsInfo(fi));
					}
				}
			}

		} catch (APIException e) {
			retVal = awsErrorConvert(e.status);
			Log.e("AsusWebStorage.java", "childList APIException, the response error code: " + retVal);
		} catch (Exception e) {
			Log.e("AsusWebStorage.java", "childList Exception, the response error code: " + retVal);
		}
		return result;
	}

	/**
	 * Tests write access by making a fixed probe subfolder inside the target and asking canWrite
	 * on it. A probe created here is deleted again when writable, while a probe that already
	 * existed is left in place. Any exception gives false.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean isWritable = false;
		try {
			if (DBG) {
				Log.d("AsusWebStorage.java", "download fullPath:" + fullPath);
			}
			// probe folder used to test write access
			final String path = fullPath + File.separator + "jdoe";
			if (DBG) {
				Log.d("AsusWebStorage.java", "download path:" + path);
			}
			// When mkdirs fails, the probe does not exist and canWrite returns false, so the
			// folder counts as not writable.
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();

				if (!folder.canWrite()) {
					Log.e("AsusWebStorage.java", "download file.canWrite():" + folder.canWrite());
					return isWritable;
				} else {
					Log.d("AsusWebStorage.java", "download file.canWrite()");
					folder.delete();
				}
			} else {
				if (!folder.canWrite()) {
					Log.e("AsusWebStorage.java", "download !file.canWrite():");
					return isWritable;
				}
			}

			isWritable = true;

		} catch (Exception e) {
			Log.e("AsusWebStorage.java", "download exception");
		}
		return isWritable;
	}

	/**
	 * Checks the request on the calling thread, then on the add executor builds a group of
	 * download tasks from the remote selection, placed under the target local folder, stores it
	 * and queues it as upload() does. A target folder the app cannot write to directly is accepted
	 * only when SAF write access to the external card is allowed, and the group is then marked to
	 * write through DocumentFile.
	 */
	@Override
	void download(Context context, Message msg) {
		Log.d("AsusWebStorage.java", "download");
		Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final Context this_context = context;
		final Messenger replyto = msg.replyTo;
		final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");

		if (msgObj == null) {
			Log.e("AsusWebStorage.java", "" + "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid MsgObj");
			return;
		}

		// Unlike upload(), a null account is not rejected here; createApiConfig returns null for
		// it and the request fails as "Invalid token".
		final String account = (String) msgObj.getStorageObj().getAccount();

		ApiConfig apiCfg = createApiConfig(account);
		if (apiCfg == null) {
			Log.e("AsusWebStorage.java", "" + "apiCfg == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid token");
			return;
		}

		final ApiConfig this_apiCfg = apiCfg;

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("AsusWebStorage.java", "" + "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e("AsusWebStorage.java", "" + "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup> addTask = new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {

			private int errorCode;
			private String errorString;
			// Volatile because the id is set on the background thread and read again in
			// onPostExecute on the main thread.
			private volatile String msgId;

			@Override
			protected AsusWebStorageTaskInfoGroup doInBackground(
					Void... params) {
				msgId = msgObj.getMsgId();
				// Checked before and after the expansion, which can take many folder listings, so
				// a cancel that arrives meanwhile ends the request without queuing anything.
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					Log.e("AsusWebStorage.java", "" + "cancel task!!");
					return null;
				}

				AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(
						this_context, TaskInfoGroup.createGroupId(), account);

				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(this_context,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG)
					Log.d("AsusWebStorage.java", "download appName:" + msgObj.getAppName()
							+ ", appType:" + newGroup.getAppType()
							+ ", netType:" + newGroup.getNetType()
							+ ", isShowNotification:"
							+ msgObj.isShowNotificationBar()
							+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType());

				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				long totalFileSize = 0;

				// The probe runs before any network call, so an unusable target folder is refused
				// cheaply.
				if (!isFolderWritable(copyDir.getFullPath())) {
					// SAF access makes the group write through DocumentFile; executeDownLoadTask
					// may still need to ask the user for permission before the first write.
					if(SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
						Log.d("AsusWebStorage.java", "download setExternalSdcard=true");
						newGroup.setExternalSdcard(true);
					} else {
						Log.e("AsusWebStorage.java", "download !isFolderWritable(copyDir.getFullPath())");
						return null;
					}
						
				}

				try {
					// expand download request
					ArrayList<AsusWebStorageTaskInfo> taskInfoList = expandFiles(
							this_apiCfg, copyFileObj, newGroup);
					// A null list from expandFiles throws NullPointerException here, which the
					// generic handler below reports as 999.
					for (AsusWebStorageTaskInfo taskInfo : taskInfoList) {
						String dstPath = taskInfo.getDstPath();
						// A resolved path outside the target folder is skipped. For example,
						// target "/sdcard/Download" with dstPath "/../etc/x" resolves to
						// "/sdcard/etc/x", which is not under "/sdcard/Download/".
						if (!isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath)) {
							Log.e("AsusWebStorage.java", "download, destination outside target folder: " + dstPath);
							continue;
						}
						// The local destination is the target folder path followed by the relative
						// path built during expansion.
						taskInfo.setDstPath(copyDir.getFullPath() + dstPath);
						SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
						// The temporary path is dstPath + "_" + HHmmss + ".tmp", for example
						// "/sdcard/Download/a.jpg_140509.tmp", in the same folder as the final
						// file, which lets executeMoveTask finish with a plain rename.
						taskInfo.setTmpPath(taskInfo.dstPath + "_"
								+ df.format(new Date()).replaceAll(":", "")
								+ ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(copyFileObj);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						// Folder tasks add their default size; the sum is stored as the group's
						// total file size.
						totalFileSize += taskInfo.getSize();
					}

				} catch (IOException e) {
					// An IOException whose message is a service status number is mapped through
					// awsErrorConvert; any other message gives 206. Tasks added before the
					// exception stay in the group and are still stored if there are any.
					try{
					  errorCode = awsErrorConvert(Integer.valueOf(e.getMessage()));
					}catch (Exception ex) { 
						errorCode = 206;
					}					
					errorString = e.getMessage();
				} catch (Exception ex) {
					Log.e("AsusWebStorage.java", ex.toString());
					errorCode = 999;
					errorString = ex.getMessage();
				}

				Log.d("AsusWebStorage.java", "download(), newGroup.getCount() = "
						+ newGroup.getCount());
				
				// Second cancel check, after the expansion's network calls.
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					Log.e("AsusWebStorage.java", "11 cancel task!!");
					return null;
				}

				// An empty expansion returns null and is reported as an add error in
				// onPostExecute.
				if (newGroup.getCount() > 0) {
					if (isExternalSdcardRemoved(this_context, newGroup.getChildAt(0).dstPath)) {
						Log.e("AsusWebStorage.java", "download, external sdcard is Removed!");
						return null;
					}
					
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}

				// Also reached when no task survived the expansion or the path check.
				return null;
			}

			@Override
			protected void onPostExecute(AsusWebStorageTaskInfoGroup result) {
				// The request's msgId is removed from canceList once its error has been reported,
				// so the list does not keep ids that are no longer in use.
				if (result == null) {
					Log.e("AsusWebStorage.java", "download, result is null");
					if (msgId != null && msgId.length() > 0
							&& canceList.contains(msgId) == true) {
						if (DBG)
							Log.d("AsusWebStorage.java", "onPostExecute cancel msgId:" + msgId);
						canceList.remove(msgId);
					}
					sendOnAddTaskError(msgObj, replyto, 0,
							errorCode, errorString);
					return;
				}

				// The account may have been removed during expansion; the rows just written are
				// then deleted and the request is refused with 999.
				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999, "account is removed");
					return;
				}
				
				// A cancel that arrived after the last background check is still honoured here,
				// and the rows just written are deleted again.
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					if (DBG)
						Log.d("AsusWebStorage.java", "onPostExecute cancel task!!");
					canceList.remove(msgId);
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							errorCode, errorString);
					return;
				}

				// Captured before the new group is queued: a queue starts work only if it was
				// empty until now and no task runs.
				boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
				// The flags are taken before the group is added, as in upload(); only a list that
				// was empty and a current task that is idle lead to an immediate start.
				boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
				boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;

				Log.d("AsusWebStorage.java", "download bShouldRun:" + bShouldRun
						+ ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				
				// net type 1: only over Wi-Fi
				if(result.getNetType() == 1)
				  mOnlyWifiGroupsList.add(result);
			    else
			      mTaskInfoGroupsList.add(result);
				

				// Runs the download path directly, without the type dispatch in executeTask,
				// because this group is known to hold download tasks.
				if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
					mCurTask = new AsusWebStorageIOTask(this_context,
							(AsusWebStorageTaskInfo) result
							.currentTask());
					Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!mCurTask.isPause() ? true : false) + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
					if (!mCurTask.isPause())
                       executeDownLoadTask(mCurTask);
					else
					    mCurTask.setStatus(3, true);
				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
					mCurTask = new AsusWebStorageIOTask(this_context,
							(AsusWebStorageTaskInfo) result
									.currentTask());
					Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!mCurTask.isPause() ? true : false) + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
					if(!mCurTask.isPause()) {
					  // Without wifi the task is made current and only a toast is shown;
					  // onNetworkConnection can start it later.
					  if(DownloadAndUploadManager.getInstance().isWifiConnected())
					   executeDownLoadTask(mCurTask);
					  else
					   DownloadAndUploadManager.getInstance().showToast();
					}
					else {
						mCurTask.setStatus(3, true);
					}
				} else {
					// The group waits behind the one in progress; a failed current task is retried
					// and a paused one re-announced, as in upload().
					Log.d("AsusWebStorage.java", "download add new task");
					sendOnTaskStateChanged((AsusWebStorageTaskInfo) result
							.currentTask(), 7);
					if(mCurTask != null && mCurTask.taskInfo.isError())
				      executeTask(mCurTask, true);
				    else if(mCurTask != null && mCurTask.taskInfo.status == 3)
				      mCurTask.setStatus(3, true);
				}
			}
		};

		// Shares the add executor with upload requests and DB jobs, so the stored rows of earlier
		// requests are written before this one expands.
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The separator appended to the base keeps "/data/dl2/x" from matching the base
	 * "/data/dl". The folder itself does not count as inside it, and an IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Counts an account as removed when its name is null or empty, when no account of the
	 * service's account type is signed in, or when none of those accounts has exactly this name.
	 */
	private boolean isLoginAccountRemoved(Context context,
			String accountName) {

		if (accountName == null || accountName.length() == 0) {
			return true;
		}

		Account[] asusAccount = AccountManager.get(context).getAccountsByType(
				"com.teltario.account.asusservice");

		if (asusAccount.length == 0) {
			Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount.length == 0 remove aws data!");

			return true;
		}

		if (DBG)
			Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount");
		
		for (int i = 0; i < asusAccount.length; i++) {
			if (accountName.equals(asusAccount[i].name)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Groups writing to the external card may need SAF access first. When SAFUtils says the
	 * permission dialog is needed, the current task moves to status 8 without a notice and the SAF
	 * activity is launched, up to three times per task; the fourth time the task fails and its
	 * group is dropped. Otherwise the download starts at once.
	 */
	private void executeDownLoadTask(AsusWebStorageIOTask task) {
		if (task.getGroup().isExternalSdcard()) {
			if(SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
				Log.d("AsusWebStorage.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
				// The counter rises with each launch; values 0, 1 and 2 launch the dialog, and at
				// 3 the task fails.
				if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
					// Status 8 marks the task as waiting for permission, which the idle checks in
					// upload(), download() and onNetworkConnection treat as busy.
					mCurTask.setStatus(8, false);
					task.taskInfo
							.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
					Bundle options = new Bundle();
					options.putInt("storagetype", task.taskInfo.storageType);
					Intent intent = new Intent();
					String packageName = task.context.getPackageName();
					intent.setClassName(packageName,
							"com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
					// not an activity; FLAG_ACTIVITY_CLEAR_TASK clears any earlier instance of
					// that task first.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtras(options);
					task.context.startActivity(intent);
				} else {
					// Giving up fails the task and moves to the next group; the request is not
					// asked about again.
					task.setStatus(6, true);
					removeGroupAndStartNewOne(task.getGroup());
				}
			} else { 
				Log.d("AsusWebStorage.java", "executeDownLoadTask, don't need to get right, and download directly!");
				downLoadTask(task);
			}

		} else {
			downLoadTask(task);
		}
	}
	
	/**
	 * Restarts the current task's download directly, skipping the permission check in
	 * executeDownLoadTask, for a task that is neither cancelled nor running; resume() sets status
	 * 4 first.
	 */
	@Override
	public void runDownload() {
		Log.d("AsusWebStorage.java", "runDownload");
		if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
			mCurTask.resume();
			downLoadTask(mCurTask);
		}
	}

    /**
     * Folder tasks are completed locally by creating the folder. File tasks first ask the info
     * relay for the entry's last write time, which together with the file id keys the download
     * cache; onPostExecute then chooses between a cache copy, a cache check and a network
     * download.
     */
    private void downLoadTask(AsusWebStorageIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        Log.d("AsusWebStorage.java","executeDownLoadTask DstPath : " + dstPath + " filename:" + task.taskInfo.getFileName());
        // An empty destination fails the task with 104 and drops the group.
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, dstPath)){
            Log.e("AsusWebStorage.java","executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The destination's parent folder is created before anything else, through SAF for
        // external-card groups.
        File dirFile = new File(dstPath);
        String folderPath = dirFile.getParent();
        File folder = new File(folderPath);
        if(!folder.exists()){
            if(task.getGroup().isExternalSdcard()){
                Log.d("AsusWebStorage.java","executeDownLoadTask createExternalSdcardFolders parentFile:" +folder.getAbsolutePath());
                createExternalSdcardFolders(folder);
            }else{
                folder.mkdirs();
            }
        }

        // A folder task needs no network call; the task completes locally.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  file.exists() = " + dirFile.exists());
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }

            // A destination that already exists is accepted as the folder, without checking that
            // it is a directory.
            if (!dirFile.exists()) {
                if(task.getGroup().isExternalSdcard()){
                    SAFUtils saf = SAFUtils.getSAFUtilsInstance();
                    DocumentFile sf = saf.getDocFileFromPath(dirFile.getParentFile().getAbsolutePath());
                    boolean isSuccess = false;
                    if (sf != null) {
                        // A failure to create the folder is only logged; the task still completes
                        // with status 5.
                        if (sf.createDirectory(task.taskInfo.getFileName()) != null) {
                            isSuccess = true;
                        }
                        if(DBG) Log.d("AsusWebStorage.java","executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                    }

                }else{
                    boolean isSuccess = dirFile.mkdirs();
                    if(DBG) Log.d("AsusWebStorage.java","executeDownLoadTask isSuccess:" + isSuccess);
                }              
            } else {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoadTask file.exists()");
                }
            }
            // Folder tasks move straight on to the next task of the group.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // The group's account string is parsed again; a failure fails the task with 4 and
            // drops the group.
            final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
            if (apiCfg == null) {
                Log.e("AsusWebStorage.java","apiCfg == null");
                task.taskInfo.setErrorCode(4);
                task.setStatus(6, true);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            } else {
                // Status 1 is set before the lookup is queued, so the task counts as busy while it
                // waits on the IO executor.
                task.setStatus(1, true);
                // Stored on the task so that cancel() and pause() can stop it with cancel(true).
                task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                    private int errorCode;
                    private String errorString;
                    @Override
                    protected Boolean doInBackground(Void... vals) {
                        boolean result = false;
                        String lastModify = null;
                        if(DBG) {
                            Log.d("devtest","getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                        }
                        // Same backoff as uploads: the tryCounter times 2 s.
                        if (task.taskInfo.getTryCounter() != 0) {
                            try {
                                Thread.sleep(task.taskInfo.getTryCounter()*2000);
                            } catch (InterruptedException e) {
                                Log.e("AsusWebStorage.java","getModifiedTimeOperation error:" + e.toString());
                                errorCode = 999;
                                return result;
                            }catch (Exception e1){
                                Log.e("AsusWebStorage.java","getModifiedTimeOperation Exception error:" + e1.toString());
                                errorCode = 999;
                                return result;
                            }
                        }
                        // The getentryinfo body holds the token, isfolder as "true" or "false"
                        // taken from the boolean, and the entry id.
                        String xml = new String();
                        xml +="<getentryinfo><token>";
                        xml +=apiCfg.token;
                        xml +="</token><isfolder>";
                        xml +=task.taskInfo.isDirectory;
                        xml +="</isfolder><entryid>";
                        xml +=task.taskInfo.fileId;
                        xml +="</entryid></getentryinfo>";
                        HttpHelper httpOperation=new HttpHelper();
                        try {
                            HttpResponse response=httpOperation.doPost("https://" +apiCfg.infoRelay + "/fsentry/getentryinfo/",xml);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                InputStream is = null;
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                factory.setExpandEntityReferences(false);
                                DocumentBuilder mDocBuilder = factory.newDocumentBuilder();
                                is=response.getEntity().getContent();
                                Document doc = mDocBuilder.parse(is);
                                Element root = doc.getDocumentElement();
                                NodeList nodeList = root.getElementsByTagName("status");
                                // A reply whose status is not a single "0" ends with result false
                                // and errorCode still 0. onPostExecute then neither retries nor
                                // drops the group, and the task is left failed in status 6.
                                if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0")) {
                                    String disBase64 = root.getElementsByTagName("display").item(0).getTextContent();
                                    String display = new String(Base64.decodeFast(disBase64), "UTF8");
                                    // A <lastwritetime> element is preferred; otherwise the value
                                    // is cut out of the attribute text.
                                    if (root.getElementsByTagName("lastwritetime").item(0) != null) {
                                        lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                                        
                                    }else {
                                        // the modified time is embedded in the attribute text, plain or URL-encoded
                                        String attrytivute = root.getElementsByTagName("attribute").item(0).getTextContent();
                                        if(DBG) Log.d("AsusWebStorage.java","ATTRIBUTE: " + attrytivute);
                                        int start = -1;
                                        int end = -1;
                                        String temp = null;
                                        if (attrytivute.contains("<lastwritetime>")) {
                                            start = attrytivute.indexOf("<lastwritetime>");
                                            temp = "<lastwritetime>";
                                        } else if (attrytivute.contains("%3Clastwritetime%3E")) {
                                            start = attrytivute.indexOf("%3Clastwritetime%3E");
                                            temp = "%3Clastwritetime%3E";
                                        }

                                        if (attrytivute.contains("</lastwritetime>")){
                                            end = attrytivute.indexOf("</lastwritetime>");
                                        } else if (attrytivute.contains("3C%2Flastwritetime%3E")) {
                                            end = attrytivute.indexOf("3C%2Flastwritetime%3E");
                                        }

                                        // For the attribute
                                        // "<creationtime>1</creationtime><lastwritetime>42</lastwritetime>",
                                        // start is the index of the opening tag, temp.length() of
                                        // 15 skips past it, and the substring up to
                                        // "</lastwritetime>" is "42". When either marker is
                                        // missing, lastModify stays null.
                                        if(start != -1 && end != -1){
                                            lastModify = attrytivute.substring(temp.length() + start, end);
                                        }
                                    }
                                    Log.d("AsusWebStorage.java","lastModify: " + lastModify);
                                    result = true;
                                }
                            } else {
                                // A non-200 reply is mapped through awsErrorConvert; unlisted HTTP
                                // statuses become 999 and are retried.
                                errorCode = awsErrorConvert(response.getStatusLine().getStatusCode());
                                return false;
                            }                            
                        } catch (Exception e) {
                            // Exceptions leave result false with 999, so the lookup is retried
                            // while a network is connected.
                            errorCode = 999;
                            errorString = e.getMessage();
                        }finally{
                            httpOperation.shutDown();
                        }
                        // The time, possibly null, is stored on the task for the cache lookup and
                        // later for saveFileToCache after the move.
                        task.taskInfo.setLastModifidTime(lastModify);
                        return result; 
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        task.getModifiedTimeOperation = null;
                        // A task paused or cancelled during the lookup does not continue; the
                        // fresh copy made by pause() is run again later.
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }
                        if (result) {
                            // The cache entry is keyed by file id, last write time and storage
                            // type; null means no cached copy, and a network download follows.
                            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
                                    task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                            if (cacheData == null) {
                                Log.d("AsusWebStorage.java","cacheData == null, begin to download");
                                executeDownloadFile(task, apiCfg);
                            } else {
                              if (DBG) {
                                  Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                  Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                                  Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                                  Log.d("AsusWebStorage.java", "  cachePath = " + cacheData.cachePath);
                                  Log.d("AsusWebStorage.java", "  time = " + task.taskInfo.getLastModifidTime());
                                  Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                              }
                              // Above 20 MiB (20971520 bytes) the cached copy itself is hashed by
                              // executeDownLoad before copying it. Smaller files are checked by
                              // hashing the existing destination file against the cache checksum.
                              if (task.taskInfo.size > 1024*1024*20) {//file too big, not cached
                                  executeDownLoad(task, apiCfg, cacheData);
                              }else {
                                  // With no usable cache file a smaller file is downloaded over
                                  // the network.
                                  if (cacheData.cachePath == null 
                                          || cacheData.cachePath.length() <= 0
                                          || !new File(cacheData.cachePath).exists()) {
                                      executeDownloadFile(task, apiCfg);
                                  } else {
                                      executeCheckDownLoad(task, cacheData);
                                  }                            
                              }

                            }
                        } else {
                            if(DBG) Log.d("devtest","getModifiedTimeOperation errorCode:" + errorCode);
                            // Same retry rule as uploads: codes mapping to 999, while a network is
                            // connected, up to 6 times.
                            if (isNetworkConnected(task.context) && awsErrorConvert(errorCode) == 999) {
                                if (task.taskInfo.tryCounter < 6) {
                                    if(DBG) Log.d("devtest","getModifiedTimeOperation tryCounter:" +task.taskInfo.tryCounter);
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if(DBG) Log.d("devtest","getModifiedTimeOperation try again!");
                                        mCurTask.resume();
                                        executeTask(mCurTask, true); 
                                        return;    
                                    }                              
                                }
                            }
                            // After the last retry, or for other errors, the task fails in status
                            // 6; only fatal codes drop the group.
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            if(isFatalError(errorCode)){
                                removeGroupAndStartNewOne(task.getGroup());
                            }
                        }
                    }
                };
                task.getModifiedTimeOperation.executeOnExecutor(mIOTaskExecutor);

            }  
        }
    }

    /**
     * Hashes the existing destination file with SHA-512 and compares the hex result with the
     * checksum recorded in the cache entry. A match means the file is already in place and the
     * task completes without copying; otherwise the cached file is copied over. A missing
     * destination counts as a mismatch.
     */
    private void executeCheckDownLoad(AsusWebStorageIOTask task, CacheData cacheData) {

        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... vals) {
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("AsusWebStorage.java","executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                // With no destination there is nothing to compare, so the cache copy follows.
                if(!dstFile.exists()) return false;
                MessageDigest md = null;
                DigestInputStream dis = null;
                String resultString = null;
                try {
                    md = MessageDigest.getInstance("SHA-512");
                    dis = new DigestInputStream(new FileInputStream(dstFile), md);
                    byte[] buff = new byte[262144];
                    // A cancel stops the loop early, leaving a hash over part of the file, which
                    // normally differs from the recorded checksum.
                    while (dis.read(buff) > 0) {
                        if(isCancelled()){
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "222");
                            }
                            break;
                        }
                    }
                    byte [] checksum = dis.getMessageDigest().digest();
                    resultString = byteArrayToHex(checksum);
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "md5:" + resultString);  
                    }

                } catch (NoSuchAlgorithmException e) {
                    Log.e("AsusWebStorage.java","NoSuchAlgorithmException:" + e.toString());
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java","IOException:" + e.toString());
                }catch (Exception e2){
                    Log.e("AsusWebStorage.java","Exception:" + e2.toString());
                }
                finally{
                    // dis may still be null when opening the file failed; the resulting exception
                    // is swallowed along with any close error.
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }

                }
                // An empty or missing recorded checksum counts as a mismatch.
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(resultString)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeCheckDownLoad result:" + result);  
                }
                task.executeCheckDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                // A match reports 100 percent and completes the task without touching the file.
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A mismatch copies the cached file to the destination.
                    executeCopyTask(task, cacheData.cachePath); 
                }
            }
        };

        task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * For large files, verifies the cached file itself against its recorded checksum. A good
     * cached copy is copied to the destination; anything else falls back to a network download.
     */
    private void executeDownLoad(AsusWebStorageIOTask task, final ApiConfig apiCfg, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... vals) {
                // A missing cache file goes straight to the network download.
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || !new File(cacheData.cachePath).exists()){
                    return false;                
                }
                Log.d("AsusWebStorage.java","executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                MessageDigest md = null;
                DigestInputStream dis = null;
                String resultString = null;                
                try {
                    md = MessageDigest.getInstance("SHA-512");
                    dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    byte[] buff = new byte[262144];
                    while (dis.read(buff) > 0) {
                        if(isCancelled()){
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "222");
                            }
                            break;
                        }
                    }
                    byte [] checksum = dis.getMessageDigest().digest();
                    resultString = byteArrayToHex(checksum);
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "md5:" + resultString);  
                    }

                } catch (NoSuchAlgorithmException e) {
                    Log.e("AsusWebStorage.java","NoSuchAlgorithmException:" + e.toString());
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java","IOException:" + e.toString());
                }catch (Exception e2){
                    Log.e("AsusWebStorage.java","Exception:" + e2.toString());
                }
                finally{
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }

                }
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(resultString)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoad result:" + result);  
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                // A verified cache copy is used; otherwise onPostExecute downloads from the
                // network.
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, apiCfg);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads over HttpURLConnection into the temporary file, resuming with a Range header from
     * the bytes already there. On success the temporary file is moved onto the destination by
     * executeMoveTask. External-card groups write through a SAF DocumentFile and a file
     * descriptor; other groups use RandomAccessFile.
     */
    private void executeDownloadFile(final AsusWebStorageIOTask task, final ApiConfig apiCfg) {
        if (apiCfg == null) {
            Log.e("AsusWebStorage.java", "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Captured once. If SAF creates the temp document under another name, taskInfo's tmpPath
        // is updated but this File keeps the requested name; onPostExecute reads the updated path
        // from taskInfo.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AsusWebStorage.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("AsusWebStorage.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        // The operation is stored on the task so cancel() and pause() can stop it.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                final String srcPath = task.taskInfo.srcPath;
                final String fileName = task.taskInfo.fileName;

                if (DBG) Log.d("AsusWebStorage.java","fileName:" + fileName);
                if (DBG) Log.d("AsusWebStorage.java","srcPath:" + srcPath);

                HttpURLConnection conn = null;
                InputStream in = null;
                RandomAccessFile outRandomFile = null;
                BufferedOutputStream bufOut = null;
                ParcelFileDescriptor pfd = null;
                try {
                    // srcPath is the direct-download URL built during expansion, with the token
                    // embedded.
                    conn = (HttpURLConnection)(new URL(srcPath)).openConnection();
                    // Connect and read time out after 60 s each; a timeout is an IOException and
                    // ends up as 206.
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setRequestMethod("GET");
                    // Bytes already in the temporary file; the download resumes from there.
                    long progress;
                    DocumentFile docFile = null;
                    File parentFile = constTmpFile.getParentFile();
                    // Three cases: parent missing (create the folders, then the file), file
                    // missing (create the file), or file present (reuse it and resume from its
                    // length).
                    if (task.getGroup().isExternalSdcard()) {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile parentDocFile =
                                    SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("AsusWebStorage.java","executeDownloadFile mimeType:" + mimeType);
                                docFile =
                                    parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else if (!constTmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("AsusWebStorage.java",
                                    "executeDownloadFile createFile mimeType:" + mimeType);
                            DocumentFile parentDocFile =
                                    SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            docFile =
                            parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            // An existing temp document is reused, so its length becomes the
                            // resume point.
                            docFile =
                            SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                        }
                        if (DBG) Log.d("AsusWebStorage.java",
                                "executeDownloadFile docFile.getName():" + docFile.getName()
                                + ", constTmpFile.getName():" + constTmpFile.getName());
                        // SAF may create the document under a name other than the one asked for;
                        // the task then follows the real name, and the new tmpPath is persisted
                        // through updateTaskInfo.
                        if (!docFile.getName().equals(constTmpFile.getName())) {
                            task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath()
                                    + File.separator + docFile.getName());
                            Log.d("AsusWebStorage.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                         // Bytes already in the temp document are the resume point.
                         progress =  docFile.length();
                        if (DBG) Log.d("AsusWebStorage.java","executeDownloadFile isExternalSdcard progress:" + progress);
                    } else {
                        if (!parentFile.exists())
                            parentFile.mkdirs();
                        // "rw" keeps existing bytes, and seeking to the end makes new data append,
                        // so progress equals the number of bytes already downloaded.
                        outRandomFile = new RandomAccessFile(constTmpFile, "rw");
                        progress = outRandomFile.length();
                        outRandomFile.seek(progress);
                    }

                    // The remaining bytes, shifted right by 10 to whole KiB, are compared with
                    // getAvailSpace for the destination. For example, a size of 10485760 with
                    // 4194304 bytes done leaves 6291456 bytes, which is 6144 KiB.
                    if (((task.taskInfo.size - progress) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AsusWebStorage.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return false;
                    }

                    ApiCookies apicookies = new ApiCookies();
                    String cookieStr = new StringBuilder("sid=").append(apicookies.getSid()).toString() + ";"
                            + new StringBuilder("c=").append(apicookies.getC_ClientType()).toString() + ";"
                            + new StringBuilder("v=").append(apicookies.getV_ClientVersion()).toString() + ";"
                            + new StringBuilder("x-v=").append(BaseApi.clientversion).toString() + ";"
                            + new StringBuilder("EEE_MANU_Maunfactory=").append(apicookies.getEEE_MANU_Maunfactory()).toString() + ";"
                            + new StringBuilder("EEE_PROD_ProductModal=").append(apicookies.getEEE_PROD_ProductModal()).toString() + ";"
                            + new StringBuilder("OS_VER=").append(android.os.Build.VERSION.SDK).toString() + ";";
                    conn.setRequestProperty("extension-pragma", cookieStr);
                    conn.setRequestProperty("Cookie", cookieStr);

                    if (DBG) Log.d("AsusWebStorage.java","bytes=" + progress + "-");
                    // "bytes=N-" asks for everything from byte N onward; a fresh temp file sends
                    // "bytes=0-".
                    conn.setRequestProperty("Range", "bytes=" + progress + "-");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.connect();

                    int status = conn.getResponseCode();
                    if (DBG) Log.d("AsusWebStorage.java","conn status=" + status);

                    // Any non-empty file, and an empty file whose reply is not 200, must get 206
                    // Partial Content; an empty file answered with 200 writes nothing and
                    // succeeds. A reply of 200 for a non-empty file is therefore treated as an
                    // error.
                    if (task.taskInfo.size != 0 || status != HttpURLConnection.HTTP_OK) {
                        // A 200 reply here would send the whole file from byte 0, which appended
                        // to the temp file would corrupt it, so only 206 is accepted.
                        if (status != HttpURLConnection.HTTP_PARTIAL) {
                            errorCode = awsErrorConvert(status);
                            errorString = new StringBuilder("status :").append(status).toString();
                            return false;
                        }

                        in = conn.getInputStream();

                        final byte[] b = new byte[8192];
                        // Reading stops when read returns 0 or -1. A cancel leaves the loop with
                        // the bytes written so far kept in the temp file for a later resume.
                        if (!task.getGroup().isExternalSdcard()) {
                        int nRead;
                        while ((nRead = in.read(b, 0, 8192)) > 0) {
                            outRandomFile.write(b, 0, nRead);
                            progress += nRead;
                            publishProgress(progress, task.taskInfo.size);
                                // After a cancel, doInBackground still returns true, but AsyncTask
                                // calls onCancelled instead of onPostExecute.
                                if (isCancelled()) {
                                break;
                            }
                        }
                        } else {
                            // The descriptor is opened in "rw" mode and positioned at the resume
                            // point, so writes append just as with RandomAccessFile.
                            pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                            pfd.seekTo(progress);
                            int nRead;
                            bufOut = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                            while ((nRead = in.read(b, 0, 8192)) > 0) {
                                bufOut.write(b, 0, nRead);
                                progress += nRead;
                                publishProgress(progress, task.taskInfo.size);
                                if (isCancelled()) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return false;
                } finally {
                    // Each resource is closed on its own, so a failure closing one does not keep
                    // the others open.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outRandomFile != null) {
                        try {
                            outRandomFile.close();
                        } catch (IOException e) {
                        }
                    }
                    if(bufOut != null) {
                        try {
                            bufOut.close();
                        } catch (IOException e) {
                        }
                    }
                    if(pfd != null){
                        try {
                            pfd.close();
                        } catch (Exception e) {
                        }
                    }
                    if (conn != null)
                        conn.disconnect();
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                if (task.isCancel() || task.isPause())
                    return;
                curProcess = progress[0];

                task.taskInfo.progress = curProcess;

                // The current task's progress is updated too, so it matches even when mCurTask is
                // another wrapper around the same task.
                mCurTask.taskInfo.progress = curProcess;

                // Same throttle as uploads: 1 percent of the size or 512 KiB, whichever is passed
                // first.
                if (((this.curProcess - this.lastProcess) > progress[1] * 0.01)
                        || ((this.curProcess - this.lastProcess) > 512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AsusWebStorage.java", "executeDownLoadFile result:" + result);
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted start ------");
                if (DBG) Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted end ------");
                task.downloadOperation = null;

                // A paused or cancelled task stops here and keeps its temp file for a resume.
                if (task.isCancel() || task.isPause())
                    return;

                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size ,task.taskInfo.size);

                    // The destination's parent is created again in case it was removed during the
                    // download.
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parent = dstFile.getParentFile();
                    if (!parent.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parent);
                        } else {
                            parent.mkdirs();
                        }
                    }
                    // The current tmpPath is read, which may have changed if SAF renamed the temp
                    // document.
                    File oriFile = new File(task.taskInfo.getTmpPath());
                    executeMoveTask(task, oriFile, dstFile);
                } else {
                    if(DBG) Log.d("ganxintest","executeDownloadFile errorCode:"+errorCode);
                    // Retry a limited number of times while the network is connected.
                    if (isNetworkConnected(task.context) && (awsErrorConvert(errorCode) == 999)
                            && task.taskInfo.tryCounter < 6) {
                        // Same retry rule as uploads; the temp file is kept, so the retry resumes
                        // from where the last attempt stopped.
                        if(DBG) Log.d("ganxintest","executeDownloadFile tryCounter:"+task.taskInfo.tryCounter);
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (mCurTask != null) {
                            if(DBG) Log.d("ganxintest","executeDownloadFile try again!");
                            mCurTask.resume();
                            executeTask(mCurTask, true);
                            return;
                        }
                    }
                    // Non-fatal failures keep the temp file for a later resume.
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    // Fatal codes delete the temp file, so any later attempt starts from zero, and
                    // then drop the group.
                    if (isFatalError(errorCode)) {
                        File dstFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                            isSuccess = docFile.delete();
                        } else {
                            isSuccess = dstFile.delete();
                        }
                        if(DBG)Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                }
            }

            // A cancelled download only logs; the caller of cancel() or pause() has already set
            // the status.
            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                Log.d("AsusWebStorage.java", "task.downloadOperation Cancelled...");
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }

    /**
     * Puts the finished temp file at the destination. If the destination exists it picks a free
     * name, tries a rename, and falls back to copying then deleting. On success the file is
     * registered in the download cache and the group advances; a failure leaves the task in status
     * 6 without removing the group.
     */
    private void executeMoveTask(final AsusWebStorageIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> moveOperation = new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                // getNextAvailableFileName is applied repeatedly until a name with no existing
                // file is found.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }

                    Log.d("AsusWebStorage.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // Keep the new file name in the matching copyfile entry.
                    MsgObj.FileObj[] copyfileObjs = task.taskInfo.getCopyfile();
                    // The chosen name is also written into the request's FileObj with the same
                    // file id, so later reports that use the FileObj array carry the real name.
                    if(copyfileObjs != null) {
                        for(MsgObj.FileObj fileObj : copyfileObjs) {
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AsusWebStorage.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(copyfileObjs);
                    }
                }

                // The destination is updated in memory only; this path is what the cache entry is
                // saved under.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean renameSuccess = false;
                if(task.getGroup().isExternalSdcard()) {
                    DocumentFile documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // A SAF rename only changes the name inside the same folder, which fits here
                    // because the temp file sits in the destination's folder.
                    renameSuccess = documentFile.renameTo(destFile.getName());

                } else {
                    // A plain rename fails across file systems, which is when the copy fallback
                    // below is used.
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if(DBG) Log.d("AsusWebStorage.java", "executeMoveTask renameSuccess:" + renameSuccess);

                if (renameSuccess) {
                    return true;
                }

                // copyFile is given the SAF flag so it can write through DocumentFile for
                // external-card groups.
                boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());

                if (copySuccess) {
                    boolean isDelete = false;
                    try {
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                            isDelete = documentFile.delete();
                        } else {
                            isDelete = oriFile.delete();
                        }

                        if (DBG)
                            Log.d("AsusWebStorage.java", "executeMoveTask isDelete:" + isDelete);
                    } catch (Exception e) {

                    }

                    return true;
                } else {
                    errorCode = 206;
                    errorString = "copy error!";
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AsusWebStorage.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AsusWebStorage.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A task paused or cancelled during the move keeps its controller's status; the
                // moved file stays where it is.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if(DBG) Log.d("AsusWebStorage.java", " result:" + result);

                if (result) {
                    // The cache entry records the final path, task id, file id, size, last write
                    // time, storage type, the original file name and the external-card flag.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(),
                            task.getGroup().isExternalSdcard());

                    // The task's name changes to the name actually used only after the cache entry
                    // has been saved under the original name.
                    task.taskInfo.setFileName(destFile.getName());

                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A copy failure leaves the task failed in status 6 with its group still
                    // queued.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);

                    //ERROR HANDLE
                    task.setStatus(6, true);

                }
            }
        };

        // The destination is passed as the AsyncTask parameter and read from params[0].
        moveOperation.executeOnExecutor(mIOTaskExecutor, dstFile);

    }


    /**
     * Copies a cached file to the destination under a free name, through SAF for external-card
     * groups, publishing progress as a download does. Success completes the task and advances the
     * group; failure leaves it in status 6.
     */
    private void executeCopyTask(final AsusWebStorageIOTask task, final String cachePath) {

        AsyncTask<Void, Long, Boolean> copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private long curProcess = 0;
            private long lastProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... params) {

                // Sizes are compared in whole KiB: a 20971520-byte file needs 20480 from
                // getAvailSpace.
                long taskLenth = task.taskInfo.size >> 10;
                long storageSize = getAvailSpace(task.context, task.taskInfo.dstPath);

                if (taskLenth > storageSize) {
                    // Task failed, there is no disk space available.
                    Log.e("AsusWebStorage.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }

                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                // A free name is chosen the same way as in executeMoveTask, and the request's
                // FileObj is renamed to match.
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("AsusWebStorage.java","executeCopyTask dstFile.getName():" + dstFile.getName());
                    // Keep the new file name in the matching copyfile entry.
                    MsgObj.FileObj[] copyfileObjs = task.taskInfo.getCopyfile();
                    if(copyfileObjs != null) {
                        for(MsgObj.FileObj fileObj : copyfileObjs) {
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(copyfileObjs);
                    }
                }

                // Both destination and file name are updated before copying, so the progress
                // reports below carry the new name.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                // An exception in the SAF block is only logged; with doc still null, opening the
                // descriptor below throws and the task fails with 999.
                DocumentFile doc = null;
                File parentFile = dstFile.getParentFile();

                // Three cases, as in executeDownloadFile: parent missing, file missing, or file
                // present.
                if(task.getGroup().isExternalSdcard()) {
                    try {
                        if(!parentFile.exists()) {
                            //if parentFile not exist, create it
                            createExternalSdcardFolders(parentFile);       //Create external sdcard folder
                            DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);

                            if(DBG) Log.d("AsusWebStorage.java","executeCopyTask mimeType:" + mimeType);
                            doc = parent.createFile(mimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            //if the file doesn't exist, create a doc
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AsusWebStorage.java","executeCopyTask createFile mimeType:" + mimeType);
                            DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            doc = parent.createFile(mimeType, dstFile.getName());
                        } else {
                            //if file exist.get it
                            doc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if(DBG) Log.d("AsusWebStorage.java","executeCopyTask docFile.getName():" + doc.getName() + ", dstFile.getName():" + dstFile.getName());
                        // When SAF names the document differently, dstPath follows the real name
                        // and is persisted.
                        if(!doc.getName().equals(dstFile.getName())) {
                            // The document got another name; follow it.
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + doc.getName());
                            Log.d("AsusWebStorage.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("AsusWebStorage.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    // For local storage the parent folders are simply created; an existing folder
                    // is left as it is.
                    parentFile.mkdirs();
                }

                BufferedInputStream iStream = null;
                BufferedOutputStream oStream = null;
                ParcelFileDescriptor pfd = null;

                try {
                    iStream = new BufferedInputStream(new FileInputStream(srcFile));
                    if(task.getGroup().isExternalSdcard()) {
                        // "rwt" truncates, so any earlier content is overwritten from the start,
                        // unlike the appending "rw" used for downloads.
                        pfd = task.context.getContentResolver().openFileDescriptor(doc.getUri(), "rwt");
                        oStream = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        // FileOutputStream without append also starts the file from empty.
                        oStream = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    // Copies in 32 KiB blocks (32 << 10 = 32768 bytes).
                    byte[] buffer = new byte[32 << 10];
                    long process = 0;
                    long total = srcFile.length();
                    int len;
                    while ((len = iStream.read(buffer)) != -1) {
                        // cancel or pause
                        if (this.isCancelled()) break;

                        oStream.write(buffer, 0, len);
                        process += len;

                        publishProgress(process, total);
                    }

                    // A cancel breaks out of the loop and still reaches this point, but a
                    // cancelled AsyncTask gets onCancelled instead of onPostExecute.
                    oStream.flush();
                    return true;
                } catch (FileNotFoundException ex) {
                    Log.e("AsusWebStorage.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException iOEx) {
                    Log.e("AsusWebStorage.java", iOEx.toString());
                    errorCode = 206;
                    errorString = iOEx.getMessage();
                } catch (Exception ex) {
                    Log.e("AsusWebStorage.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                } finally {
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (Exception e) {
                        }
                        iStream = null;
                    }
                    if (oStream != null) {
                        try {
                            oStream.close();
                        } catch (Exception e) {
                        }
                        oStream = null;
                    }

                    if(pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {

                        }
                        pfd = null;
                    }
                }

                // Reached only after an exception; the handlers above set the code.
                return false;
            }

            @Override
            protected void onProgressUpdate(Long... values) {


                // Progress is dropped once the task is paused or cancelled.
                if (task.isCancel() || task.isPause()) return;

                curProcess = values[0];
                if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // 512 << 10 is 524288 bytes, the same 512 KiB threshold the transfers use.
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > (512 << 10)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {

                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  cachePath = " + cachePath);
                    Log.d("AsusWebStorage.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared so cancel() and pause() no longer stop a finished copy.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A failed copy leaves the task in status 6 with its group still queued, as a
                    // failed move does.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    //ERROR HANDLE
                    task.setStatus(6, true);
                }

            }



        };

        // Stored on the task before it starts, so a cancel issued right away can stop it.
        task.copyOperation = copyOperation;
        copyOperation.executeOnExecutor(mIOTaskExecutor);
    }



    /**
     * Removes a group from its list and, on the add executor, its group and task rows. It does not
     * start another task; callers that may remove the current task's group pick the next task
     * themselves.
     */
    private void removeGroup(final AsusWebStorageTaskInfoGroup group) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [removeGroup] start ------");
            Log.d("AsusWebStorage.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }

        // The list is chosen by net type, the same rule used when the group was added.
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        // The DB rows are deleted after any status updates already queued on the add executor.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("AsusWebStorage.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("AsusWebStorage.java", "----- [removeGroup] end ------");
        }
    }
    
    @Override
    void onNetworkConnection() {
        // Both the check and the delayed start run on the main thread, where the AsyncTask
        // callbacks also change mCurTask.
        runInMainThread(new Runnable() {

            @Override
            public void run() {
                // Only the current task is considered; queued groups start later through the
                // normal advance. bStartNewTask false keeps a wifi-only task from showing a toast
                // when the new connection is not wifi.
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    // try start the task if it's not cancelled, not paused and not running
                    Log.d("AsusWebStorage.java", "run onNetworkConnection");
                    // The retry waits 10 s (10 * 1000 ms) without blocking the thread this
                    // Runnable is posted to.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The task is checked again after the wait, so a task cancelled,
                            // paused or started during those 10 s is not restarted.
                            if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()
                                    && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                                executeTask(mCurTask, false);
                            } else {
                                Log.e("AsusWebStorage.java", "onNetworkConnection sleep fail");
                            }
                        }
                    }, 10 * 1000);
                }
            }
        });
    }
    
    /**
     * Removes queued groups whose account is no longer signed in. With no account of the type at
     * all, it cancels the current task (deleting its temp file if it is a download), announces
     * state 2 for each group's current task and removes every group. Otherwise only groups with
     * unknown account names go, and if the current task's account was among them, the head of the
     * any-network list, or else the wifi-only list, becomes current.
     */
    @Override
    void cancelAllTaskByLoginAccount( Context ctx){
        try {
            AccountManager accountManager = AccountManager.get(ctx);
            Account[] asusAmount = accountManager.
                    getAccountsByType("com.teltario.account.asusservice");
            
            int tasklistSize = mTaskInfoGroupsList.size();
            int taskOnlyWifilistSize = mOnlyWifiGroupsList.size();
            boolean isStartNewTask = false;
            if(asusAmount.length == 0) {
                // With nothing queued there is nothing to clean up, and the current task is left
                // as it is.
                if(tasklistSize <= 0 && taskOnlyWifilistSize <= 0) {
                    return;
                }
                
                // mCurTask keeps pointing at the cancelled task after this; both lists end up
                // empty.
                if(mCurTask != null) {
                    mCurTask.cancel();
                    // Task type 0 is a download, the only kind that leaves a temporary file.
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }
                }
                
                if(tasklistSize > 0) {
                    // Walking from the end lets removeGroup delete entries without shifting the
                    // indices still to be visited.
                    for(int i = tasklistSize - 1; i >= 0; i--) {
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup((AsusWebStorageTaskInfoGroup)curGroup);
                    }
                }
                
                if(taskOnlyWifilistSize > 0) {
                    for(int i = taskOnlyWifilistSize - 1; i >= 0; i--) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        removeGroup((AsusWebStorageTaskInfoGroup)curGroup);
                    }
                }
                
                return;
            }
            
            if(tasklistSize > 0) {
                for(int i = tasklistSize - 1; i >= 0; i--) {
                    AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    String accountName = curGroup.getAccountName();
                    // Compares by exact account name with the signed-in accounts of the type.
                    boolean contains = isContainsAccountName(asusAmount, accountName);
                    if(contains) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        continue;
                    } else {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    
                    // The current task is matched by account name rather than by group, so any
                    // removed group with the same account stops it.
                    if(mCurTask !=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                        isStartNewTask = true;
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        }
                    }
                    // State 2 is sent for the group's current task before its rows are deleted.
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
            }
            
            if(taskOnlyWifilistSize > 0) {
                for(int i = taskOnlyWifilistSize - 1; i >= 0; i--) {
                    AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    String accountName = curGroup.getAccountName();
                    boolean contains = isContainsAccountName(asusAmount, accountName);
                    if(contains) {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                        continue;
                    } else {
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    
                    if(mCurTask !=null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                        isStartNewTask = true;
                        if(DBG) Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
            }
            // A new task is picked only if the current one was stopped; otherwise the current task
            // continues.
            if(isStartNewTask) {
                AsusWebStorageTaskInfoGroup newGroup = null;
                if(mTaskInfoGroupsList.size() > 0) {
                    newGroup = mTaskInfoGroupsList.get(0);
                } else if(mOnlyWifiGroupsList.size() > 0) {
                    newGroup = mOnlyWifiGroupsList.get(0);
                }
                if(newGroup != null) {
                    mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo) (newGroup.currentTask()));
                    // A paused head becomes current but is not run.
                    if(!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                } else {
                    // Both lists are empty, so no task is current any more.
                    mCurTask = null;
                }
            }
            
        } catch (Exception e) {
            // Any exception, for example from the account lookup, is logged and ends the cleanup
            // part way.
            Log.e("AsusWebStorage.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }
    
    /**
     * Exact, case-sensitive match of accountName against each account's name.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes the group from its list and its DB rows, cancels the current task if it belongs to
     * this group and the group's current task is in error, then makes the head of a list current
     * and runs it unless paused. The list matching the removed group's net type is tried first, so
     * a wifi-only group is followed by the next wifi-only group if there is one. mCurTask becomes
     * null when both lists are empty.
     */
    private void removeGroupAndStartNewOne(final AsusWebStorageTaskInfoGroup group) {
        if(DBG) {
            Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid());
            Log.d("AsusWebStorage.java", "  group.getNetType() = " + group.getNetType());
            Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        // The DB deletion is queued after any pending status writes, so those writes hit rows that
        // are about to be deleted.
        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if(DBG) Log.d("AsusWebStorage.java", "group.currentTask().isError():" + group.currentTask().isError());
        // A group that ended normally has its current task in status 5 and is simply replaced;
        // only an errored task is cancelled, which stops any stage still attached to it.
        if (mCurTask != null
                && mCurTask.getGroup().getUuid()
                        .equals(group.getUuid()) && group.currentTask().isError()) {
            if(DBG) Log.d("AsusWebStorage.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }
        
        if(DBG) {
            Log.d("AsusWebStorage.java", "mTaskInfoGroupsList.size()=" 
                    + mTaskInfoGroupsList.size() 
                    + ", mOnlyWifiGroupsList.size()="
                    + mOnlyWifiGroupsList.size());
        }
        // The order of the lists depends on the removed group's net type, so wifi-only work
        // continues with wifi-only work first.
        if(group.getNetType() == 1) {
            if(mOnlyWifiGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                if(DBG) {
                    Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                
                // bStartNewTask true lets a wifi-only task show the toast when wifi is down.
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, true);
                }
            } else if(mTaskInfoGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // Nothing is left to run.
                mCurTask = null;
            }
        } else {
            // An any-network group is followed by the next any-network group, and the wifi-only
            // list is used only when that list is empty.
            if(mTaskInfoGroupsList.size() > 0) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, true);
                }
            } else {
                if(mOnlyWifiGroupsList.size() > 0) {
                    AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                    mCurTask = new AsusWebStorageIOTask(newGroup.getContext(), (AsusWebStorageTaskInfo)(newGroup.currentTask()));
                    if(DBG) Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                    if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    
                    if(!mCurTask.isPause()) {
                    	executeTask(mCurTask, true);
                    }
                } else {
                    mCurTask = null;
                }
            }
        }
        if(DBG) Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
    }
    
    /**
     * Drops every group whose current task touches a removed card, meaning a download's
     * destination or an upload's source, as judged by isRemoveGroup. If the current task's group
     * is among them, that task is cancelled, its temp file deleted for downloads, and the head of
     * the any-network list, or else the wifi-only list, is started with bStartNewTask false.
     */
    @Override
    void onSdcardRemoved(Context ctx, ArrayList<String> mRemovedSdcardList) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [onSdcardRemoved] start ------");
            Log.d("AsusWebStorage.java", "mRemovedSdcardList.size:"
                    + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        String destPath;
        boolean isStartNewTask = false;
        // Walking from the end lets removeGroup delete entries without shifting the indices still
        // to be visited.
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                // Downloads are checked by where they write, uploads by where they read.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                // Only the group's current task is checked, not its other tasks.
                boolean contains = isRemoveGroup(mRemovedSdcardList, destPath);

                if (contains) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                } else {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath);
                    continue;
                }

                // The current task is matched by group uuid here, unlike the account cleanup,
                // which matches by account name.
                if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                    isStartNewTask = true;
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }

                }

                // State 2 is announced for each removed group's current task.
                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                removeGroup(curGroup);
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                boolean contains = isRemoveGroup(mRemovedSdcardList, destPath);

                if (contains) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                } else {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath);
                    continue;
                }

                if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                    if (DBG)
                        Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                    isStartNewTask = true;
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                    }
                }
                sendOnTaskStateChanged(curGroup.currentTask(), 2);
                removeGroup(curGroup);
            }
        }
        if (DBG) {
            Log.d("AsusWebStorage.java",
                    "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + 
                    "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + 
                    " isStartNewTask:" + isStartNewTask);
        }
        // With the current group gone, the head of the any-network list is preferred, whatever net
        // type the removed group had.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(),
                        (AsusWebStorageTaskInfo) (newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                	// bStartNewTask false keeps a wifi-only head from showing a toast.
                	executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("AsusWebStorage.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(newGroup.getContext(),
                        (AsusWebStorageTaskInfo) (newGroup.currentTask()));
                if(DBG) Log.d("AsusWebStorage.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                	executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("AsusWebStorage.java", "don't need to start new task!");
            }
        } else {
            // Both lists are empty, so no current task remains, whatever its state.
            mCurTask = null;
        }

        if (DBG)
            Log.d("AsusWebStorage.java", "----- [onSdcardRemoved] end ------");
    }

    /**
     * Finds the group containing a task whose taskId equals msgId, any-network groups first and
     * then wifi-only, announces state 2 for that task and removes its whole group. If that group
     * is the current one, the current task is cancelled, its download temp file deleted, and the
     * next group started; other groups are removed without touching the current task.
     */
    @Override
    void cancel(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [cancel] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        boolean bFound = false;
        // A null or empty id, or an empty list, skips the search; bFound then stays false.
        if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("AsusWebStorage.java", "taskid:" +  curGroup.getChildAt(j).getTaskId() +" name:"+ curGroup.getChildAt(j).getFileName());

                    // Matching is by taskId, even though the parameter is named msgId.
                    if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) Log.d("AsusWebStorage.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    // Compares by uuid to tell whether the current task belongs to the group being
                    // cancelled.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne");
                        if(mCurTask != null){
                            mCurTask.cancel();

                            // download tasks leave a temporary file behind
                            if(mCurTask.taskInfo.getTaskType() == 0){
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();

                                if(DBG) Log.d("AsusWebStorage.java", "isSuccess:"+isSuccess);
                            }
                        }

                        // Picks and starts the next group after the current one is gone.
                        removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "cancel removeGroup");
                        // A queued group is removed without changing what runs.
                        removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                    }

                    break;
                } else {
                    if (DBG) Log.d("AsusWebStorage.java", "  bFound == false");
                }
            }

            if (DBG) Log.d("AsusWebStorage.java", "----- [cancel] end ------");
        }

        // Wifi-only groups are searched only when no any-network group matched.
        if (!bFound) {
            if (mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            if (DBG) Log.d("AsusWebStorage.java", "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG)
                                Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne");
                            if (mCurTask != null) {
                                mCurTask.cancel();

                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();

                                    if (DBG)
                                        Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                        } else {
                            if (DBG)
                                Log.d("AsusWebStorage.java", "cancel removeGroup");
                            removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false");
                    }
                }
                if (DBG)
                    Log.d("AsusWebStorage.java", "----- [cancel] end ------");
            }
        }
    }

    /**
     * Pausing the current task stops its AsyncTasks, sets status 3 and swaps in a clone of its
     * TaskInfo at the group's progress index, wrapped in a new IO task. Callbacks still holding
     * the old objects then find them paused and stop, while the clone waits to be resumed. For a
     * queued task, its group's current task is marked paused in memory and the DB, without a
     * notice.
     */
    @Override
    void pause(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [pause] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translation = " + mCurTask.taskInfo.getTranslationId());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        // Only a current task that is not already paused is paused here; a matching current task
        // that is already paused falls through to the group search.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(msgId) && !mCurTask.isPause()) {
            if (DBG)
                Log.d("AsusWebStorage.java", " @@ found @@ ");

            // pause() acts only while the task is running or in status 0; otherwise the status is
            // left as it was.
            mCurTask.pause();

            // keep a paused copy of the task so it can be resumed later
            AsusWebStorageTaskInfo taskInfo = (AsusWebStorageTaskInfo) mCurTask.taskInfo.clone();
            // The clone takes the progress reached so far, so a resume reports and starts from the
            // same byte count.
            taskInfo.setProgress(mCurTask.taskInfo.progress);
            // The clone replaces the task at the group's current position, so currentTask() now
            // returns it.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
            // The new wrapper has no AsyncTasks attached; the old wrapper's callbacks see their
            // own paused TaskInfo and return.
            mCurTask = new AsusWebStorageIOTask(mCurTask.context, taskInfo);
        } else {
            // The task is not current; its group is searched for in both lists.
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());

                        // A new IO task is only a wrapper; setStatus on it changes the group's
                        // current TaskInfo and its DB row.
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        // It is the group's current task that is marked, whichever task of the
                        // group matched; doNotify false sends no state change.
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            // Wifi-only groups are searched only when no any-network group matched.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
    }

    /**
     * Resuming the current idle task sets status 4 and runs it again through executeTask. For a
     * queued task, only its group's current task is set to status 4 in memory and the DB, without
     * starting it; it runs when its group reaches the head.
     */
    @Override
    void resume(String msgId) {
        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [resume] start ------");
            Log.d("AsusWebStorage.java", "  taskId = " + msgId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translationId = " + mCurTask.taskInfo.getTranslationId());
            } else {
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }
        }

        // A cancelled or running current task is not restarted here; the search below then looks
        // at the queued groups, which also contain the current group.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(msgId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            mCurTask.resume();
            // bStartNewTask true lets a wifi-only task show the toast when wifi is down.
            executeTask(mCurTask,true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        // Status 4 clears the paused state, so isPause is false when the group
                        // later becomes current and its task is run.
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && msgId != null && msgId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList taskId=" + msgId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:"
                                    + curGroup.getChildAt(j).getFileName());

                        if (curGroup.getChildAt(j).getTaskId().equals(msgId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask mTask = new AsusWebStorageIOTask(curGroup.getContext(),
                                (AsusWebStorageTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG) Log.d("AsusWebStorage.java", "----- [resume] end ------");
    }

    /**
     * Writes the task's current status and progress. The newstatus argument is used only in the
     * failure log, so the value stored is whatever taskInfo.status holds when this job runs on the
     * add executor.
     */
    private void updateTaskStatus(AsusWebStorageIOTask task, int newstatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] { task.taskInfo.getTaskId() };

            ContentValues values = new ContentValues();
            // Progress is saved with the status, so a restored task reports the byte count of its
            // last status change.
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);

            int lines = mDBProvider.update("asuswebstorage_task_table", values, whereClause, whereArgs);

            if (lines == 0) {
                Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newstatus);
            }
        }
    }

    /**
     * Persists the checksum, transaction id and temp path on the add executor. After a restart
     * readTaskFromDB restores them, letting an upload resume its transaction and a download find
     * its partial temp file. The values are read when the job runs, not when it is queued.
     */
    private void updateTaskInfo(final AsusWebStorageIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                if (mDBProvider != null) {
                    String whereClause = "(task_id = ?)";
                    String[] whereArgs = new String[] { task.taskInfo.getTaskId() };

                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);
                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int lines = mDBProvider.update("asuswebstorage_task_table", values, whereClause, whereArgs);

                    if (lines == 0) {
                        Log.e("AsusWebStorage.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId = " + task.taskInfo.translationId);
                    }
                }
            }
        });
    }

    /**
     * Inserts or updates the group row keyed by uuid; a query first decides which of the two is
     * needed.
     */
    private void writeGroupToDB(AsusWebStorageTaskInfoGroup group) {
        if (DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] { group.getUuid() };

            Cursor cur = mDBProvider.query("asuswebstorage_task_group_table", null, whereClause,
                    whereArgs, null, null, null);
            boolean hasExit = false;

            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                cur.close();
            }

            // The stored fields are the ones readTaskGroupFromDB reads back; the notification flag
            // and thumbnail type are not stored.
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1
                    : 0);

            if (DBG) Log.d("AsusWebStorage.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AsusWebStorage.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AsusWebStorage.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("AsusWebStorage.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            // A failed insert or update is logged and the method returns.
            if (!hasExit) {
                long row_id = mDBProvider.insert("asuswebstorage_task_group_table", values);

                if (row_id < 0) {
                    Log.e("AsusWebStorage.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int lines = mDBProvider.update("asuswebstorage_task_group_table", values, whereClause,
                        whereArgs);
                if (lines == 0) {
                    Log.e("AsusWebStorage.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task in group order through one writable database handle; the first
     * failed insert stops the loop, leaving the remaining tasks unstored.
     */
    private void writeTaskToDB(AsusWebStorageTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            // A null database skips the write without any log.
            SQLiteDatabase sd = mDBProvider.getWritableDatabase();

            if (sd != null) {
                for (int i = 0; i < newGroup.getCount(); i++) {
                    AsusWebStorageTaskInfo taskInfo = (AsusWebStorageTaskInfo) newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                    values.put("task_file_scr_path", taskInfo.srcPath);
                    values.put("task_file_tmp_path", taskInfo.tmpPath);
                    values.put("task_file_parent_path", taskInfo.parentPath);
                    values.put("task_file_dst_path", taskInfo.dstPath);
                    values.put("task_file_size", taskInfo.size);
                    values.put("task_file_name", taskInfo.fileName);
                    values.put("task_file_id", taskInfo.fileId);
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_attribute", taskInfo.attribute);
                    values.put("file_check_sum", taskInfo.fileCheckSum);
                    values.put("translation_id", taskInfo.translationId);

                    // The columns match the positions read back by readTaskFromDB.
                    long row_id = mDBProvider.insert(sd, "asuswebstorage_task_table", values);

                    if (row_id < 0) {
                        Log.e("AsusWebStorage.java", "writeTaskToDB(), insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes a group row by its row id, which works for the rows readTaskGroupFromDB finds
     * invalid even when their uuid is empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG)
            Log.d("AsusWebStorage.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = new String[] { "" + id };

            int lines = mDBProvider.delete("asuswebstorage_task_group_table", whereClause, whereArgs);
            if (DBG)
                Log.d("AsusWebStorage.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

	/**
	 * Deletes the group row whose uuid matches; no other table is touched, so callers pair it with
	 * removeTaskByGroupUUId.
	 */
	private void removeGroupFomeDbByUUID(String groupId){
		if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID for " + groupId);
		if(mDBProvider != null) {
			String where = "(group_uuid = ?)";
			String[] selectionArgs = new String[] { groupId };
			int lines = mDBProvider.delete("asuswebstorage_task_group_table", where,selectionArgs);
			if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID lines = " + lines);
		}
	}

	/**
	 * Deletes every task row of one group.
	 */
	private void removeTaskByGroupUUId(String groupId){
		if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId for " + groupId);
		if(mDBProvider != null) {
			String where = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { groupId };
			int lines = mDBProvider.delete("asuswebstorage_task_table", where,selectionArgs);
			if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId lines = " + lines);
		}
	}


	/**
	 * Rebuilds groups from the stored rows. Groups with no uuid or token, and groups left with no
	 * tasks, are collected and deleted together with their tasks after the cursor is closed.
	 * initDb runs this on the add executor.
	 */
	private ArrayList<AsusWebStorageTaskInfoGroup> readTaskGroupFromDB(Context ctx) {
		ArrayList<AsusWebStorageTaskInfoGroup> taskInfoGroups = new ArrayList<AsusWebStorageTaskInfoGroup>();
		if(mDBProvider != null) {
			// A null cursor yields an empty list and no deletions.
			Cursor cur = mDBProvider.query("asuswebstorage_task_group_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP, null, null, null, null, null);
			ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
			if(cur != null) {
				while(cur.moveToNext()) {
					// Column positions follow ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP: 0 row
					// id, 1 uuid, 2 token, 3 total size, 4 app name, 5 app type, 6 net type, 7
					// account name, 8 external-card flag.
					int id = cur.getInt(0);
					String uuid = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					int netType = cur.getInt(6);
					String accountName = cur.getString(7);
					int isExternalSdCard = cur.getInt(8);
					boolean externalSdcard = false;
					if (isExternalSdCard == 1) {
						externalSdcard = true;
					}

					// Without a uuid the tasks cannot be found, and without a token no API
					// settings can be built, so such groups are discarded.
					if((uuid == null) || (uuid.length() == 0)
							|| (token == null) || (token.length() == 0)) {
						Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(id);				 // for sql delete id
						invalidGroupsUUIDs.add(uuid); // for deleting the group's tasks by uuid
						continue;
					}

					AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(ctx, uuid, token);
					newGroup.setTotalFileSize(totalFileSize);
					newGroup.setAppName(appName);
					newGroup.setAppType(appType);
					newGroup.setNetType(netType);
					newGroup.setAccountName(accountName);
					newGroup.setExternalSdcard(externalSdcard);
					// A group containing a cancelled row comes back empty and is discarded below.
					readTaskFromDB(newGroup);
					// Only groups with tasks are returned; the others are collected for deletion.
					if(newGroup.getCount() > 0) {
						taskInfoGroups.add(newGroup);
					}else{
						invalidGroups.add(id);
						invalidGroupsUUIDs.add(uuid); // for deleting the group's tasks by uuid
						Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
					}
				}
			}
			// The cursor is closed before the deletions below run.
			if(cur != null) {
				cur.close();
			}
			if(DBG) Log.d("AsusWebStorage.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			int irsql = 0;
			// The two lists are filled together, so index irsql pairs each row id with its uuid.
			if(invalidGroups.size() > 0) {
				for (irsql = 0; irsql < invalidGroups.size(); irsql++) {
					int id = invalidGroups.get(irsql);
					String uuid = invalidGroupsUUIDs.get(irsql);
					if(DBG) Log.d("AsusWebStorage.java", "invalidGroup " + irsql + " id=" + id + " uuid=" + uuid);

					// The group row is deleted by row id, because its uuid may be empty.
					removeGroupFomeDbByID(id);

					/* Remove tasks */
					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}
		return taskInfoGroups;
	}

	/**
	 * Loads a group's task rows. A single cancelled row (status 2) empties the group, so
	 * readTaskGroupFromDB discards it. Finished rows (status 5) are counted into the progress
	 * index and, for files, into the progress size. For example, rows done, done and pending with
	 * file sizes 100 and 200 give index 2 and size 300, so the third task runs next.
	 */
	private void readTaskFromDB(AsusWebStorageTaskInfoGroup taskGroup) {
		if(mDBProvider != null) {
			if(taskGroup != null && taskGroup.getUuid() != null && taskGroup.getUuid().length() > 0) {
				String where = "(task_group_uuid = ?)";
				String[] selectionArgs = new String[] { taskGroup.getUuid() };
				// The rows come back in the order the query returns them, and the group uses that
				// order.
				Cursor cur = mDBProvider.query("asuswebstorage_task_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK,where,selectionArgs,null, null, null);
				long progressSize = 0;
				int index = 0;
				if(cur != null) {
					while(cur.moveToNext()) {
						// Column 3 is the task type, needed before the task object can be built.
						int tasktype = cur.getInt(3);
						AsusWebStorageTaskInfo taskinfo = new AsusWebStorageTaskInfo(tasktype, taskGroup);
						// Column positions match writeTaskToDB's insert order; column 12, the
						// group uuid, is not read because the group is already known.
						taskinfo.taskId = cur.getString(1);
						taskinfo.status = cur.getInt(2);
						taskinfo.isDirectory = cur.getInt(4) != 0;
						taskinfo.srcPath = cur.getString(5);
						taskinfo.tmpPath = cur.getString(6);
						taskinfo.parentPath = cur.getString(7);
						taskinfo.dstPath = cur.getString(8);
						taskinfo.size = cur.getLong(9);
						taskinfo.fileName = cur.getString(10);
						taskinfo.fileId = cur.getString(11);
						// The last modified time, MsgObj, reply Messenger and FileObj array are
						// not stored, so restored tasks come back without them.
						taskinfo.msgId = cur.getString(13);
						taskinfo.progress = cur.getLong(14);
						taskinfo.attribute = cur.getString(15);
						taskinfo.fileCheckSum = cur.getString(16);
						taskinfo.translationId = cur.getString(17);

						if(DBG) {
							Log.d("AsusWebStorage.java", "----- [readTaskFromDB]  start ------");
							Log.d("AsusWebStorage.java", "  fileName = " + taskinfo.getFileName());
							Log.d("AsusWebStorage.java", "  status = " + taskinfo.getStatus());
							Log.d("AsusWebStorage.java", "  fileCheckSum = " + taskinfo.getFileCheckSum());
							Log.d("AsusWebStorage.java", "  translationId = " + taskinfo.getTranslationId());
							Log.d("AsusWebStorage.java", "----- [readTaskFromDB]  end ------");
						}

						// status 2: the task was canceled
						if(taskinfo.status == 2) {
							if(DBG) Log.w("AsusWebStorage.java", "group is canceled");
							// Cancellation of one task discards the whole group, including tasks
							// already read.
							taskGroup.removeAll();
							cur.close();
							return;
						}

						// status 5: the task is finished
						if(taskinfo.status == 5) {
							// The index counts finished rows wherever they appear, which lands on
							// the right task when the finished rows come first.
							index++;
							if(!taskinfo.isDirectory()) {
								progressSize += taskinfo.getSize();
							}
						}
						taskGroup.addTask(taskinfo);
					}

					// Progress index and size are set only for a non-empty group.
					if(taskGroup.getCount() > 0) {
						taskGroup.setProgressIndex(index);
						taskGroup.setProgressSize(progressSize);
					}
					if(DBG) Log.d("AsusWebStorage.java", "readTaskFromDB(), progressIndex=" + taskGroup.getProgressIndex()
							+ " ProgressSize=" + taskGroup.getProgressSize());
				}

				if(cur != null) {
					cur.close();
				}
			}
		}
	}

    /**
     * Opens a POST connection to the resume-upload URL with chunked streaming in 8 KiB chunks, an
     * HMAC Authorization header and session cookies from ApiCookies, and connects before
     * returning; the caller then writes the body to getOutputStream. Errors are logged and
     * rethrown.
     */
    public HttpURLConnection ResumeUploadConnection(String apiSrv,String api) throws Exception {
    	StringBuilder msg = new StringBuilder();
        String urlStr = System.getProperty("host." + apiSrv, "https://" + apiSrv) + api;
        URL url = new URL(urlStr);
        HttpURLConnection conn;
        SSLContext sc;

        try {
            sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make SSLContext use the installed defaults.
            sc.init(null, null, new SecureRandom());
        } catch (Exception e) {
        	msg.delete(0, msg.length());
    		msg.append("Initial SSL error:").append(e.getMessage());
            Log.e("AsusWebStorage.java",msg.toString() ,e);
            throw e;
        }
        conn = (HttpURLConnection)url.openConnection();
        // The context's factory is applied only to HTTPS connections; a plain HTTP override URL
        // uses no TLS.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
        }
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        // Chunked streaming sends the body as it is written instead of buffering it all to compute
        // a length, so large files do not have to fit in memory.
        conn.setChunkedStreamingMode(8192);

        // Add the authorization in the request header.
        String authorization;
        try {
            // A fresh header with a new nonce and timestamp is built for each connection.
            authorization = composeAuthorizationHeader();
        } catch (Exception e) {
        	msg.delete(0, msg.length());
    		msg.append("Composing developer authorization string error:").append(e.getMessage());
            Log.e("AsusWebStorage.java",msg.toString(),e);
            throw e;
        }
        conn.addRequestProperty("Authorization", authorization);
        // Cookies
        StringBuilder cookie = new StringBuilder();
        // Cookie values come from ApiCookies' static fields; the download path builds a similar
        // string through an ApiCookies instance.
        cookie.append("sid=").append(ApiCookies.sid).append(";")
                .append("c=").append(ApiCookies.c_ClientType).append(";")
                .append("v=").append(ApiCookies.v_ClientVersion).append(";")
                .append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";")
                .append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";")
                .append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
        conn.addRequestProperty("cookie", cookie.toString()
        	);
        conn.setDoOutput(true);
	    conn.setDoInput(true);
	    try {
	    	// Connecting sends the request line and headers; the body follows when the caller
	    	// writes.
	    	conn.connect();
	    } catch (IOException ioe) {
	    	Log.e("AsusWebStorage.java", "Get Connection IOException:" + ioe.getMessage(), ioe);
	        throw ioe;
	    } catch (Exception e) {
	    	Log.e("AsusWebStorage.java", "Get Connection Exception:" + e.getMessage(), e);
	        throw e;
	    }
        return conn;
    }

    // Format the "Authorization" header of the request.
    public  String composeAuthorizationHeader() throws Exception {

        // The signed text is "nonce=…&signature_method=HMAC-SHA1&timestamp=…", with the fields in
        // alphabetical order. It is URL-encoded as a whole, so '=' and '&' become %3D and %26
        // before signing. The nonce is a random UUID without its four dashes (32 hex chars), and
        // the timestamp is in epoch milliseconds.
        final String signature_method = "HMAC-SHA1";
        // Filled last with the four quoted fields that make up the header value.
        StringBuilder authorization = new StringBuilder();
        // Generate the nonce.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        // The timestamp is in epoch milliseconds, from the default Calendar.
        final String timestamp = String.valueOf( Calendar.getInstance().getTimeInMillis());

        // Fields are joined in alphabetical order, as the existing comment above describes;
        // changing the order changes the signature.
        StringBuilder signaturePre = new StringBuilder();
        signaturePre.append("nonce=").append(nonce)
                .append("&")
                .append("signature_method=").append(signature_method)
                .append("&")
                .append("timestamp=").append(timestamp);
        // URL Encoding
        String signatureURLEn = java.net.URLEncoder.encode(signaturePre.toString(),"UTF-8");
        // Removing the dash gives "HMACSHA1"; JCA algorithm names are matched without regard to
        // case, so this selects HmacSHA1.
        String HMACSHA1 = signature_method.replaceAll("-","");
        // The signing key comes from a fixed literal encoded as UTF-8.
        SecretKey sk = new SecretKeySpec("YOUR_DEVELOPER_KEY".getBytes("UTF-8"), HMACSHA1);
        Mac m = Mac.getInstance(HMACSHA1);
        m.init(sk);
        // The MAC is computed over the URL-encoded text, not the raw one.
        byte[] mac = m.doFinal(signatureURLEn.getBytes("UTF-8"));
        // The MAC bytes are Base64-encoded and then URL-encoded, so any '+', '/' and '=' appear as
        // %2B, %2F and %3D in the header.
        final String signature = java.net.URLEncoder.encode(new String(Base64.encodeToByte(mac),"UTF-8"), "UTF-8");

        // The resulting value looks like signature_method="HMAC-SHA1",timestamp="<ms>",nonce="<32
        // hex>",signature="<encoded>".
        authorization.append("signature_method=\"").append(signature_method).append("\",")
                .append("timestamp=\"").append(timestamp).append("\",")
                .append("nonce=\"").append(nonce).append("\",")
                .append("signature=\"").append(signature).append("\"");
        return authorization.toString();
    }

	// Maps a web storage error code to the manager's error code.
	public int awsErrorConvert(int errcode) {
		// Unlisted codes, including HTTP statuses such as 500 and codes this class sets itself,
		// such as 206 and 999, become 999, the value the onPostExecute callbacks retry. 0 stays 0.
		int result = 999;
		Log.d("AsusWebStorage.java", "in awsErrorConvert,errcode=" + errcode);
		// Several service codes share one result; for example, every code from 210 to 215 becomes
		// 6009.
		switch (errcode) {
			case 0:
				result = 0;
				break;
			case 1:
			case 3:
			case 12:
			case 404:
			case 417:
				result = 5;
				break;
			case 2:
				result = 2;
				break;
			case 5:
				result = 209;
				break;
			case 30:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 215:
				result = 6009;
				break;
			case 200:
				result = 6011;
				break;
			case 216:
			case 218:
			case 223:
				result = 103;
				break;
			case 219:
				result = 104;
				break;
			case 221:
				result = 6013;
				break;
			case 224:
			case 242:
				result = 3;
				break;
			case 225:
			case 227:
			case 233:
			case 234:
			case 235:
			case 236:
			case 243:
			case 249:
			case 251:
			case 252:
			case 259:
			case 260:
			case 416:
				result = 6007;
				break;
			case 226:
			case 245:
				result = 6010;
				break;
			case 229:
				result = 6012;
				break;
			case 250:
				result = 6006;
				break;
			case 403:
				result = 4;
				break;
			// Falls through with the initial 999.
			default:
				break;
		}
		return result;
	}

	/**
	 * Codes that drop the whole group. Any other failure leaves the group queued with its task in
	 * status 6, where it can be retried later.
	 */
	private boolean isFatalError(int errcode){
		return (errcode == 2)
				|| (errcode == 3)
				|| (errcode == 6010)
				|| (errcode == 4)
				|| (errcode == 5)
				|| (errcode == 6007);
	}

	/**
	 * Task record with upload extras: the local parent path that updateDirectory matches children
	 * by, the attribute XML sent to init-upload, and the SHA-512 checksum and transaction id used
	 * to resume an interrupted upload.
	 */
	final class  AsusWebStorageTaskInfo extends TaskInfo implements Cloneable {
		/**
		 * Local parent directory of an uploaded entry; updateDirectory compares it with a finished
		 * folder's source path.
		 */
		private String parentPath = null;
		/**
		 * Timestamp XML sent with the init-upload request.
		 */
		private String attribute = null;
		/**
		 * Hex SHA-512 of the source file, computed once and then reused by retries.
		 */
		private String fileCheckSum = null;
		/**
		 * Upload transaction id, kept until a finish call succeeds and persisted by
		 * updateTaskInfo.
		 */
		private String translationId = null;

		public AsusWebStorageTaskInfo(int taskType, TaskInfoGroup parent) {
			super(taskType, AsusWebStorage.this.getCloudType(), parent);
		}

		public String getTranslationId() {
			return translationId;
		}

		public String getFileCheckSum() {
			return fileCheckSum;
		}

		public void setAttribute (String attr) {
			attribute = attr;
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}

		/**
		 * A field-by-field copy sharing the group, MsgObj, reply Messenger and FileObj array with
		 * the original. errorCode, tryCounter and counterForShowPermissionDialog are not copied.
		 * pause() uses it to detach the paused task from callbacks that still hold the original.
		 */
		@Override
		protected Object clone() {
			// The task type and the group come from the original, so the copy is placed back into
			// the same group.
			AsusWebStorageTaskInfo taskinfo = new AsusWebStorageTaskInfo(this.getTaskType(), this.getGroup());

			taskinfo.taskId = this.taskId;
			taskinfo.fileName = this.fileName;
			taskinfo.srcPath = this.srcPath;
			taskinfo.tmpPath = this.tmpPath;
			taskinfo.dstPath = this.dstPath;
			taskinfo.progress = this.progress;
			taskinfo.size = this.size;
			taskinfo.isDirectory = this.isDirectory;
			taskinfo.lastModifidTime = this.lastModifidTime;
			taskinfo.status = this.status;
			taskinfo.errorMsg = this.errorMsg;
			taskinfo.parentPath = this.parentPath;
			taskinfo.fileId = this.fileId;
			taskinfo.msgObj = this.msgObj;
			taskinfo.replyto = this.replyto;
			taskinfo.copyDir = this.copyDir;
			taskinfo.copyfile = this.copyfile;
			taskinfo.msgId = this.msgId;
			taskinfo.attribute = this.attribute;
			taskinfo.fileCheckSum = this.fileCheckSum;
			taskinfo.translationId = this.translationId;
			return taskinfo;
		}
	}

	/**
	 * Wraps one TaskInfo together with the AsyncTasks working on it, so cancel and pause can stop
	 * whichever stage is active. Several wrappers can share one TaskInfo, and all state lives in
	 * the TaskInfo.
	 */
	class AsusWebStorageIOTask {
		Context context;
		AsusWebStorageTaskInfo taskInfo;
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> uploadOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;
		AsyncTask <Void, Long, Boolean> executeDownloadOperation;
		AsyncTask <Void, Long, Boolean> executeCheckDownloadOperation;

		AsusWebStorageIOTask(Context ctx, AsusWebStorageTaskInfo task) {
			this.context = ctx;
			this.taskInfo = task;
		}

		public AsusWebStorageTaskInfoGroup getGroup() {
			return (AsusWebStorageTaskInfoGroup)taskInfo.getGroup();
		}

		/**
		 * The group's account string, parsed by createApiConfig before each transfer.
		 */
		public String getGroupToken() {
			return getGroup().getToken();
		}

		/**
		 * Does nothing once the task is cancelled (status 2), so a late callback cannot bring a
		 * cancelled task back. A changed status is stored in memory at once and in the DB on the
		 * add executor, and is announced only when doNotify is true. Setting the same status again
		 * announces it only for 3, which lets initDb and others re-announce a pause.
		 */
		void setStatus(int newState, boolean doNotify) {
			if(DBG) {
					Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] setStatus start ------");
					Log.d("AsusWebStorage.java", "  fileName    = " + taskInfo.getFileName());
					Log.d("AsusWebStorage.java", "  last status = " + taskInfo.getStatus());
					Log.d("AsusWebStorage.java", "  new  status = " + newState);
					Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] setStatus end ------");
			}
			// Cancellation is final for this TaskInfo: every later status change is ignored.
			if(isCancel()) {
				return;
			}
			if(taskInfo.getStatus() != newState) {
				taskInfo.setStatus(newState);
				// The DB write runs later on the add executor and stores whatever status the task
				// has by then.
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskStatus(AsusWebStorageIOTask.this, newState);
					}
				});
				if(doNotify) {
					sendOnTaskStateChanged(taskInfo, newState);
				}
			} else {
				// status 3: paused, notify again
				if(taskInfo.getStatus() == 3) {
					if(doNotify) {
						sendOnTaskStateChanged(taskInfo, newState);
					}
				}
			}
		}

		boolean isCancel() {
			return (taskInfo.getStatus() == 2);
		}

		boolean isPause() {
			return (taskInfo.getStatus() == 3);
		}

		/**
		 * Status 8 is set while the task waits for the user to grant external-card access.
		 */
		boolean isGetPermission() {
			return (taskInfo.getStatus() == 8);
		}

		boolean isRunning() {
			return taskInfo.isRunning();
		}

		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}

		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}

		/**
		 * Stops only the AsyncTasks of the task's own type, and only while it is running;
		 * cancel(true) may interrupt the worker thread. Status 2 is then set and announced.
		 */
		void cancel() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] cancel start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] cancel end ------");
			}
			// A task that is not running has no active operation to stop, and only its status
			// changes.
			if(isRunning()) {
				if(isDownLoadTask()) {
					if(getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if(downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if(copyOperation !=null){
						copyOperation.cancel(true);
						copyOperation=null;
					}
					if(executeDownloadOperation!=null){
						executeDownloadOperation.cancel(true);
						executeDownloadOperation=null;
					}
					if(executeCheckDownloadOperation!=null){
						executeCheckDownloadOperation.cancel(true);
						executeCheckDownloadOperation=null;
					}
				} else if(isUpLoadTask()){
					if(uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
			}
			// Announced even when nothing was running, so listeners see every cancel.
			this.setStatus(2, true);
		}
		/**
		 * Stops the task's operations like cancel(), then sets status 3; it acts only while the
		 * task is running or has status 0, and otherwise changes nothing.
		 */
		void pause() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] pause start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask()+ " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] pause end ------");
			}
			if(isRunning() || taskInfo.getStatus() == 0) {
				if(isDownLoadTask()) {
					if(getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if(downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if(copyOperation !=null){
						copyOperation.cancel(true);
						copyOperation=null;
					}
					if(executeDownloadOperation!=null){
						executeDownloadOperation.cancel(true);
						executeDownloadOperation=null;
					}
					if(executeCheckDownloadOperation!=null){
						executeCheckDownloadOperation.cancel(true);
						executeCheckDownloadOperation=null;
					}
				} else if(isUpLoadTask()){
					if(uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
				// The pause is announced only when the task was actually stopped.
				this.setStatus(3, true);
			}
		}
		/**
		 * Sets status 4 unless the task is cancelled. It starts nothing by itself; callers follow
		 * it with executeTask or downLoadTask.
		 */
		void resume() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] resume start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  fileCHeckSum = " + taskInfo.getFileCheckSum());
				Log.d("AsusWebStorage.java", "  translationId = " + taskInfo.getTranslationId());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] resume end ------");
			}
			// A cancelled task stays cancelled, since setStatus would ignore the change anyway.
			if(!isCancel()) {
				this.setStatus(4, true);
			}
		}
	}}
