package com.teltario.server.snm;
import android.app.Service;
import android.content.Context;
import android.os.Binder;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.tracker.SNSTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * SocialNetworkManagerService is a background service. It provides the APIs from
 * social networks.
 */
public class SocialNetworkManagerService extends Service {

    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;

    /**
     * A Service is itself a Context, so this refers to the service instance.
     */
    private Context mContext = this;

    private ObjectDownloader sObjectDownloader = null;

    /**
     * Holds the requested source mask and the values given at construction. Subclasses read params
     * by position and cast them, so the order at each construction site matters.
     */
    public abstract class MyRunnable<K, Params> implements Runnable {
        protected Integer source;
        protected Params[] params;
        public MyRunnable(Integer source, Params... params) {
            this.source = source;
            this.params = params;
        }
    }

    // params: [0] account name, [1] trigger (1 = manual update, 2 = login), [2] calling method name
    private MyRunnable<Integer, Object> getUpdateMyProfileRunnable(
            final int source, final String accountName,
            final int triggerFrom, final String methodName) {
        return new MyRunnable<Integer, Object>(source, accountName,triggerFrom,methodName) {
            @Override
            public void run() {
                // Binder.getCallingPid() is read inside run(), so it reflects the thread running
                // this task. Outside an incoming binder transaction, Android returns this
                // process's own pid.
                SNSTracker
                        .getInstance(mContext)
                        .sendEvent(
                                Binder.getCallingPid(),
                                this.source.intValue(),
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateMyProfile(int source, String accountName, int triggerFrom)");
                // The trigger and method name are read back from params by position, so their
                // order must match the constructor call above.
                int triggerFrom = (Integer) params[1];
                String triggerMethodName = (String) params[2];
                // Network state is checked once, before any engine is touched, so a failure here
                // skips all sources at once.
                if (checkNetworkState()) {
                    // 503: all sources
                    if (isObjectNotNull(503, mSocialNetworkEngines,
                            triggerMethodName, "mSocialNetworkEngines")
                            && !mSocialNetworkEngines.isEmpty()) {
                        // Collects one result per handled source for the summary response sent
                        // after the loop.
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        // SOURCE_ARRAY is walked up to COUNT entries, so the mask can only select
                        // sources listed there. Bits outside those entries are ignored.
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            // The source is a bit mask, and an engine runs only when all bits of
                            // its SOURCE_ARRAY entry are set. For example, a mask of 5 selects
                            // entries 1 and 4 but not 2. Engines are looked up by the decimal text
                            // of that entry, so entry 4 uses the key "4".
                            if ((this.source.intValue() & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String
                                        .valueOf(currentSource));
                                if (isObjectNotNull(currentSource, operation, triggerMethodName,
                                        "operation")) {
                                            // Left unassigned on purpose: every branch below must
                                            // set it before it is reported, so a new branch that
                                            // forgets to set it will not compile.
                                            int stateCode;
                                            String accountName = (String) params[0];
                                            if (isEngineLogin(currentSource, accountName,
                                                    triggerMethodName)) {
                                                SNSUser user = null;
                                                // On SNSException the engine error is processed and
                                                // its converted code is dropped. The user stays
                                                // null, so this source is then reported as 60931.
                                                try {
                                                    user = operation.getMyProfile(accountName);
                                                } catch (SNSException e) {
                                                    SocialNetworkManagerService.this
                                                            .convertEngineErrorCodeAndProcess(
                                                                    currentSource, e.getCode(),
                                                                    accountName);
                                                    e.printStackTrace();
                                                }
                                                if (isObjectNotNull(currentSource, user,
                                                        triggerMethodName, "user")) {
                                                    // The steps run in order: convert, wrap, store,
                                                    // cache, then queue downloads. An exception at any
                                                    // step skips the later ones, so a
                                                    // TransitDataException leaves the profile out of the
                                                    // in-memory map and out of the downloader.
                                                    try {
                                                        /* convert engine user */
                                                        SocialNetworkUser snu = Converter
                                                                .convertUser(user);

                                                        /* wrap user */
                                                        AccountWrapper.wrapMyProfile(currentSource,
                                                                snu, accountName);

                                                        /* transit data into database */
                                                        TransitDataManager.transitUser(mContext,
                                                                snu);

                                                        // Keyed by the account name the converted user
                                                        // carries after wrapping, not by the accountName
                                                        // argument.
                                                        getSocialNetworkProfiles().put(
                                                                snu.getAccountName(), snu);

                                                        // The downloader field starts null and is only used
                                                        // after checkObjectDownloader() has run and the null
                                                        // test has passed.
                                                        checkObjectDownloader();
                                                        if (snu != null && sObjectDownloader != null) {
                                                                // Downloads for the profile are filed under
                                                                // convertIdtoAccountNameIfNeeded(), which may differ
                                                                // from the raw account name used above.
                                                                sObjectDownloader.add(
                                                                                snu,
                                                                                convertIdtoAccountNameIfNeeded(
                                                                                        currentSource,
                                                                                        accountName));
                                                        }
                                                        stateCode = 1;
                                                    } catch (ConvertDataException e) {
                                                        stateCode = 60929;
                                                        e.printStackTrace();
                                                    } catch (TransitDataException e) {
                                                        stateCode = 60930;
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    stateCode = 60931;
                                                }
                                            } else {
                                                stateCode = 57347;
                                            }
                                            responseBooleanList.add(new ResponseBoolean(
                                                    currentSource, stateCode));

                                            // A trigger of 1 sends the update callback, 2 sends
                                            // the login callback with the account name, and any
                                            // other value sends neither, though the result is
                                            // still collected.
                                            if (triggerFrom == 1) {
                                                broadcastUpdateCallback(
                                                        currentSource, 257,
                                                        stateCode, updateResponse);
                                            } else if (triggerFrom == 2) {
                                                broadcastLoginCallback(currentSource, accountName,
                                                        stateCode);
                                            }
                                        }
                            }
                        }
                        // The list is attached only after the loop, so the per-source callbacks
                        // above receive this same UpdateResponse before its list is set.
                        updateResponse.setAllToList(responseBooleanList);
                        // The summary callback for all sources, with state 2, goes out only for a
                        // manual update. A login trigger gets per-source login callbacks only.
                        if (triggerFrom == 1) {
                            broadcastUpdateCallback(503,
                                    257, 2, updateResponse);
                        }
                    }
                } else {
                    // With no network, a manual update is answered with error 57346 for the whole
                    // requested mask. A login trigger gets no callback at all.
                    if (triggerFrom == 1) {
                        broadcastUpdateCallbackWithError(this.source, 257,
                                57346);
                    }
                }
            }
        };
    }

    /**
     * Update myWall from social networks.
     *
     * @param source
     *            which social networks
     */
    private void updateMyWall(final int source, final StreamTimeLimitation limitation,
            final int triggerFrom) {
        executeRunnable(getUpdateMyWallRunnable(source, limitation, triggerFrom, "updateMyWall"));
        // The log line is written by the calling method after the task is handed to
        // executeRunnable(), not by the task itself.
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                "updateMyWall, triggerFrom = " + triggerFrom);
    }

    // params: [0] time limitation, [1] calling method name
    private MyRunnable<Integer, Object> getUpdateMyWallRunnable(final int source,
            final StreamTimeLimitation limitation, final int triggerFrom, final String methodName) {
        // Only the limitation and method name go into params, so params[0] is the limitation and
        // params[1] is the method name. triggerFrom is not stored.
        return new MyRunnable<Integer, Object>(source, limitation, methodName) {
            @Override
            public void run() {
                SNSTracker
                        .getInstance(mContext)
                        .sendEvent(
                                Binder.getCallingPid(),
                                this.source.intValue(),
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateMyWall(int source, StreamTimeLimitation limitation, int triggerFrom)");
                String inputAccountName = "ACCOUNT_SINGLE";
                String triggerMethodName = (String) params[1];
                if (checkNetworkState()) {
                    if (isObjectNotNull(503, mSocialNetworkEngines,
                            triggerMethodName, "mSocialNetworkEngines")) {
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            // Each selected source is handled on its own, so one failing engine
                            // does not stop the others. Every handled source adds one entry to the
                            // summary list.
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            if ((this.source.intValue() & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String
                                        .valueOf(currentSource));
                                // Starts at 0 so that a source with a null account name, user id
                                // or limitation is still reported, with state 0.
                                int stateCode = 0;
                                if (isObjectNotNull(currentSource, operation, triggerMethodName,
                                        "operation")) {
                                    // Login is checked against the fixed "ACCOUNT_SINGLE" name.
                                    // The real account name is resolved only afterwards and is
                                    // used for the user id, wrapping and error handling.
                                    if (isEngineLogin(currentSource, "ACCOUNT_SINGLE",
                                            triggerMethodName)) {

                                        /* resolve account name */
                                        String accountName = getAccountName(currentSource,
                                                inputAccountName);

                                        /* get my user id */
                                        String myUserId = getCurrentUserId(currentSource,
                                                accountName, operation);

                                        StreamTimeLimitation streamLimitation = (StreamTimeLimitation) params[0];

                                        if (isObjectNotNull(currentSource, accountName,
                                                triggerMethodName, "currentSource")
                                                && isObjectNotNull(currentSource, myUserId,
                                                        triggerMethodName, "myUserId")
                                                && isObjectNotNull(currentSource, streamLimitation,
                                                        triggerMethodName, "streamLimitation")) {
                                            // The wall request is tied to the signed-in user's id.
                                            // The numeric stream and id types are passed through
                                            // as they stand.
                                            StreamParameters sp = new StreamParameters();
                                            sp.setStreamType(34);
                                            sp.setIdType(8);
                                            sp.setId(myUserId);
                                            if (streamLimitation != null) {
                                                sp.setTimeParameters(
                                                        streamLimitation.getBegineTime(),
                                                        streamLimitation.getEndTime(),
                                                        streamLimitation.getOffset(),
                                                        streamLimitation.getQuantity());
                                            } else {
                                                sp.setTimeParameters(0L, 0L, 0, 20);
                                            }
                                            HashMap<String, Object> mapPost = null;

                                            try {
                                                mapPost = operation.getStream(sp);
                                            } catch (SNSException e) {
                                                // The converted error code is dropped here. A failed
                                                // fetch leaves mapPost null, and the source is
                                                // reported as 60931.
                                                SocialNetworkManagerService.this
                                                        .convertEngineErrorCodeAndProcess(
                                                                currentSource, e.getCode(),
                                                                accountName);
                                                e.printStackTrace();
                                            }
                                            if (isObjectNotNull(currentSource, mapPost,
                                                    triggerMethodName, "mapPost")) {
                                                try {
                                                    List<SocialNetworkStreamItem> snsiList = Converter
                                                            .convertStreamItems(currentSource,
                                                                    mapPost.get("post"),
                                                                    mapPost.get("user"),
                                                                    mapPost.get("place"),
                                                                    mapPost.get("album"),
                                                                    mapPost.get("media"));

                                                    AccountWrapper.wrapAll(mContext, currentSource,
                                                            snsiList, accountName);

                                                    TransitDataManager
                                                            .transitStreamItemsWithReferences(
                                                                    mContext, snsiList);

                                                    // Downloads are queued under "ACCOUNT_SINGLE", while
                                                    // wrapAll above uses the resolved account name.
                                                    checkObjectDownloader();
                                                    if (snsiList != null && !snsiList.isEmpty()) {
                                                        sObjectDownloader
                                                                .addAll(snsiList, "ACCOUNT_SINGLE");
                                                    }
                                                    stateCode = 1;
                                                } catch (ConvertDataException e) {
                                                    stateCode = 60929;
                                                    e.printStackTrace();
                                                } catch (TransitDataException e) {
                                                    stateCode = 60930;
                                                    e.printStackTrace();
                                                } catch (AccountWrapException e) {
                                                    stateCode = 60932;
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                stateCode = 60931;
                                            }
                                        }
                                    } else {
                                        stateCode = 57347;
                                    }
                                    // Unlike the profile update, wall results are reported per
                                    // source and in the summary for every trigger.
                                    responseBooleanList.add(new ResponseBoolean(currentSource,
                                            stateCode));
                                    broadcastUpdateCallback(currentSource, 258,
                                            stateCode, updateResponse);
                                }
                            }
                        }
                        updateResponse.setAllToList(responseBooleanList);
                        broadcastUpdateCallback(503,
                                258, 2, updateResponse);
                    }
                } else {
                    broadcastUpdateCallbackWithError(this.source, 258,
                            57346);
                }
            }
        };
    }

    /**
     * Update newsFeed from social networks.
     *
     * @param source
     *            which social networks
     */
    private void updateNewsFeed(final int source, final StreamTimeLimitation limitation,
            final int triggerFrom) {
        executeRunnable(getUpdateNewsFeedRunnable(source, limitation, triggerFrom, "updateNewsFeed"));
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                "updateNewsFeed, triggerFrom = " + triggerFrom);
    }

    // params: [0] time limitation, [1] calling method name
    private MyRunnable<Integer, Object> getUpdateNewsFeedRunnable(final int source,
            final StreamTimeLimitation limitation, final int triggerFrom, final String methodName) {
        return new MyRunnable<Integer, Object>(source, limitation, methodName) {
            @Override
            public void run() {
                SNSTracker
                        .getInstance(mContext)
                        .sendEvent(
                                Binder.getCallingPid(),
                                this.source.intValue(),
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateNewsFeed(int source, StreamTimeLimitation limitation, int triggerFrom)");
                String triggerMethodName = (String) params[1];
                if (checkNetworkState()) {
                    // A missing engine map is reported against the requested mask here, not
                    // against 503 as the other updates do.
                    if (isObjectNotNull(this.source, mSocialNetworkEngines,
                            triggerMethodName, "mSocialNetworkEngines")) {
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            if ((this.source.intValue() & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String
                                        .valueOf(currentSource));
                                // News feed always works on the single fixed account name, for the
                                // login check, error handling and wrapping alike.
                                String accountName = "ACCOUNT_SINGLE";
                                if (isObjectNotNull(currentSource, operation, triggerMethodName,
                                        "operation")) {
                                    int stateCode;
                                    if (isEngineLogin(currentSource, accountName, triggerMethodName)) {
                                        StreamTimeLimitation streamLimitation = (StreamTimeLimitation) params[0];
                                        StreamParameters sp = new StreamParameters();
                                        // The news feed request carries no user id, only the
                                        // stream type and time window.
                                        sp.setStreamType(33);
                                        if (streamLimitation != null) {
                                            sp.setTimeParameters(streamLimitation.getBegineTime(),
                                                    streamLimitation.getEndTime(),
                                                    streamLimitation.getOffset(),
                                                    streamLimitation.getQuantity());
                                        } else {
                                            // With no limitation, the window is begin 0, end 0,
                                            // offset 0 and quantity 20, in the setter's order of
                                            // begin, end, offset and quantity.
                                            sp.setTimeParameters(0L, 0L, 0, 20);
                                        }
                                        HashMap<String, Object> mapPost = null;
                                        try {
                                            mapPost = operation.getStream(sp);
                                        } catch (SNSException e) {
                                            SocialNetworkManagerService.this
                                                    .convertEngineErrorCodeAndProcess(currentSource,
                                                            e.getCode(), accountName);
                                            e.printStackTrace();
                                        }
                                        if (isObjectNotNull(currentSource, mapPost,
                                                triggerMethodName, "mapPost")) {
                                            try {
                                                List<SocialNetworkStreamItem> snsiList = Converter
                                                        .convertStreamItems(
                                                                currentSource,
                                                                mapPost.get("post"),
                                                                mapPost.get("user"),
                                                                mapPost.get("place"),
                                                                mapPost.get("album"),
                                                                mapPost.get("media"));

                                                AccountWrapper.wrapAll(mContext, currentSource,
                                                        snsiList, "ACCOUNT_SINGLE");

                                                TransitDataManager.transitStreamItemsWithReferences(
                                                        mContext, snsiList);

                                                checkObjectDownloader();
                                                if (snsiList != null && !snsiList.isEmpty()) {
                                                    sObjectDownloader.addAll(snsiList,
                                                            "ACCOUNT_SINGLE");
                                                }

                                                stateCode = 1;
                                            } catch (ConvertDataException e) {
                                                stateCode = 60929;
                                                e.printStackTrace();
                                            } catch (TransitDataException e) {
                                                stateCode = 60930;
                                                e.printStackTrace();
                                            } catch (AccountWrapException e) {
                                                stateCode = 60932;
                                                e.printStackTrace();
                                            }
                                        } else {
                                            stateCode = 60931;
                                        }
                                    } else {
                                        stateCode = 57347;
                                    }
                                    responseBooleanList.add(new ResponseBoolean(currentSource,
                                            stateCode));
                                    broadcastUpdateCallback(currentSource, 259,
                                            stateCode, updateResponse);
                                }
                            }
                        }
                        updateResponse.setAllToList(responseBooleanList);
                        broadcastUpdateCallback(503,
                                259, 2, updateResponse);
                    }
                } else {
                    broadcastUpdateCallbackWithError(this.source, 259,
                            57346);
                }
            }
        };
    }

    /**
     * Update like stream from social networks.
     *
     * @param source
     *            which social networks
     */
    private void updateMyLikeStream(final int source, final StreamTimeLimitation limitation,
            final int triggerFrom) {
        // This task carries no params. The limitation argument is not read, and the request below
        // sets no time parameters.
        executeRunnable(new MyRunnable<Integer, Void>(source, new Void[0]) {
            @Override
            public void run() {
                SNSTracker
                        .getInstance(mContext)
                        .sendEvent(
                                Binder.getCallingPid(),
                                this.source.intValue(),
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateMyLikeStream(int source, StreamTimeLimitation limitation, int triggerFrom)");
                if (checkNetworkState()) {
                    if (isObjectNotNull(this.source, mSocialNetworkEngines,
                            "updateMyLikeStream", "mSocialNetworkEngines")) {
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            if ((this.source.intValue() & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String
                                        .valueOf(currentSource));
                                String accountName = "ACCOUNT_SINGLE";
                                // The engine check and login check are combined here, so a source
                                // that is not signed in gets no ResponseBoolean and no per-source
                                // callback. The other updates report such a source as 57347.
                                if (isObjectNotNull(currentSource, operation, "updateMyLikeStream",
                                        "operation")
                                        && isEngineLogin(currentSource, accountName,
                                                "updateMyLikeStream")) {
                                    int stateCode = 0;
                                    StreamParameters sp = new StreamParameters();
                                    sp.setStreamType(39);
                                    HashMap<String, Object> mapPost = null;
                                    try {
                                        mapPost = operation.getStream(sp);
                                    } catch (SNSException e) {
                                        // Unlike the other updates, the converted engine error is
                                        // kept as the state. mapPost stays null and there is no
                                        // else branch below to overwrite it.
                                        stateCode = SocialNetworkManagerService.this
                                                .convertEngineErrorCodeAndProcess(currentSource,
                                                        e.getCode(), accountName);
                                        e.printStackTrace();
                                    }
                                    // If mapPost is null without an exception, the state stays 0
                                    // and is still reported.
                                    if (isObjectNotNull(currentSource, mapPost,
                                            "updateMyLikeStream", "mapPost")) {
                                        // An empty map counts as success and skips conversion,
                                        // storage and downloads.
                                        if (!mapPost.isEmpty()) {
                                            try {
                                                List<SocialNetworkStreamItem> snsiList = Converter
                                                        .convertStreamItems(
                                                                currentSource,
                                                                mapPost.get("post"),
                                                                mapPost.get("user"),
                                                                mapPost.get("place"),
                                                                mapPost.get("album"),
                                                                mapPost.get("media"));
                                                AccountWrapper.wrapAll(mContext, currentSource,
                                                        snsiList, accountName);
                                                TransitDataManager.transitStreamItemsWithReferences(
                                                        mContext, snsiList);
                                                checkObjectDownloader();
                                                if (snsiList != null && !snsiList.isEmpty()) {
                                                    sObjectDownloader.addAll(snsiList, accountName);
                                                }
                                                stateCode = 1;
                                            } catch (ConvertDataException e) {
                                                stateCode = 60929;
                                                e.printStackTrace();
                                            } catch (TransitDataException e) {
                                                stateCode = 60930;
                                                e.printStackTrace();
                                            } catch (AccountWrapException e) {
                                                stateCode = 60932;
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // empty result: nothing to update.
                                            stateCode = 1;
                                        }
                                    }
                                    responseBooleanList.add(new ResponseBoolean(currentSource,
                                            stateCode));
                                    broadcastUpdateCallback(currentSource,
                                            260, stateCode,
                                            updateResponse);
                                }
                            }
                        }
                        updateResponse.setAllToList(responseBooleanList);
                        broadcastUpdateCallback(503,
                                260, 2,
                                updateResponse);
                    }
                } else {
                    broadcastUpdateCallbackWithError(this.source,
                            260,
                            57346);
                }
            }
        });
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                "updateMyLikeStream, triggerFrom = " + triggerFrom);
    }
}
