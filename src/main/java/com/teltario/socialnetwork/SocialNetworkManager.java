/*
 * Keeps two lists of pending requests, one for logins and one for profile, friend-list and event
 * updates, plus one callback object the service reports into. Each public request first makes sure
 * that callback is registered, then records its listener, and only then calls the service, so a
 * prompt report still finds its request. The callback picks the matching entries under the list's
 * lock and calls their listeners after the lock is released. A RemoteException from any service
 * call is rethrown as a SocialNetworkException.
 */
package com.teltario.socialnetwork;

import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.model.SocialNetworkException;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkListener;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.parcelable.ParcelableSocialNetworkMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Client side of the social network manager service. It calls the service through
 * ISocialNetworkManager and hands the results the service reports through its callback to the
 * listeners given with each request. Single-account networks use the account "ACCOUNT_SINGLE".
 */
public class SocialNetworkManager {
    /** Download types of a download request: put the object on the stack, or take it off. */
    public static final int ADD_TO_STACK = 1;
    public static final int REMOVE_FROM_STACK = 2;

    /** Update listener types the service reports with. */
    private static final int UPDATE_MY_PROFILE = 257;
    private static final int UPDATE_FRIEND_LIST = 262;
    private static final int UPDATE_EVENT = 267;
    /** Source of the closing callback that carries the results of all sources. */
    private static final int ALL_SOURCES = 503;
    /**
     * Account name passed to every service call here that takes one.
     */
    private static final String ACCOUNT_SINGLE = "ACCOUNT_SINGLE";

    /**
     * For a binder from this process asInterface returns the service object itself, otherwise a
     * proxy, so calls may run locally or across processes.
     */
    private final ISocialNetworkManager mService;
    /**
     * Logins waiting for a result, guarded by the list's own monitor because callbacks arrive on
     * binder threads.
     */
    private final List<LoginRequest> mLoginRequests = new ArrayList<LoginRequest>();
    /**
     * Updates waiting for their closing all-sources report; an entry stays through any number of
     * per-source reports.
     */
    private final List<UpdateRequest> mUpdateRequests = new ArrayList<UpdateRequest>();
    /**
     * Read and written only inside the synchronized registerCallback.
     */
    private boolean mCallbackRegistered;

    private static class LoginRequest {
        /**
         * Bit mask of sources; a report completes this login when every bit of its source is set
         * here.
         */
        final int source;
        final SocialNetworkListener.OnLoginListener listener;

        LoginRequest(int source, SocialNetworkListener.OnLoginListener listener) {
            this.source = source;
            this.listener = listener;
        }
    }

    private static class UpdateRequest {
        /**
         * One of the UPDATE_ constants, compared exactly with the reported listener type.
         */
        final int type;
        final SocialNetworkListener.OnUpdateListener listener;

        UpdateRequest(int type, SocialNetworkListener.OnUpdateListener listener) {
            this.type = type;
            this.listener = listener;
        }
    }

    private final ISocialNetworkManagerCallback.Stub mCallback = new ISocialNetworkManagerCallback.Stub() {
        @Override
        public void onSocialCB00000001(int source, String accountName, int stateCode) {
            // Matches are gathered first and listeners run after the loop, so no listener runs
            // under the lock and a listener that starts another login does not change the list
            // mid-iteration.
            List<LoginRequest> done = new ArrayList<LoginRequest>();
            synchronized (mLoginRequests) {
                for (Iterator<LoginRequest> it = mLoginRequests.iterator(); it.hasNext(); ) {
                    LoginRequest request = it.next();
                    // Example: a request for 6 matches a report for 2 (6 & 2 = 2) but not one for
                    // 1 (6 & 1 = 0); a report with source 0 matches every pending login. A matched
                    // request is removed, so it hears only the first report it matches.
                    if ((request.source & source) == source) {
                        done.add(request);
                        it.remove();
                    }
                }
            }
            for (LoginRequest request : done) {
                // Only state code 1 counts as success; any other code goes to onLoginFailure
                // unchanged.
                if (stateCode == 1) {
                    request.listener.onLoginSuccess(source, accountName);
                } else {
                    request.listener.onLoginFailure(source, accountName, stateCode);
                }
            }
        }

        // This and the other empty callbacks below drop their reports, so results of those kinds
        // reach no listener through this class.
        @Override
        public void onSocialCB00000002(int source, String accountName, int stateCode) {
        }

        @Override
        public void onSocialCB00000003(int source, int updateListenerType, int stateCode, UpdateResponse updateResponse) {
            List<UpdateRequest> matched = new ArrayList<UpdateRequest>();
            synchronized (mUpdateRequests) {
                for (Iterator<UpdateRequest> it = mUpdateRequests.iterator(); it.hasNext(); ) {
                    UpdateRequest request = it.next();
                    // Matching is by type alone, so every pending request of this type hears the
                    // report, whatever source it was made for.
                    if (request.type == updateListenerType) {
                        matched.add(request);
                        // Per-source reports leave the request pending and the all-sources report
                        // ends it, so a listener gets one success or failure per source, then one
                        // onFinishUpdate.
                        if (source == ALL_SOURCES) {
                            it.remove();
                        }
                    }
                }
            }
            for (UpdateRequest request : matched) {
                // The closing report goes to onFinishUpdate whatever its state code.
                if (source == ALL_SOURCES) {
                    request.listener.onFinishUpdate(source, updateResponse);
                } else if (stateCode == 1) {
                    request.listener.onUpdateSuccess(source, updateListenerType);
                } else {
                    request.listener.onUpdateFailure(source, updateListenerType, stateCode);
                }
            }
        }

        @Override
        public void onSocialCB00000004(int source, int postListenerType, String postId, int stateCode, PostResponse postResponse) {
        }

        @Override
        public void onSocialCB00000005(int source, int idType, String id, int likeListenerType, int stateCode, boolean tfValue) {
        }

        @Override
        public void onSocialCB00000006(int source, int stateCode, double sourceLatitude, double sourceLongitude, List<SocialNetworkLocation> locationList) {
        }

        @Override
        public void onSocialCB00000007(int source, int stateCode, List<SocialNetworkJob> jobList) {
        }

        @Override
        public void onSocialCB00000008(int source, int stateCode, String id) {
        }

        @Override
        public void onSocialCB00000009(int source, int commentAddListenerType, int stateCode) {
        }

        @Override
        public void onSocialCB00000010(int source, int updateListenerType, List<ParcelableSocialNetworkMessage> messageList, int stateCode) {
        }

        @Override
        public void onSocialCB00000011(boolean isSuccess, int imageType, String url) {
        }
    };

    public SocialNetworkManager(IBinder service) {
        mService = ISocialNetworkManager.Stub.asInterface(service);
    }

    /**
     * Static and answered locally, so it needs no service connection.
     */
    public static boolean isSourceSupport(int source) {
        return SocialNetworkSource.isSourceSupport(source);
    }

    /**
     * Returns the service's answer for the single account; a RemoteException becomes a
     * SocialNetworkException that carries its text.
     */
    public boolean isLogin(int source) throws SocialNetworkException {
        try {
            return mService.social00000003(source, ACCOUNT_SINGLE);
        } catch (RemoteException e) {
            throw new SocialNetworkException("isLogin: " + e);
        }
    }

    public void login(int source, SocialNetworkListener.OnLoginListener listener) throws SocialNetworkException {
        try {
            // Registering first gives the service somewhere to report this login's result.
            registerCallback();
            synchronized (mLoginRequests) {
                mLoginRequests.add(new LoginRequest(source, listener));
            }
            mService.social00000001(source, ACCOUNT_SINGLE);
        } catch (RemoteException e) {
            throw new SocialNetworkException("login: " + e);
        }
    }

    public void updateMyProfile(int source, SocialNetworkListener.OnUpdateListener listener) throws SocialNetworkException {
        try {
            addUpdateRequest(UPDATE_MY_PROFILE, listener);
            // Unlike the friend-list and event calls, this one passes the account name to the
            // service.
            mService.social00000011(source, ACCOUNT_SINGLE);
        } catch (RemoteException e) {
            throw new SocialNetworkException("updateMyProfile: " + e);
        }
    }

    public void updateFriendList(int source, SocialNetworkListener.OnUpdateListener listener) throws SocialNetworkException {
        try {
            addUpdateRequest(UPDATE_FRIEND_LIST, listener);
            mService.social00000006(source);
        } catch (RemoteException e) {
            throw new SocialNetworkException("updateFriendList: " + e);
        }
    }

    public void updateEvent(int source, SocialNetworkListener.OnUpdateListener listener) throws SocialNetworkException {
        try {
            addUpdateRequest(UPDATE_EVENT, listener);
            mService.social00000037(source);
        } catch (RemoteException e) {
            throw new SocialNetworkException("updateEvent: " + e);
        }
    }

    /**
     * Drops every pending request of the listener; it hears no more results.
     */
    public void unregisterListener(SocialNetworkListener.OnUpdateListener listener) {
        synchronized (mUpdateRequests) {
            for (Iterator<UpdateRequest> it = mUpdateRequests.iterator(); it.hasNext(); ) {
                // Compares by identity and ignores type, so all of this listener's pending updates
                // go; pending logins are untouched.
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    private void addUpdateRequest(int type, SocialNetworkListener.OnUpdateListener listener) throws RemoteException {
        registerCallback();
        synchronized (mUpdateRequests) {
            mUpdateRequests.add(new UpdateRequest(type, listener));
        }
    }

    /**
     * Synchronized on the manager so concurrent first requests register only once; the flag is set
     * only after the call returns, so a RemoteException leaves it clear and the next request tries
     * again.
     */
    private synchronized void registerCallback() throws RemoteException {
        if (!mCallbackRegistered) {
            mService.social00000060(mCallback);
            mCallbackRegistered = true;
        }
    }
}
