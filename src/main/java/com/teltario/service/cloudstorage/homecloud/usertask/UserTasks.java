package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.AsyncTask;

/** A task of the signed-in user that the task manager runs; it answers a result code. */
public abstract class UserTasks extends AsyncTask<Object, Object, Integer> {
}
