/*
 * Queues data-provider tasks and runs at most five at a time on a shared thread pool, handing each
 * started task its command code and data as a message. Tasks enter through StartDataProviderTask
 * and go to the front of two parallel lists. notifyTaskListChanged then starts pending tasks while
 * free slots remain. Each finished task gives its slot back, leaves the lists and triggers another
 * round. A static table maps command tags to reply messengers and is shared by every instance, and
 * the manager also binds to the account helper service and publishes its binder through the
 * helper's static fields.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataProviderManager {

    private static String LOG_TAG = "DataProviderManager";
    /**
     * The static synchronized methods below access this map under the class lock; the field itself
     * is public.
     */
    public static HashMap<String, List<Messenger>> mCmdTagHashMap = new HashMap<String, List<Messenger>>();
    protected ContentResolver mContentResolver = null;
    protected Context mContext = null;
    /**
     * Set while a bind request is outstanding, so repeated onBindService calls do not issue a
     * second bindService.
     */
    private boolean attemptingToBind = false;
    /**
     * True only between onServiceConnected and an unbind or a disconnect.
     */
    private boolean isBind = false;
    protected Messenger mCFSMessenger;
    protected ExecutorService mExecutorService = Executors.newFixedThreadPool(5);
    /**
     * Tasks and their command codes sit in two lists with matching indexes, newest at index 0; the
     * lookups in add and remove rely on that pairing.
     */
    protected CopyOnWriteArrayList<DataProviderTask> DataProviderTaskLists = new CopyOnWriteArrayList<DataProviderTask>();
    protected CopyOnWriteArrayList<Integer> DataproviderTaskIDs = new CopyOnWriteArrayList<Integer>();
    /**
     * Free run slots. Starts equal to the pool size of 5, drops by one per started task and rises
     * by one when a task reports it finished.
     */
    protected int sThreadCounter = 5;
    protected int sLastIndex = -1;

    public DataProviderManager(Messenger mCFSMessenger, ContentResolver cResolver,
                               Context ctContext) {
        this.mCFSMessenger = mCFSMessenger;
        this.mContentResolver = cResolver;
        this.mContext = ctContext;
    }

    public void addDataProviderTaskList(DataProviderTask addTask) {

        // The existing 10006 entry is found by its index in the code list, and the same index is
        // used in the task list. This works because both lists are inserted at 0 and trimmed at
        // the same index together.
        if (DataproviderTaskIDs.indexOf
                (Integer.valueOf(10006)) != -1) {
            //a task with command 10006 should be only one.
            int index =
                    DataproviderTaskIDs.indexOf
                            (Integer.valueOf(10006));
            DataProviderTask oldTask = DataProviderTaskLists.get(index);
            boolean oldTaskPending = oldTask.getStatus() == AsyncTask.Status.PENDING;
            removeDataProviderTaskList(oldTask);
            //the removed one's threadcounter will be ++, so this one need to plus once, unless it never held a slot.
            if (!oldTaskPending) {
                // Example: with 5 slots and the old 10006 task started, the counter is 4; after
                // this line it is 5 again before the new task is dispatched.
                sThreadCounter = sThreadCounter + 1;
            }
        }
        // Inserting at the front of both lists keeps their indexes aligned, and because
        // getPendingTask scans from index 0, the newest pending task starts first.
        DataproviderTaskIDs.add(0, addTask.getMsgWhat());
        DataProviderTaskLists.add(0, addTask);                            //keep the first updated task's info
        notifyTaskListChanged();
    }

    /**
     * Removes a task from both lists and cancels it if it is running. The matching code entry is
     * found through the task's index before the task itself goes. It does not touch the slot
     * counter, so callers that free a slot add it back themselves.
     */
    public void removeDataProviderTaskList(DataProviderTask removeTask) {
        int index = DataProviderTaskLists.indexOf(removeTask);
        final CopyOnWriteArrayList<Integer> dataproviderTaskIDCopy = DataproviderTaskIDs;
        final CopyOnWriteArrayList<DataProviderTask> dataProviderTasksCopy = DataProviderTaskLists;

        if (index != -1) {
            // The size check keeps a missing or out-of-step code entry from throwing.
            if (dataproviderTaskIDCopy.size() > index) {
                dataproviderTaskIDCopy.remove(index);
            }
        }

        Log.d(LOG_TAG, "DataproviderTaskIDs  size = " + DataproviderTaskIDs.size());
        // Cancellation happens only when this call actually removed the task, so removing the same
        // task twice just runs another dispatch round.
        if (dataProviderTasksCopy.remove(removeTask)) {
            if (removeTask.getStatus() == AsyncTask.Status.RUNNING) {
                removeTask.cancel(true);
            }
        }
        notifyTaskListChanged();
    }

    /**
     * Returns the first task still PENDING, scanning newest first, or null. A started task is no
     * longer PENDING, so the next call moves on to another one.
     */
    public DataProviderTask getPendingTask() {

        if (DataProviderTaskLists != null) {

            for (DataProviderTask task : DataProviderTaskLists) {
                if (task.getStatus() == AsyncTask.Status.PENDING) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Starts pending tasks until slots run out or none are left. Example: with 5 free slots and 3
     * pending tasks, three rounds start them and leave the counter at 2; the fourth round finds no
     * task and breaks. Each start blocks the calling thread in getTaskDpMessenger until that
     * task's background step has built its messenger.
     */
    protected void notifyTaskListChanged() {

        if (DataProviderTaskLists.size() > 0) {
            while (sThreadCounter > 0) {
                final DataProviderTask task = getPendingTask();

                if (task != null) {
                    // The listener returns the slot, drops the task from the lists and runs
                    // another round, so a queued task starts as soon as a running one finishes.
                    task.setOnTaskComplete(new DataProviderTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int hasAuth) {
                            sThreadCounter++;
                            Log.d(LOG_TAG, "sThreadCounter after ++: " + sThreadCounter);
                            removeDataProviderTaskList(task);
                            Log.d(LOG_TAG, "task length after remove: " + DataProviderTaskLists.size());
                            notifyTaskListChanged();
                        }
                    });

                    sThreadCounter--;

                    // executeOnExecutor may only be called on a task that has not started yet;
                    // this check skips one already running or finished.
                    if ((task.getStatus() != AsyncTask.Status.RUNNING) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
                        try {
                            task.executeOnExecutor(mExecutorService);

                        } catch (Exception e) {
                        }
                    }

                    // Waits for the task's messenger, then sends it one message whose what is the
                    // task's command code and whose data is the task's bundle. A null messenger is
                    // only logged.
                    Messenger mLocalMessenger = null;
                    try {
                        mLocalMessenger = (task != null) ? task.getTaskDpMessenger() : null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mLocalMessenger != null) {
                        Message msg = Message.obtain(null, task.getMsgWhat(), null);
                        msg.setData(task.getData());

                        try {
                            mLocalMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.w(LOG_TAG, "DataProvider: can't get the Messenger");
                    }
                }

                if (task == null) {
                    break;
                }

            }
        }
    }

    /**
     * Returns true when the tag already had a list and the messenger was appended, and false when
     * this call created the list. For example, two calls with the same tag return false and then
     * true, leaving a list of two. Duplicate messengers are not filtered.
     */
    public static synchronized boolean addCmdTag(String cmdtag, Messenger messenger) {
        boolean returnValue = false;

        if (mCmdTagHashMap.containsKey(cmdtag)) {
            List<Messenger> messengers = mCmdTagHashMap.get(cmdtag);
            messengers.add(messenger);
            mCmdTagHashMap.put(cmdtag, messengers);
            returnValue = true;
            Log.d(LOG_TAG, cmdtag + "messengers length:" + mCmdTagHashMap.get(cmdtag).size());

        } else {
            List<Messenger> messengers = new ArrayList<Messenger>();
            messengers.add(messenger);
            mCmdTagHashMap.put(cmdtag, messengers);
            returnValue = false;
        }

        return returnValue;
    }


    /**
     * Returns the stored list itself, so callers that change it change the map's entry. Returns
     * null for an unknown tag.
     */
    public static synchronized List<Messenger> getMessengers(String cmdtag) {
        List<Messenger> retList = null;

        if (mCmdTagHashMap.containsKey(cmdtag)) {
            retList = mCmdTagHashMap.get(cmdtag);
        }
        return retList;
    }

    /**
     * Drops the tag and all its messengers at once; an unknown tag is a no-op apart from the log.
     */
    public static synchronized void removeCmdTag(String cmdtag) {
        mCmdTagHashMap.remove(cmdtag);
        Log.d(LOG_TAG, "remove tag: mCmdTagHashMap size:" + mCmdTagHashMap.size());
    }

    /**
     * Queues a task that replies to replyToMessenger. If a slot is free it starts before this
     * returns, and the call waits until the task's messenger exists.
     */
    public DataProviderTask StartDataProviderTask(Messenger replyToMessenger, int msgWhat, Bundle data) {
        DataProviderTask task = new DataProviderTask(replyToMessenger, mCFSMessenger, mContentResolver, mContext, msgWhat, data);
        addDataProviderTaskList(task);

        return task;
    }

    /**
     * create explicit Intent from implicit Intent(intentToResolve)
     *
     * @param context context used to query the package manager
     * @param intentToResolve implicit service Intent
     * @return explicit Intent if exactly one service matches,
     * return null otherwise
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent intentToResolve) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentServices(intentToResolve, 0);

        Intent explicitIntent = null;

        if (matches != null && matches.size() == 1) {
            ResolveInfo serviceInfo = matches.get(0);

            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // The copy constructor keeps the action, extras and flags of the implicit intent; only
            // the component is added.
            explicitIntent = new Intent(intentToResolve);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    public void onBindService() {
        // Cleared again when resolution fails, so a later call can retry, and when the service
        // connects.
        if (!attemptingToBind) {
            attemptingToBind = true;
            Intent intent = new Intent("com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper");
            Intent exlicitIntent = createExplicitFromImplicitIntent(this.mContext, intent);
            if (exlicitIntent == null) {
                Log.w(LOG_TAG, "onBindService: helper service not resolved");
                attemptingToBind = false;
                return;
            }
            // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
            // mConnection.
            this.mContext.bindService(exlicitIntent, this.mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    public void onUnBindService() {
        if (mConnection != null) {
            Log.d(LOG_TAG, "onDestroy:unbindService...");
            this.attemptingToBind = false;
            // Unbinds only after onServiceConnected has set isBind, and clears it so a repeated
            // call does not unbind twice.
            if (isBind) {
                this.mContext.unbindService(mConnection);
                isBind = false;
            }
        } else {
            Log.d(LOG_TAG, "onDestroymConnection is null...");
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AsusAccountHelper.mService = null;
            isBind = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected...");
            AsusAccountHelper.mService = IAsusAccountHelper.Stub.asInterface(service);
            // The latch is released before the null check, so threads waiting on it resume even
            // when the interface came back null.
            AsusAccountHelper.mServiceCDownLatch.countDown();
            if (AsusAccountHelper.mService == null) {
                Log.d(LOG_TAG, "onServiceConnectedmService is null...");
            } else {
                Log.d(LOG_TAG, "onServiceConnectedmService not null...");
            }
            attemptingToBind = false;
            isBind = true;
        }
    };
}
