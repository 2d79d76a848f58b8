/*
 * Base for the user tasks tied to one device connection. It keeps the user context and
 * HcConnection that subclasses use to build and send their requests.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.UserContext;

/** A user task that talks to one device. */
public abstract class UserConnectionTask extends UserTasks {
    /**
     * Set once in the constructor, and used by every request a subclass makes.
     */
    private final UserContext mUserContext;
    private final HcConnection mHcConnection;

    public UserConnectionTask(UserContext userContext, Object request, Object listener, HcConnection hcConnection) {
        mUserContext = userContext;
        mHcConnection = hcConnection;
    }

    /** The reply code of the job the task serves. */
    abstract int getResponseType();

    public HcConnection getHcConnection() {
        return mHcConnection;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }
}
