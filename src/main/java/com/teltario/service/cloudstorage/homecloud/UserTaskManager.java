/*
 * Starts each added task at once on AsyncTask's thread pool and keeps it listed until removeTask
 * or exit. Removal cancels the task with interruption, and removing the same task a second time
 * does nothing.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;

import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.util.ArrayList;
import java.util.List;

/** Runs the user's HomeCloud tasks; removing a task cancels it. */
public class UserTaskManager implements ITaskMananger {
    private final List<UserTasks> mTasks = new ArrayList<UserTasks>();

    @Override
    public synchronized void addTask(UserTasks task) {
        mTasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized void removeTask(UserTasks task) {
        if (mTasks.remove(task)) {
            task.cancel(true);
        }
    }

    public synchronized void exit() {
        for (UserTasks task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }
}
