/*
 * Lets callers hand a UserTasks to a runner without depending on UserTaskManager.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

public interface ITaskMananger {
    void addTask(UserTasks task);
}
