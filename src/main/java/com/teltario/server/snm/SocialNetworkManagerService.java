package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloadHandler;
import com.teltario.server.snm.download.ObjectDownloadRequest;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginResult;
import com.teltario.socialnetwork.FacebookEngineInterface;
import com.teltario.socialnetwork.FlickrEngineInterface;
import com.teltario.socialnetwork.GooglePlusEngineInterface;
import com.teltario.socialnetwork.LinkedinEngineInterface;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.PlurkEngineInterface;
import com.teltario.socialnetwork.TencentWeiboEngineInterface;
import com.teltario.socialnetwork.TwitterEngineInterface;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.SinaWeiboEngineInterface;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.ParameterWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.SecurityCheckManager;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.VersionControlManager;
import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.ResponsePostId;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.UserListTimeLimitation;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.FlagParameters;
import com.teltario.socialnetwork.parameters.JobParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.ParameterConstants;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostCategoryFlag;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.parameters.VisibilityFlag;
import com.teltario.socialnetwork.tracker.SNSTracker;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailPlurkComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.DetailSinaComment;
import com.teltario.socialnetwork.model.comment.DetailTencentComment;
import com.teltario.socialnetwork.model.parcelable.ParcelableSocialNetworkMessage;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import java.util.concurrent.Executors;
import android.os.IBinder;
import com.teltario.socialnetwork.MultiAccountManager;
import com.teltario.socialnetwork.callback.ResponseLoginState;
import com.teltario.socialnetwork.common.ERROR_CODE;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.teltario.server.snm.receiver.AccountOperation;

/**
 * Android service that owns one dispatcher per social network, the current profiles and engines
 * keyed by string, and listeners that turn login and download results into broadcasts.
 */
public class SocialNetworkManagerService extends Service {

    /**
     * Holds the service itself. Context calls on it work only after the framework has attached the
     * base context, so use it no earlier than onCreate.
     */
    private Context mContext            = this;
    private SocialNetworkManagerService service = this;

    // ===============================================================================
    // Social network dispatchers
    // ===============================================================================
    private FacebookEngineInterface mFacebookDispatcher;
    private TwitterEngineInterface mTwitterDispatcher;
    private GooglePlusEngineInterface mGooglePlusDispatcher;
    private SinaWeiboEngineInterface mSinaWeiboDispatcher;
    private TencentWeiboEngineInterface mTencentWeiboDispatcher;
    private LinkedinEngineInterface mLinkedinDispatcher;
    private FlickrEngineInterface mFlickDispatcher;
    private PlurkEngineInterface mPlurkDispatcher;

    // ===============================================================================
    // Thread Pool
    // ===============================================================================
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // The factory is static, so one counter numbers threads across every instance of this
        // service. It starts at 1.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            // getAndIncrement is atomic, so threads built at the same time never share a number.
            // Names run "SocialNetworkManagerService #1", "#2", and so on.
            return new Thread(r, "SocialNetworkManagerService #" + mCount.getAndIncrement());
        }
    };

    private ExecutorService mThreadPoolExecutor ;

    // ===============================================================================
    // Current Profiles & Image Downloader
    // ===============================================================================
    private HashMap<String, SocialNetworkUser> mSocialNetworkCurrentProfiles;
    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;

    // ===============================================================================
    // Store current engine
    // ===============================================================================
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;

    // ===============================================================================
    // Manager Service LoginListener
    // ===============================================================================
    private LoginListener mLoginListener  = new MultiLoginResult() {
        @Override
        public void onLoginSuccess(int source, String acc) {
            // The account string appears only in debug logs. Otherwise only the source code is
            // logged.
            if (LogUtils.DEBUG) com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source+" | id:"+ acc);
            else com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source);

            // 0 from convertSource marks an unknown source. Profile checks and broadcasts are
            // skipped for it.
            int sourceId = Converter.convertSource(source);

            // 0 is the unknown source
            if (sourceId != 0) {
                // With no per-account id from this callback, "ACCOUNT_SINGLE" stands in as the
                // account name. A login always refreshes the profile, which sends the login
                // callback, even when a profile is cached.
                updateMyProfile(sourceId, "ACCOUNT_SINGLE", 2);
            }

            // Gallery sync runs even when the source converts to 0, so unknown sources still reach
            // syncGalleryDB with a source of 0.
            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginSuccess");
        }

        @Override
        public void onLoginFail(int source, int errId, String msg) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail code:"+ errId +" | msg:"+ msg);
            int sourceId = Converter.convertSource(source);

            if (sourceId != 0) {
                // A failure from an unknown source (0) is never broadcast, but the gallery sync
                // below still runs for it.
                broadcastLoginCallback(sourceId, "ACCOUNT_SINGLE", errId);
            }

            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginFail");
        }

        @Override
        public void onLoginSuccess(int source, String id, String userId) {
            if (LogUtils.DEBUG) com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess id:"+ id +"  | user id:"+ userId);
            else com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess");

            int sourceId = Converter.convertSource(source);

            if (sourceId != 0) {
                // In the multi-account variant, the id from the callback is the account name
                // instead of "ACCOUNT_SINGLE".
                updateMyProfile(sourceId, id, 2);
            }

            syncGalleryDB(Converter.convertSource(source), id, "onLoginSuccess acc");
        }

        @Override
        public void onLoginFail(int source, String id, int errId) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail id:"+ id +" | code:"+ errId);
            int sourceId = Converter.convertSource(source);

            if (sourceId != 0) {
                broadcastLoginCallback(sourceId, id, errId);
            }

            syncGalleryDB(Converter.convertSource(source), id, "onLoginFail acc");
        }
    };

    // ===============================================================================
    // Manager Service ObjectDownloadHandler
    // ===============================================================================
    private ObjectDownloadHandler mObjectDownloadHandler = new ObjectDownloadHandler() {

        @Override
        public void msgUserCover(ObjectDownloadRequest odr) {
            // A null request is dropped without any broadcast.
            if (odr == null) return;
            // Every handler forwards the same three fields. Receivers tell the kinds apart by the
            // request's image type, not by which method ran.
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgUserAvator(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgStreamUserCover(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgStreamUserAvator(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgStreamPhotoThumbnail(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgStreamContent(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgMediaThumbnail(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
        }

        @Override
        public void msgMediaTinyThumbnail(ObjectDownloadRequest odr) {
            if (odr == null) return;
            broadcastImageDownloadedCallback(odr.getIsSuccess(), odr.getGetImageType(), odr.getUrl());
            // The tiny-thumbnail handler is the only one that also logs the URL, and it logs after
            // the broadcast.
            com.teltario.server.snm.utils.LogUtils.d("DownloadHandler", "(media tiny thumbnail) Image downloaded = "+ odr.getUrl());
        }
    };
    /**
     * RemoteCallbackList keys entries by the callback's binder, so registering the same callback
     * twice keeps a single entry. It also drops an entry once the client's process dies.
     */
    private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback = new RemoteCallbackList<>();

    // Background task that carries the requested source mask and the call's arguments.
    public abstract class MyRunnable<K, Params> implements Runnable {
        /**
         * Inside each run() below, the simple name source means this inherited field, not the
         * enclosing binder method's argument. A member of the anonymous subclass takes precedence
         * over an outer local of the same name. Both hold the same value. Here it is boxed, and it
         * unboxes wherever it meets & or a switch.
         */
        protected Integer source;
        /**
         * Each run() reads its arguments from this array by position, in the order they were
         * handed to the MyRunnable constructor. That order is not always the order of the binder
         * method's parameters, so the constructor call and the reads in run() must change
         * together.
         */
        protected Params[] params;

        /**
         * The varargs array is created at the call site with Params as its element type. A
         * MyRunnable<Integer, String> therefore stores a real String[], and the casts back to
         * String[] in run() succeed. A Void instance with no extra arguments stores an empty
         * array. Object-typed instances box primitives such as boolean, int and double.
         */
        public MyRunnable(Integer source, Params... params) {
            this.source = source;
            this.params = params;
        }
    }

    private ISocialNetworkManager.Stub iBinder = new ISocialNetworkManager.Stub() {
        // Most entry points check this gate first. A denied call is logged here and then returns
        // quietly with no callback, or with a default value. Clients see silence rather than an
        // error.
        private boolean isAccessPermissionAllow() {
            boolean result = false;
            if (SecurityCheckManager.checkPermission(mContext, SecurityCheckManager.PermissionType.ACCESS_SERVICE)) {
                result = true;
            } else {
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "Access permission deny");
            }
            return result;
        }
        // Calls straight into the outer service on the binder thread instead of going through
        // executeRunnable. A denied call does nothing.
        @Override
        public void social00000001(int source, String accountName) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.login(source, accountName);
            }
        }

        // Same shape as login. A denied logout is silently ignored.
        @Override
        public void social00000002(int source, String accountName) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.logout(source, accountName);
            }
        }

        @Override
        public boolean social00000003(int source, String accountName) throws RemoteException {
            boolean isLogin = false;
            if (isAccessPermissionAllow()) {
                isLogin = service.isLogin(source, accountName);
            }
            return isLogin;
        }

        // A denied caller gets an empty CurrentLoginResponse instead of null, so the result can be
        // used without a null check.
        @Override
        public CurrentLoginResponse social00000004() throws RemoteException {
            if (isAccessPermissionAllow()) {
                return service.currentLogin();
            } else {
                return new CurrentLoginResponse();
            }
        }

        // The profile, wall, news feed, like stream and friend wall updates all delegate to the
        // outer service with 1 as their last argument.
        @Override
        public void social00000011(final int source, final String accountName) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.updateMyProfile(source, accountName, 1);
            }
        }

        // The post, like, reply and video runnables below also call this to refresh the wall with
        // StreamTimeLimitation(-1L, -1L, -1). Those calls run through the permission check again.
        @Override
        public void social00000012(int source, StreamTimeLimitation limitation)
                throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.updateMyWall(source, limitation, 1);
            }
        }

        @Override
        public void social00000013(int source, StreamTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.updateNewsFeed(source, limitation, 1);
            }
        }

        @Override
        public void social00000010(int source, StreamTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.updateMyLikeStream(source, limitation, 1);
            }
        }

        @Override
        public void social00000008(int source, String userId,
                StreamTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                service.updateFriendWall(source, userId, limitation, 1);
            }
        }

        // Posts a picture to every logged-in source whose bits are set in source. A result is
        // broadcast for each source as it finishes, then one summary with all of them. An offline
        // device instead gets a single error broadcast for the whole mask.
        @Override
        public void social00000016(final int source, final String localURI,
                                  final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, localURI, message) {
                    @Override
                    public void run() {
                        // Sent before any check, so a request that later fails offline or without
                        // login is still counted.
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "postPicture(int source, String localURI, String message)");

                        // Offline returns before any engine is touched. The error callback carries
                        // the full source mask and 57346, the code every method here uses for a
                        // failed network check.
                        if (checkNetworkState()) {
                            // With a null engine map nothing is broadcast, not even the summary.
                            // Only a log line is written.
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                PostResponse postResponse = new PostResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    // A source is picked when all of its bits are set in the
                                    // request. For example, if SOURCE_ARRAY holds 1 and 32, a
                                    // request of 33 visits both engines, keyed "1" and "32", in
                                    // array order. Any bit with no matching entry is ignored.
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            // A source that is not logged in is skipped with a log
                                            // line. It gets no entry in the summary's response
                                            // list.
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                // params holds localURI then message, matching the
                                                // constructor call.
                                                String mLocalURI = ((String[]) params)[0];
                                                String mMessage = ((String[]) params)[1];

                                                String accountName = "ACCOUNT_SINGLE";
                                                checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

                                                // Source 128 looks up its profile under the plain
                                                // account name. Every other source uses the name
                                                // wrapAccountName returns, because that is the key
                                                // of the profile map.
                                                if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
                                                    accountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i],
                                                            accountName);
                                                }

                                                String userId = null;
                                                // A cached profile gives the user id. On a miss,
                                                // getMyProfile is asked live. If that also fails,
                                                // userId stays null and is still passed into the
                                                // post parameters.
                                                if (getSocialNetworkProfiles().get(accountName) != null) {
                                                    userId = ((SocialNetworkUser) getSocialNetworkProfiles().get(accountName)).getId();
                                                } else {
                                                    SNSUser snsUser = null;
                                                    try {
                                                        snsUser = mSocialNetworkEngine.getMyProfile("ACCOUNT_SINGLE");
                                                    } catch (SNSException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if (snsUser != null) {
                                                        userId = snsUser.getUserId();
                                                    }

                                                    checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
                                                }

                                                PostParameters postParameters = new PostParameters();
                                                // Picture posts use type 18. postLink and
                                                // postMessage use 17.
                                                postParameters.setPostType(18);
                                                postParameters.setUserId(userId);
                                                postParameters.setMessage(mMessage);
                                                postParameters.setLocalPictureUrl(mLocalURI);

                                                String postId = null;
                                                try {
                                                    postId = mSocialNetworkEngine
                                                            .postPicture(postParameters);
                                                } catch (SNSException e) {
                                                    getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                // Only a null postId counts as failure, whether the
                                                // engine threw or returned null. Failure is reported
                                                // as "NONE" with 60931, so the engine's own error
                                                // code never reaches the client.
                                                int stateCode = 1;
                                                if (postId == null) {
                                                    postId = "NONE";
                                                    stateCode = 60931;
                                                }

                                                // One entry per attempted source, in SOURCE_ARRAY
                                                // order. This list becomes the summary's payload.
                                                responses.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], postId,
                                                        stateCode));

                                                // The per-source result goes out immediately. The
                                                // same operation code, 513, is reused for the
                                                // summary so clients can match the two.
                                                broadcastPostCallback(
                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                        513,
                                                        postId, stateCode, postResponse);

                                                // The wall refresh runs after every attempted post,
                                                // whether it succeeded or not. The catch exists only
                                                // because the stub method declares RemoteException.
                                                try {
                                                    social00000012(
                                                            SocialNetworkSource.SOURCE_ARRAY[i],
                                                            new StreamTimeLimitation(-1L, -1L, -1));
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                printSourceNotLoginMsg("postPicture",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "postPicture",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                // The summary is sent with source 503, postId "NONE" and state 2
                                // once every selected source has been tried. It goes out even when
                                // no source was logged in; the list is then empty.
                                postResponse.setAllToList(responses);
                                broadcastPostCallback(
                                        503,
                                        513,
                                        "NONE", 2,
                                        postResponse);
                            } else {
                                printNullPointerMsg("postPicture", "mSocialNetworkEngines");
                            }
                        } else {
                            // Offline, the whole mask gets one error callback for operation 513.
                            // No per-source results are sent.
                            broadcastPostCallbackWithError(
                                    source,
                                    513,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "postPicture");
        }

        // Posts a text link to every selected, logged-in source. It follows the postPicture flow
        // but calls post with type 17 and uses operation code 514 for both the per-source and the
        // summary broadcasts.
        @Override
        public void social00000015(final int source, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "postLink(int source, String message)");

                        // Offline ends in a single error broadcast for operation 514 covering the
                        // full mask.
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                PostResponse postResponse = new PostResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                // params holds only the message here.
                                                String mMessage = ((String[]) params)[0];

                                                String accountName = "ACCOUNT_SINGLE";
                                                checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

                                                if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
                                                    accountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i],
                                                            accountName);
                                                }

                                                String userId = null;
                                                if (getSocialNetworkProfiles().get(accountName) != null) {
                                                    userId = ((SocialNetworkUser) getSocialNetworkProfiles().get(accountName)).getId();
                                                } else {
                                                    SNSUser snsUser = null;
                                                    try {
                                                        snsUser = mSocialNetworkEngine.getMyProfile("ACCOUNT_SINGLE");
                                                    } catch (SNSException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if (snsUser != null) {
                                                        userId = snsUser.getUserId();
                                                    }

                                                    checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
                                                }

                                                PostParameters postParameters = new PostParameters();
                                                // Same post type as postMessage. Only the operation
                                                // code in the callbacks tells the two requests
                                                // apart.
                                                postParameters.setPostType(17);
                                                postParameters.setUserId(userId);
                                                postParameters.setMessage(mMessage);

                                                String postId = null;
                                                try {
                                                    // A thrown SNSException leaves postId null. That
                                                    // becomes "NONE" with 60931 below, whatever code the
                                                    // engine reported.
                                                    postId = mSocialNetworkEngine
                                                            .post(postParameters);
                                                } catch (SNSException e) {
                                                    getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                int stateCode = 1;
                                                if (postId == null) {
                                                    postId = "NONE";
                                                    stateCode = 60931;
                                                }

                                                responses.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], postId,
                                                        stateCode));

                                                broadcastPostCallback(
                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                        514,
                                                        postId, stateCode, postResponse);

                                                // The wall is refreshed for this source after each
                                                // attempt, successful or not.
                                                try {
                                                    social00000012(
                                                            SocialNetworkSource.SOURCE_ARRAY[i],
                                                            new StreamTimeLimitation(-1L, -1L, -1));
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                printSourceNotLoginMsg("postLink",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "postLink",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                postResponse.setAllToList(responses);
                                broadcastPostCallback(503,
                                        514,
                                        "NONE", 2,
                                        postResponse);
                            } else {
                                printNullPointerMsg("postLink", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    514,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "postLink");
        }

        // Text post to every selected, logged-in source. Same steps as postLink, with operation
        // code 515.
        @Override
        public void social00000017(final int source, final String message)
                throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "postMessage(int source, String message)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                PostResponse postResponse = new PostResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                // params holds only the message.
                                                String mMessage = ((String[]) params)[0];

                                                String accountName = "ACCOUNT_SINGLE";
                                                checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

                                                if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
                                                    accountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i],
                                                            accountName);
                                                }

                                                String userId = null;
                                                if (getSocialNetworkProfiles().get(accountName) != null) {
                                                    userId = ((SocialNetworkUser) getSocialNetworkProfiles().get(accountName)).getId();
                                                } else {
                                                    SNSUser snsUser = null;
                                                    try {
                                                        snsUser = mSocialNetworkEngine.getMyProfile("ACCOUNT_SINGLE");
                                                    } catch (SNSException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if (snsUser != null) {
                                                        userId = snsUser.getUserId();
                                                    }

                                                    checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
                                                }

                                                PostParameters postParameters = new PostParameters();
                                                // The message-only post shares type 17 with
                                                // postLink.
                                                postParameters.setPostType(17);
                                                postParameters.setUserId(userId);
                                                postParameters.setMessage(mMessage);

                                                String postId = null;
                                                try {
                                                    postId = mSocialNetworkEngine
                                                            .post(postParameters);
                                                } catch (SNSException e) {
                                                    getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                int stateCode = 1;
                                                if (postId == null) {
                                                    postId = "NONE";
                                                    stateCode = 60931;
                                                }

                                                responses.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], postId,
                                                        stateCode));

                                                broadcastPostCallback(
                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                        515,
                                                        postId, stateCode, postResponse);

                                                try {
                                                    social00000012(
                                                            SocialNetworkSource.SOURCE_ARRAY[i],
                                                            new StreamTimeLimitation(-1L, -1L, -1));
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                printSourceNotLoginMsg("postMessage",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "postMessage",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                postResponse.setAllToList(responses);
                                broadcastPostCallback(
                                        503,
                                        515,
                                        "NONE", 2,
                                        postResponse);
                            } else {
                                printNullPointerMsg("postMessage", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    515,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "postMessage");
        }

        // Fetches notifications for each selected, logged-in source. No branch broadcasts a
        // callback, and an offline request is dropped without any reply.
        @Override
        public void social00000014(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateNotifications(int source)");

                        // Offline does nothing here, unlike the update methods that report 57346.
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                HashMap<String, Object> notifications = null;
                                                try {
                                                    notifications = mSocialNetworkEngine.getNotifications();
                                                } catch (SNSException e) {
                                                    e.printStackTrace();
                                                }

                                                // Only the "notification" entry of the returned map
                                                // is used. A map without that key hands null to the
                                                // converter.
                                                if (notifications != null) {
                                                    try {
                                                        Converter.convertNotifications((List) notifications
                                                                .get("notification"));
                                                    } catch (ConvertDataException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            } else {
                                                printSourceNotLoginMsg("updateNotifications",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "updateNotifications",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }

                            } else {
                                printNullPointerMsg("updateNotifications",
                                        "mSocialNetworkEngines");
                            }
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateNotifications");
        }

        // Refreshes the friend list of every selected, logged-in source. Each result is converted,
        // wrapped with the account, stored, then queued for download. Per-source and summary
        // callbacks use operation code 262.
        @Override
        public void social00000006(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateFriendList(int source)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> response = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                List<SNSUser> friendList = null;
                                                // Stays 0 when the engine returns null without
                                                // throwing. A thrown error instead takes the state
                                                // code getErrorStateCode derives from the engine's
                                                // error code.
                                                int stateCode = 0;
                                                try {
                                                    friendList = mSocialNetworkEngine.getFriendList();
                                                } catch (SNSException e) {
                                                    stateCode = getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                // The steps run in a fixed order: convert, wrap with
                                                // the account, store, queue downloads. State 1 is
                                                // set only after all of them succeed. A conversion
                                                // failure gives 60929, a storage failure 60930, an
                                                // account-wrap failure 60932, and later steps are
                                                // skipped.
                                                if (friendList != null) {
                                                    try {
                                                        final List<SocialNetworkUser> users = Converter
                                                                .convertUsers(friendList);
                                                        AccountWrapper.wrapAll(mContext,
                                                                SocialNetworkSource.SOURCE_ARRAY[i],
                                                                users,
                                                                "ACCOUNT_SINGLE");
                                                        TransitDataManager.transitUsers(
                                                                mContext, users);
                                                        checkObjectDownloader();
                                                        // The downloader is queued only after the users were
                                                        // stored. It is skipped if it still could not be
                                                        // created.
                                                        if (users != null && sObjectDownloader != null) {
                                                            sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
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
                                                    printNullPointerMsg(
                                                            "updateFriendList",
                                                        SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " friendList");
                                                }
                                                // Every logged-in source gets an entry, even a
                                                // failed one, carrying that source's own state code.
                                                response.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
                                                broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], 262, stateCode, updateResponse);
                                            } else {
                                                printSourceNotLoginMsg("updateFriendList",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "updateFriendList",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                // The summary lists all per-source results and always carries
                                // state 2. The per-source entries hold the real outcome.
                                updateResponse.setAllToList(response);
                                broadcastUpdateCallback(503, 262, 2, updateResponse);
                            } else {
                                printNullPointerMsg("updateFriendList", "mSocialNetworkEngines");
                            }
                        } else {
                            // Offline, the whole mask gets one error callback for operation 262.
                            broadcastUpdateCallbackWithError(source, 262, 57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendList");
        }

        // Fetches the friend stream for each selected, logged-in source. The posts, users, places,
        // albums and media are stored, and the items are queued for download. Callbacks use
        // operation code 275.
        @Override
        public void social00000007(final int source,
                final StreamTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, StreamTimeLimitation>(source, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateFriendStream(int source, StreamTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> response = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                // The limitation is whatever the client sent and may
                                                // be null.
                                                StreamTimeLimitation streamLimitation = ((StreamTimeLimitation[]) params)[0];

                                                int stateCode = 0;
                                                StreamParameters sp = new StreamParameters();
                                                sp.setStreamType(42);
                                                // A null limitation falls back to fixed defaults. A
                                                // given one is passed through field by field.
                                                if (streamLimitation != null) {
                                                    sp.setTimeParameters(
                                                            streamLimitation.getBegineTime(),
                                                            streamLimitation.getEndTime(),
                                                            streamLimitation.getOffset(),
                                                            streamLimitation.getQuantity());
                                                } else {
                                                    // Defaults are begin 0, end 0, offset 0 and quantity
                                                    // 5.
                                                    sp.setTimeParameters(0L, 0L, 0, 5);
                                                }

                                                HashMap<String, Object> stream = null;

                                                try {
                                                    stream = mSocialNetworkEngine
                                                            .getStream(sp);
                                                } catch (SNSException e) {
                                                    stateCode = getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                if (stream != null) {
                                                    try {
                                                        // Each category comes from its own key of the
                                                        // engine's map. A key the engine left out is passed
                                                        // to the converter as null.
                                                        final List<SocialNetworkStreamItem> streams = Converter
                                                                .convertStreamItems(
                                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                                        stream.get("post"),
                                                                        stream.get("user"),
                                                                        stream.get("place"),
                                                                        stream.get("album"),
                                                                        stream.get("media"));

                                                        AccountWrapper.wrapAll(mContext,
                                                                SocialNetworkSource.SOURCE_ARRAY[i],
                                                                streams,
                                                                "ACCOUNT_SINGLE");
                                                        TransitDataManager
                                                                .transitStreamItemsWithReferences(
                                                                        mContext,
                                                                        streams);
                                                        // Queuing is skipped for an empty result, so nothing
                                                        // is downloaded when the stream had no items.
                                                        checkObjectDownloader();
                                                        if (streams != null && !streams.isEmpty()) {
                                                            sObjectDownloader.addAll(streams, "ACCOUNT_SINGLE");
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
                                                    printNullPointerMsg(
                                                            "updateFriendStream",
                                                            SocialNetworkSource
                                                                    .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                                    + " operation");
                                                }
                                                // As in the other list updates, every logged-in
                                                // source is recorded with its own state before the
                                                // summary.
                                                response.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
                                                broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], 275, stateCode, updateResponse);
                                            } else {
                                                printSourceNotLoginMsg("updateFriendStream",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "updateFriendStream",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                updateResponse.setAllToList(response);
                                broadcastUpdateCallback(503, 275, 2, updateResponse);
                            } else {
                                printNullPointerMsg("updateFriendStream", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source, 275, 57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendStream");
        }

        // Likes or unlikes one post on exactly one source. The boolean callback reports the like
        // state the client should display.
        @Override
        public void social00000025(final int source, final String postId,
                final boolean isLike) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, isLike) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "postLikeStream(int source, String postId, boolean isLike)");

                        // Read before the network check because the offline callback also needs
                        // the id and the requested state.
                        String mStreamId = (String) params[0];
                        boolean mLike = (Boolean) params[1];
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                // The engine is looked up by the whole source value, so this call
                                // serves exactly one source. A combined mask such as 33 forms the
                                // key "33", finds no engine, and only logs. No callback is sent in
                                // that case.
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        LikeParameters likeParams = new LikeParameters(
                                                mStreamId,
                                                7,
                                                mLike);
                                        boolean isSuccess = false;
                                        try {
                                            isSuccess = mSocialNetworkEngine.likeStream(likeParams);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }
                                        // The callback's last argument is the resulting like
                                        // state. It is the requested one on success and its
                                        // inverse otherwise, so a client can roll back its
                                        // optimistic toggle.
                                        if (isSuccess) {
                                            broadcastBooleanCallback(source, 7, mStreamId,
                                                    769,
                                                    1, mLike);

                                            // Only a successful toggle refreshes the wall.
                                            try {
                                                social00000012(
                                                        source,
                                                        new StreamTimeLimitation(-1L, -1L, -1));
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Failure still carries state 1. Only the inverted
                                            // flag tells the client that nothing changed.
                                            broadcastBooleanCallback(source, 7, mStreamId,
                                                    769,
                                                    1, !mLike);
                                        }

                                    } else {
                                        printSourceNotLoginMsg("postLikeStream",
                                                source);
                                    }
                                } else {
                                    printNullPointerMsg("postLikeStream",
                                            SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("postLikeStream", "mSocialNetworkEngines");
                            }
                        } else {
                            // Offline reports 57346 together with the inverse of the requested
                            // state.
                            broadcastBooleanCallback(source, 7, mStreamId,
                                    769,
                                    57346, !mLike);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "postLikeStream");
        }

        // Fetches the users who liked one post on a single source. The returned list decides only
        // the state code: 1 for any non-null list, including an empty one, and 60931 for null or a
        // thrown error.
        @Override
        public void social00000028(final int source, final String postId,
                final UserListTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateLikePostUserList(int source, String postId, UserListTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                UpdateResponse updateResponse = new UpdateResponse();
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        // The params array is Object[] here because it mixes a
                                        // String and a limitation.
                                        String string = (String) ((Object[]) params)[0];
                                        UserListTimeLimitation pstLimitation = (UserListTimeLimitation) ((Object[]) params)[1];
                                        UserParameters userParams;

                                        // A given limitation supplies limit and offset. Without
                                        // one, the constructor gets 100 and 7 in those positions.
                                        if (pstLimitation != null) {
                                            userParams = new UserParameters(
                                                    49,
                                                    string,
                                                    7,
                                                    pstLimitation.getLimit(),
                                                    pstLimitation.getOffset());
                                        } else {
                                            userParams = new UserParameters(
                                                    49,
                                                    string,
                                                    7,
                                                    100,
                                                    7);
                                        }

                                        List<SNSUser> snsMedias = null;
                                        try {
                                            snsMedias = mSocialNetworkEngine
                                                    .getUserList(userParams);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        // The engine's error code from a throw is not used. A
                                        // thrown error and a null return both end as 60931.
                                        int stateCode;
                                        if (snsMedias != null) {
                                            stateCode = 1;
                                        } else {
                                            stateCode = 60931;
                                        }

                                        broadcastUpdateCallback(source,
                                                270,
                                                stateCode, updateResponse);

                                        updateResponse.setAllToList(responses);
                                        broadcastUpdateCallback(503,
                                                270,
                                                2, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updateLikePostUserList", source);
                                    }
                                } else {
                                    printNullPointerMsg("updateLikePostUserList", SocialNetworkSource.getSourceString(source)
                                            + " operation");
                                }
                            } else {
                                printNullPointerMsg("updateLikePostUserList", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    270,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateLikePostUserList");
        }

        // Same as the post variant but for a photo id, with list type 51 and operation code 271.
        @Override
        public void social00000029(final int source, final String photoId,
                final UserListTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, photoId, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateLikePhotoUserList(int source, String photoId, UserListTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                UpdateResponse updateResponse = new UpdateResponse();
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null && mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        String string = (String) ((Object[]) params)[0];
                                        UserListTimeLimitation pstLimitation = (UserListTimeLimitation) ((Object[]) params)[1];
                                        UserParameters userParams;

                                        // Defaults match the post variant: 100 and 7 in the limit
                                        // and offset positions.
                                        if (pstLimitation != null) {
                                            userParams = new UserParameters(
                                                    51,
                                                    string,
                                                    7,
                                                    pstLimitation.getLimit(),
                                                    pstLimitation.getOffset());
                                        } else {
                                            userParams = new UserParameters(
                                                    51,
                                                    string,
                                                    7,
                                                    100,
                                                    7);
                                        }

                                        List<SNSUser> snsMedias = null;
                                        try {
                                            snsMedias = mSocialNetworkEngine
                                                    .getUserList(userParams);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        int stateCode;
                                        if (snsMedias != null) {
                                            stateCode = 1;
                                        } else {
                                            stateCode = 60931;
                                        }

                                        broadcastUpdateCallback(source,
                                                271,
                                                stateCode, updateResponse);

                                        updateResponse.setAllToList(responses);
                                        broadcastUpdateCallback(503,
                                                271,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updateLikePhotoList", source);
                                    }
                                }
                            } else {
                                printNullPointerMsg("updateLikePhotoList", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    271,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateLikePhotoList");
        }

        // Fetches the group and page list of every selected, logged-in source. It stores and
        // downloads the result like updateFriendList, with operation code 263.
        @Override
        public void social00000009(final int source, final UserListTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, UserListTimeLimitation>(source, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateGroupAndPageUserList(int source, UserListTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                UserListTimeLimitation pstLimitation = ((UserListTimeLimitation[]) params)[0];
                                                UserParameters userParams = null;
                                                int stateCode = 0;
                                                // The list needs no target id, so
                                                // ParameterConstants.PARAMETER_WITH_NO_USE_STRING
                                                // and -1 fill the id and id-type slots. A null
                                                // limitation falls back to 100 and 7.
                                                if (pstLimitation != null) {
                                                    userParams = new UserParameters(
                                                            52,
                                                            ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
                                                            -1,
                                                            pstLimitation.getLimit(),
                                                            pstLimitation.getOffset());
                                                } else {
                                                    userParams = new UserParameters(
                                                            52,
                                                            ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
                                                            -1,
                                                            100,
                                                            7);
                                                }

                                                List<SNSUser> snsGrp = null;

                                                try {
                                                    snsGrp = mSocialNetworkEngine
                                                            .getUserList(userParams);
                                                } catch (SNSException e) {
                                                    stateCode = getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                if (snsGrp != null) {
                                                    try {
                                                        final List<SocialNetworkUser> users = Converter
                                                                .convertUsers(snsGrp);

                                                        AccountWrapper.wrapAll(mContext,
                                                                SocialNetworkSource.SOURCE_ARRAY[i],
                                                                users,
                                                                "ACCOUNT_SINGLE");
                                                        TransitDataManager.transitUsers(
                                                                mContext, users);
                                                        checkObjectDownloader();
                                                        if (users != null && sObjectDownloader != null) {
                                                            sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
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
                                                    printNullPointerMsg("updateGroupAndPageList",
                                                            SocialNetworkSource
                                                                    .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                                    + " userList");
                                                }

                                                responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
                                                broadcastUpdateCallback(
                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                        263,
                                                        stateCode, updateResponse);

                                            } else {
                                                printSourceNotLoginMsg("updateGroupAndPageList",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg("updateGroupAndPageList",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        263,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updateGroupAndPageList",
                                        "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    263,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateGroupAndPageList");
        }

        // Same flow as the group and page update, for list type 53, with operation code 272.
        @Override
        public void social00000005(final int source, final UserListTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, UserListTimeLimitation>(source, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateFollowingAndFollowerList(int source, UserListTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                                    if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                                        SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                                .get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                                        if (mSocialNetworkEngine != null) {
                                            if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                                UserListTimeLimitation pstLimitation = ((UserListTimeLimitation[]) params)[0];

                                                UserParameters userParams = null;
                                                int stateCode = 0;
                                                // Same placeholder id, id type and defaults as the
                                                // group and page list.
                                                if (pstLimitation != null) {
                                                    userParams = new UserParameters(53, ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
                                                            -1,
                                                            pstLimitation.getLimit(),
                                                            pstLimitation.getOffset());
                                                } else {
                                                    userParams = new UserParameters(53, ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
                                                            -1, 100,
                                                            7);
                                                }

                                                List<SNSUser> snsFans = null;

                                                try {
                                                    snsFans = mSocialNetworkEngine
                                                            .getUserList(userParams);
                                                } catch (SNSException e) {
                                                    stateCode = getErrorStateCode(e.getCode());
                                                    e.printStackTrace();
                                                }

                                                if (snsFans != null) {
                                                    try {
                                                        final List<SocialNetworkUser> users = Converter
                                                                .convertUsers(snsFans);

                                                        AccountWrapper.wrapAll(mContext,
                                                                SocialNetworkSource.SOURCE_ARRAY[i], users,
                                                                "ACCOUNT_SINGLE");
                                                        TransitDataManager.transitUsers(
                                                                mContext, users);
                                                        checkObjectDownloader();
                                                        if (users != null && sObjectDownloader != null) {
                                                            sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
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
                                                    printNullPointerMsg(
                                                            "updateFollowingAndFollowerList",
                                                            SocialNetworkSource
                                                                    .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                                    + " userList");
                                                }

                                                responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
                                                broadcastUpdateCallback(
                                                        SocialNetworkSource.SOURCE_ARRAY[i],
                                                        272,
                                                        stateCode, updateResponse);
                                            } else {
                                                printSourceNotLoginMsg(
                                                        "updateFollowingAndFollowerList",
                                                        SocialNetworkSource.SOURCE_ARRAY[i]);
                                            }
                                        } else {
                                            printNullPointerMsg(
                                                    "updateFollowingAndFollowerList",
                                                    SocialNetworkSource
                                                            .getSourceString(SocialNetworkSource.SOURCE_ARRAY[i])
                                                            + " operation");
                                        }
                                    }
                                }
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        272,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updateFollowingAndFollowerList",
                                        "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    272,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFollowingAndFollowerList");
        }

        // Fetches the albums of one user on exactly one source, for the account the caller names.
        // Callbacks use operation code 264.
        @Override
        public void social00000033(final int source, final String accountName, final String userId) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, accountName, userId) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateUserAlbums(int source, String accountName, String userId)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    // Login is checked for the caller's account, not for
                                    // "ACCOUNT_SINGLE". The same name is used to wrap and queue
                                    // the results.
                                    String accountName = ((String[]) params)[0];
                                    if (mSocialNetworkEngine.isLogin(accountName)) {
                                        String userId = ((String[]) params)[1];

                                        int stateCode = 0;
                                        // The user id is passed with id type 8. The two -1 values
                                        // are passed as they stand.
                                        PhotoParameters param = new PhotoParameters(accountName, userId,
                                                8, -1,
                                                -1);
                                        List<? extends SNSAlbum> albums = null;
                                        try {
                                            albums = mSocialNetworkEngine.getAlbums(param);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        if (albums != null) {
                                            try {
                                                final List<SocialNetworkAlbum> socialNetworkAlbums = Converter.convertAlbums(albums);
                                                AccountWrapper.wrapAll(mContext, source, socialNetworkAlbums, accountName);
                                                TransitDataManager.transitAlbums(mContext, socialNetworkAlbums);
                                                checkObjectDownloader();
                                                if (socialNetworkAlbums != null && !socialNetworkAlbums.isEmpty()) {
                                                    // Downloads are queued under the name
                                                    // convertIdtoAccountNameIfNeeded gives for this
                                                    // source and account, not under the raw account
                                                    // name.
                                                    sObjectDownloader.addAll(socialNetworkAlbums, convertIdtoAccountNameIfNeeded(source, accountName));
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
                                            printNullPointerMsg("updateUserAlbums", SocialNetworkSource.getSourceString(source) + " albumMap");
                                        }

                                        // The single source's result is recorded and broadcast
                                        // before the summary.
                                        responses.add(new ResponseBoolean(source, stateCode));
                                        broadcastUpdateCallback(source,
                                                264,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updateUserAlbums", source);
                                    }
                                } else {
                                    printNullPointerMsg("updateUserAlbums", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                                // The summary goes out whenever the engine map exists, even when
                                // this source had no engine or was not logged in. In those cases
                                // its list is empty.
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        264,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updateUserAlbums", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    264,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateUserAlbums");

        }

        // Refreshes one album, by id, for the caller's account on exactly one source. Callbacks
        // use operation code 265.
        @Override
        public void social00000034(final int source, final String accountName, final String albumId) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, accountName, albumId) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateAlbum(int source, String accountName, String albumId)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    String accountName = ((String[]) params)[0];
                                    if (mSocialNetworkEngine.isLogin(accountName)) {
                                        String albumId = ((String[]) params)[1];

                                        int stateCode = 0;
                                        PhotoParameters param = new PhotoParameters(accountName, albumId,
                                                1, -1, 100);

                                        // The parameters go through ParameterWrapper for this
                                        // source after they are built and before the engine sees
                                        // them.
                                        ParameterWrapper.wrap(mContext, source, param);

                                        List<? extends SNSAlbum> albums = null;
                                        try {
                                            albums = mSocialNetworkEngine
                                                    .getAlbums(param);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        if (albums != null) {
                                            try {
                                                // An empty album list makes get(0) throw
                                                // IndexOutOfBoundsException. That case is caught
                                                // below and reported with 60929, the same code as a
                                                // conversion failure.
                                                final SocialNetworkAlbum socialNetworkAlbum = Converter.convertAlbums(albums).get(0);
                                                AccountWrapper.wrap(mContext, source, socialNetworkAlbum, accountName);
                                                TransitDataManager.transitAlbum(mContext, socialNetworkAlbum);
                                                checkObjectDownloader();
                                                if (socialNetworkAlbum != null) {
                                                    sObjectDownloader.add(socialNetworkAlbum, convertIdtoAccountNameIfNeeded(source, accountName));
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
                                            } catch (IndexOutOfBoundsException e) {
                                                stateCode = 60929;
                                                e.printStackTrace();
                                            }
                                        } else {
                                            printNullPointerMsg("updateAlbum", SocialNetworkSource.getSourceString(source) + " albumMap");
                                        }

                                        responses.add(new ResponseBoolean(source, stateCode));
                                        broadcastUpdateCallback(source,
                                                265,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updateAlbum", source);
                                    }
                                } else {
                                    printNullPointerMsg("updateAlbum", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        265,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updateAlbum", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    265,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateAlbum");
        }

        // Fetches the photos of one album for the caller's account on exactly one source.
        // Callbacks use operation code 266.
        @Override
        public void social00000035(final int source, final String accountName, final String albumId, final PhotoTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, accountName, albumId, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updatePhotos(int source, String accountName, String albumId, PhotoTimeLimitation limitation)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    // Arguments are read from Object[] in constructor order:
                                    // account name, album id, limitation.
                                    String accountName = (String) ((Object[]) params)[0];
                                    if (mSocialNetworkEngine.isLogin(accountName)) {
                                        String albumId = (String) ((Object[]) params)[1];
                                        final PhotoTimeLimitation photoLimitation = (PhotoTimeLimitation) ((Object[]) params)[2];

                                        int stateCode = 0;
                                        PhotoParameters param = null;
                                        // A given limitation supplies limit and offset. Without
                                        // one, 100 photos from offset 0 are requested.
                                        if (photoLimitation != null) {
                                            param = new PhotoParameters(accountName, albumId,
                                                    1,
                                                    photoLimitation.getLimit(), photoLimitation.getOffset());
                                        } else {
                                            param = new PhotoParameters(accountName, albumId,
                                                    1,
                                                    100, 0);
                                        }

                                        // The parameters pass through ParameterWrapper for this
                                        // source before the engine call.
                                        ParameterWrapper.wrap(mContext, source, param);
                                        List<SNSMedia> photos = null;

                                        try {
                                            photos = mSocialNetworkEngine.getPhotos(param);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        if (photos != null) {
                                            try {
                                                final List<SocialNetworkMedia> socialNetworkPhotos = Converter.convertMediaList(photos);
                                                AccountWrapper.wrapAll(mContext, source, socialNetworkPhotos, accountName);
                                                // Photos are stored together with the album id they
                                                // were requested for.
                                                TransitDataManager.transitMedia(mContext, socialNetworkPhotos, albumId);
                                                checkObjectDownloader();
                                                if (socialNetworkPhotos != null && !socialNetworkPhotos.isEmpty()) {
                                                    sObjectDownloader.addAll(socialNetworkPhotos, convertIdtoAccountNameIfNeeded(source, accountName));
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
                                            printNullPointerMsg("updatePhotos", SocialNetworkSource.getSourceString(source) + " photoMap");
                                        }

                                        responses.add(new ResponseBoolean(source, stateCode));
                                        broadcastUpdateCallback(source,
                                                266,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updatePhotos", source);
                                    }
                                } else {
                                    printNullPointerMsg("updatePhotos", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        266,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updatePhotos", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    266,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updatePhotos");
        }

        // Searches places near a point on exactly one source. The result goes out through the
        // near-place callback together with the requested coordinates.
        @Override
        public void social00000027(final int source, final String keyword,
                                  final double longitude, final double latitude, final int range, final int limit) throws RemoteException {
            if (isAccessPermissionAllow()) {
                // The doubles and ints are boxed into params as Double and Integer. run() reads
                // keyword at 0, longitude at 1, latitude at 2, range at 3 and limit at 4 with
                // matching casts. Casting any of them to a different box type throws
                // ClassCastException.
                executeRunnable(new MyRunnable<Integer, Object>(source, keyword, longitude,
                        latitude, range, limit) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "nearPlaces(int source, String keyword, double longitude, double latitude, int range, int limit)");

                        // Both coordinates are read before the network check because the offline
                        // callback echoes them.
                        double mLongitude = (Double) params[1];
                        double mLatitude = (Double) params[2];
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        // The remaining arguments are read only once the source is
                                        // known to be logged in.
                                        String mKeyword = (String) params[0];
                                        int mRange = (Integer) params[3];
                                        int mLimit = (Integer) params[4];
                                        PlaceParameters placeParameters = new PlaceParameters(
                                                mKeyword,
                                                mLongitude,
                                                mLatitude,
                                                mRange,
                                                mLimit);
                                        List<SNSPlace> nearByPlaces = null;
                                        try {
                                            nearByPlaces = mSocialNetworkEngine
                                                    .nearPlace(placeParameters);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }
                                        // Starts as an empty list, so a failed fetch or conversion
                                        // still broadcasts a list rather than null.
                                        List<SocialNetworkLocation> socialNetworkLocationsResponse = new ArrayList<SocialNetworkLocation>();
                                        // 1 means converted places, 60929 a conversion failure,
                                        // and 60931 no result from the engine.
                                        int state;
                                        if (nearByPlaces != null) {
                                            try {
                                                socialNetworkLocationsResponse = Converter
                                                        .convertLocations(nearByPlaces, source);
                                                state = 1;
                                            } catch (ConvertDataException e) {
                                                state = 60929;
                                                e.printStackTrace();
                                            }
                                        } else {
                                            state = 60931;
                                        }
                                        // The callback takes latitude before longitude, the
                                        // reverse of the binder arguments and of the params order.
                                        // Keep that in mind when adding fields on either side.
                                        broadcastNearPlaceCallback(source, state, mLatitude, mLongitude,
                                                socialNetworkLocationsResponse);
                                    } else {
                                        printSourceNotLoginMsg("nearPlaces", source);
                                    }
                                } else {
                                    printNullPointerMsg("nearPlaces", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("nearPlaces", "mSocialNetworkEngines");
                            }
                        } else {
                            // Offline reports 57346 with an empty list and the requested
                            // coordinates.
                            broadcastNearPlaceCallback(source,
                                    57346, mLatitude, mLongitude, new ArrayList<SocialNetworkLocation>());
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "nearPlaces");
        }

        // Checks in at a place on exactly one source, optionally tagging friends. The result goes
        // to the check-in callback as a post id.
        @Override
        public void social00000021(final int source, final String message, final String placeId, final String[] userIds) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, message, placeId, userIds) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "checkin(int source, String message, String placeId, String[] userIds)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        // The friend ids arrive as a String[] stored as one
                                        // element of the Object[] params.
                                        String mMessage = (String) params[0];
                                        String mLocationId = (String) params[1];
                                        String[] mFriendIds = (String[]) params[2];
                                        CheckinParameters checkinParameters = new CheckinParameters(
                                                mMessage,
                                                mLocationId,
                                                mFriendIds);
                                        String postId = null;
                                        try {
                                            postId = mSocialNetworkEngine.checkin(checkinParameters);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }

                                        // Success reports the new post id. Any failure, thrown or
                                        // null, reports "NONE" with 60931.
                                        if (postId != null) {
                                            broadcastCheckinCallback(source, 1, postId);
                                        } else {
                                            broadcastCheckinCallback(source, 60931, "NONE");
                                        }
                                    } else {
                                        printSourceNotLoginMsg("checkin", source);
                                    }
                                } else {
                                    printNullPointerMsg("checkin", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("checkin", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastCheckinCallback(source,
                                    57346, "NONE");

                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "checkin");
        }

        // Fetches the comments of one post on exactly one source, for "ACCOUNT_SINGLE". Callbacks
        // use operation code 273; no summary broadcast follows.
        @Override
        public void social00000030(final int source, final String postId,
                final CommentTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateStreamComments(int source, String postId, CommentTimeLimitation limitation)");

                        // The engine map is checked before the network here. With a null map even
                        // an offline request gets no callback.
                        if (mSocialNetworkEngines != null) {
                            UpdateResponse updateResponse = new UpdateResponse();
                            // The UpdateResponse is created before this check so the offline
                            // branch can send it.
                            if (checkNetworkState()) {

                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        String string = (String) params[0];
                                        CommentTimeLimitation pstLimitation = (CommentTimeLimitation) params[1];
                                        List<SNSComment> snsComments = null;
                                        int stateCode = 0;
                                        CommentParameters commentParams = new CommentParameters();
                                        commentParams.setId(string);
                                        commentParams
                                                .setIdType(7);
                                        // A given limitation supplies count and offset. Without
                                        // one, 10 comments from offset 0 are requested.
                                        if (pstLimitation != null) {
                                            commentParams.setTotalCount(pstLimitation.getLimit());
                                            commentParams.setOffset(pstLimitation.getOffset());
                                        } else {
                                            commentParams.setTotalCount(10);
                                            commentParams.setOffset(0);
                                        }

                                        // The parameters pass through ParameterWrapper for this
                                        // source before the engine call.
                                        ParameterWrapper.wrap(mContext, source, commentParams);

                                        try {
                                            snsComments = mSocialNetworkEngine.getStreamComments(commentParams);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        if (snsComments != null) {
                                            try {
                                                final List<SocialNetworkComment> comments = Converter.convertStreamItemComments(snsComments);

                                                AccountWrapper.wrapAll(mContext, source, comments, "ACCOUNT_SINGLE");
                                                TransitDataManager.transitComments(mContext, comments);
                                                checkObjectDownloader();
                                                if (comments != null && !comments.isEmpty()) {
                                                    sObjectDownloader.addAll(comments, convertIdtoAccountNameIfNeeded(source, "ACCOUNT_SINGLE"));
                                                }
                                                stateCode = 1;
                                            } catch (TransitDataException e) {
                                                stateCode = 60929;
                                                e.printStackTrace();
                                            } catch (ConvertDataException e) {
                                                stateCode = 60930;
                                                e.printStackTrace();
                                            } catch (AccountWrapException e) {
                                                stateCode = 60932;
                                                e.printStackTrace();

                                            }
                                        } else {
                                            printNullPointerMsg("updateStreamComments", SocialNetworkSource.getSourceString(source) + " commentList");
                                        }

                                        // One broadcast per request with the resulting state.
                                        // Unlike the list updates, no 503 summary follows.
                                        broadcastUpdateCallback(source,
                                                273,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg(
                                                "updateStreamComments",
                                                source);
                                    }
                                } else {
                                    printNullPointerMsg("updateStreamComments", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                // Offline uses the regular update callback with 57346, not the
                                // error variant.
                                broadcastUpdateCallback(source,
                                        273,
                                        57346, updateResponse);
                            }
                        } else {
                            printNullPointerMsg("updateStreamComments", "mSocialNetworkEngines");
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateStreamComments");
        }

        // Fetches the comments of one photo for the caller's account on exactly one source.
        // Callbacks use operation code 274.
        @Override
        public void social00000031(final int source, final String accountName, final String photoId, final CommentTimeLimitation limitation) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, accountName, photoId, limitation) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updatePhotoComments(int source, String accountName, String photoId, CommentTimeLimitation limitation)");

                        if (mSocialNetworkEngines != null) {
                            UpdateResponse updateResponse = new UpdateResponse();
                            if (checkNetworkState()) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    // Arguments come from Object[] in order: account name, photo
                                    // id, limitation.
                                    String accountName = (String) params[0];
                                    if (mSocialNetworkEngine.isLogin(accountName)) {
                                        String string = (String) params[1];
                                        CommentTimeLimitation pstLimitation = (CommentTimeLimitation) params[2];
                                        List<SNSComment> snsComments = null;
                                        int stateCode = 0;
                                        CommentParameters commentParams = new CommentParameters();
                                        // The account goes into the parameters so the engine reads
                                        // comments for that account.
                                        commentParams.setAccountId(accountName);
                                        commentParams.setId(string);
                                        commentParams
                                                .setIdType(6);
                                        if (pstLimitation != null) {
                                            commentParams.setTotalCount(pstLimitation.getLimit());
                                            commentParams.setOffset(pstLimitation.getOffset());
                                        } else {
                                            commentParams.setTotalCount(10);
                                            commentParams.setOffset(0);
                                        }

                                        ParameterWrapper.wrap(mContext, source, commentParams);

                                        try {
                                            snsComments = mSocialNetworkEngine.getPhotoComments(commentParams);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        if (snsComments != null) {
                                            String mediaId = null;
                                            try {
                                                // The photo id is handed to the converter only for
                                                // source 1 with at least one comment. Every other
                                                // case passes null.
                                                if (source == 1 && !snsComments.isEmpty()) {
                                                    mediaId = commentParams.getId();
                                                }
                                                final List<SocialNetworkComment> comments = Converter.convertPhotoComments(snsComments, mediaId);

                                                AccountWrapper.wrapAll(mContext, source, comments, accountName);
                                                TransitDataManager.transitComments(mContext, comments);
                                                checkObjectDownloader();
                                                if (comments != null && !comments.isEmpty()) {
                                                    sObjectDownloader.addAll(comments, convertIdtoAccountNameIfNeeded(source, accountName));
                                                }
                                                stateCode = 1;
                                            } catch (TransitDataException e) {
                                                stateCode = 60929;
                                                e.printStackTrace();
                                            } catch (ConvertDataException e) {
                                                stateCode = 60930;
                                                e.printStackTrace();
                                            } catch (AccountWrapException e) {
                                                stateCode = 60932;
                                                e.printStackTrace();

                                            }
                                        } else {
                                            printNullPointerMsg("updatePhotoComments", SocialNetworkSource.getSourceString(source) + " commentList");
                                        }

                                        broadcastUpdateCallback(source,
                                                274,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg(
                                                "updatePhotoComments",
                                                source);
                                    }
                                } else {
                                    printNullPointerMsg("updatePhotoComments", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                broadcastUpdateCallback(source,
                                        274,
                                        57346, updateResponse);
                            }
                        } else {
                            printNullPointerMsg("updatePhotoComments", "mSocialNetworkEngines");
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updatePhotoComments");
        }

        // Adds a comment to one post on exactly one source, then reports the outcome with
        // operation code 1537.
        @Override
        public void social00000018(final int source, final String postId, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, postId, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "addStreamComment(int source, String postId, String message)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        // params holds the post id then the message.
                                        String mStreamId = ((String[]) params)[0];
                                        String mMessage = ((String[]) params)[1];

                                        CommentParameters commentParams = new CommentParameters();
                                        commentParams.setId(mStreamId);
                                        commentParams
                                                .setIdType(7);
                                        commentParams.setMessage(mMessage);

                                        ParameterWrapper.wrap(mContext, source, commentParams);

                                        int stateCode;

                                        try {
                                            // true gives 1, false gives 57631, and a thrown error
                                            // takes the state code getErrorStateCode derives.
                                            if (mSocialNetworkEngine.addStreamComments(commentParams)) {
                                                stateCode = 1;

                                                try {
                                                    // After a successful comment, the post's comments
                                                    // are reloaded with CommentTimeLimitation(-1, -1).
                                                    // That reload reports through its own callback.
                                                    social00000030(source, mStreamId, new CommentTimeLimitation(-1, -1));
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                stateCode = 57631;
                                            }
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        // Sent after every attempt, successful or not, once the
                                        // source is logged in.
                                        broadcastCommentAddCallback(source,
                                                1537,
                                                stateCode);
                                    } else {
                                        printSourceNotLoginMsg("addStreamComment", source);
                                    }
                                } else {
                                    printNullPointerMsg("addStreamComment", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("addStreamComment", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastCommentAddCallback(source,
                                    1537,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "addStreamComment");
        }

        // Replies to a comment. Only the 0x20 bit is served, through mSinaWeiboDispatcher.
        // Callbacks use operation code 1793.
        @Override
        public void social00000019(final int source, final String commentId, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, commentId, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "addCommentReply(int source, String commentId, String message)");

                        if (checkNetworkState()) {
                            // The arguments are read and the parameters built before the source
                            // bit is checked.
                            String mCommentId = ((String[]) params)[0];
                            String mMessage = ((String[]) params)[1];
                            CommentParameters commentParams = new CommentParameters();
                            commentParams.setCommentId(mCommentId);
                            commentParams
                                    .setIdType(2);
                            commentParams.setMessage(mMessage);

                            // The parameters pass through ParameterWrapper for the caller's source
                            // value before the bit test.
                            ParameterWrapper.wrap(mContext, source, commentParams);

                            // Requests without the 0x20 bit set get no callback when online. Other
                            // bits in the mask are ignored.
                            if ((source & 0x20) == 32) {
                                // ==========================SINA WEIBO==================================
                                if (mSinaWeiboDispatcher != null) {
                                    if (mSinaWeiboDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                        int stateCode;
                                        try {
                                            if (mSinaWeiboDispatcher.reply(commentParams)) {
                                                stateCode = 1;

                                                try {
                                                    // A successful reply refreshes the wall, not the
                                                    // comment list.
                                                    social00000012(source, new StreamTimeLimitation(-1L, -1L,
                                                            -1));
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                stateCode = 57631;
                                            }
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        broadcastCommentAddCallback(source,
                                                1793,
                                                stateCode);
                                    } else {
                                        printSourceNotLoginMsg("addCommentReply", source);
                                    }
                                } else {
                                    printNullPointerMsg("addCommentReply", "mSinaWeiboDispatcher");
                                }
                                // ========================SINA WEIBO END================================
                            }
                        } else {
                            broadcastCommentAddCallback(source,
                                    1793,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "addCommentReply");
        }

        // Adds a comment to one photo for the caller's account on exactly one source. Callbacks
        // use operation code 1538.
        @Override
        public void social00000020(final int source, final String accountName, final String photoId, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, accountName, photoId, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "addPhotoComment(int source, String accountName, String photoId, String message)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    // Login is checked for the caller's account, and the same
                                    // account is stored in the parameters.
                                    String accountName = ((String[]) params)[0];
                                    if (mSocialNetworkEngine.isLogin(accountName)) {
                                        String mPhotoId = ((String[]) params)[1];
                                        String mMessage = ((String[]) params)[2];

                                        CommentParameters commentParams = new CommentParameters();
                                        commentParams.setAccountId(accountName);
                                        commentParams.setId(mPhotoId);
                                        commentParams
                                                .setIdType(6);
                                        commentParams.setMessage(mMessage);

                                        ParameterWrapper.wrap(mContext, source, commentParams);

                                        int stateCode;

                                        try {
                                            if (mSocialNetworkEngine.addPhotoComments(commentParams)) {
                                                stateCode = 1;

                                                try {
                                                    // A successful comment reloads the photo's comments
                                                    // first, then refreshes the photo itself. A
                                                    // RemoteException from the reload skips the photo
                                                    // refresh.
                                                    social00000031(source, accountName, mPhotoId, new CommentTimeLimitation(-1,
                                                            -1));
                                                    triggerPhotoUpdate(source, accountName, mPhotoId);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                stateCode = 57631;
                                            }
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        broadcastCommentAddCallback(source,
                                                1538,
                                                stateCode);

                                    } else {
                                        printSourceNotLoginMsg("addPhotoComment", source);
                                    }
                                } else {
                                    printNullPointerMsg("addPhotoComment", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("addPhotoComment", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastCommentAddCallback(source,
                                    1538,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "addPhotoComment");
        }

        // Likes or unlikes one comment on exactly one source. The boolean callback uses operation
        // code 770 and carries the resulting like state.
        @Override
        public void social00000022(final int source, final String commentId, final boolean isLike) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, commentId, isLike) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "likeComment(int source, String commentId, boolean isLike)");

                        // Read before the network check so the offline callback can report the id
                        // and the inverse state.
                        String mCommentId = (String) params[0];
                        boolean mLike = (Boolean) params[1];
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        LikeParameters likeParams = new LikeParameters(
                                                mCommentId,
                                                2,
                                                mLike);
                                        boolean isSuccess = false;
                                        try {
                                            isSuccess = mSocialNetworkEngine
                                                    .likeComments(likeParams);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }
                                        if (isSuccess) {
                                            broadcastBooleanCallback(source,
                                                    2,
                                                    mCommentId,
                                                    770,
                                                    1, mLike);

                                            // Only a successful toggle refreshes the parent of the
                                            // comment.
                                            triggerCommentParentUpdate(source,
                                                    mCommentId);
                                        } else {
                                            // Failure keeps state 1 and reports the inverse flag,
                                            // matching postLikeStream.
                                            broadcastBooleanCallback(source,
                                                    2,
                                                    mCommentId,
                                                    770,
                                                    1, !mLike);
                                        }

                                    } else {
                                        printSourceNotLoginMsg("likeComment", source);
                                    }
                                } else {
                                    printNullPointerMsg("likeComment", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("likeComment", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastBooleanCallback(source,
                                    2,
                                    mCommentId,
                                    770,
                                    57346, !mLike);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "likeComment");
        }

        // Likes or unlikes one photo on exactly one source with operation code 771. Unlike the
        // post and comment likes, a failed toggle reports 57631.
        @Override
        @Deprecated
        public void social00000023(final int source, final String photoId, final boolean isLike) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, photoId, isLike) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "likePhoto(int source, String photoId, boolean isLike)");

                        String mPhotoId = (String) params[0];
                        boolean mLike = (Boolean) params[1];
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        LikeParameters likeParams = new LikeParameters(
                                                mPhotoId,
                                                6,
                                                mLike);
                                        // Unlike the post and comment likes, the parameters pass
                                        // through ParameterWrapper before the call.
                                        ParameterWrapper.wrap(mContext, source, likeParams);
                                        boolean isSuccess = false;
                                        try {
                                            isSuccess = mSocialNetworkEngine
                                                    .likePhotos(likeParams);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }

                                        if (isSuccess) {
                                            broadcastBooleanCallback(source,
                                                    6,
                                                    mPhotoId,
                                                    771,
                                                    1,
                                                    mLike);

                                            triggerPhotoUpdate(source,
                                                    "ACCOUNT_SINGLE", mPhotoId);
                                        } else {
                                            // Failure reports 57631 and the inverse flag, so
                                            // clients can tell it apart from success without
                                            // reading the flag.
                                            broadcastBooleanCallback(source,
                                                    6,
                                                    mPhotoId,
                                                    771,
                                                    57631, !mLike);
                                        }
                                    } else {
                                        printSourceNotLoginMsg("likePhoto", source);
                                    }
                                } else {
                                    printNullPointerMsg("likePhoto", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("likePhoto", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastBooleanCallback(source,
                                    6,
                                    mPhotoId,
                                    771,
                                    57346, !mLike);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "likePhoto");
        }

        // Likes or unlikes a photo or video on exactly one source. The change is confirmed only
        // after the refreshed object comes back. Operation code 776.
        @Override
        public void social00000024(final int source, final String id, final int idType, final boolean isLike) throws RemoteException {
            if (isAccessPermissionAllow()) {
                // The arguments are stored as id, isLike, idType, which is not the signature's
                // order. run() reads index 1 as the Boolean and index 2 as the Integer, so
                // swapping them here without changing run() throws ClassCastException.
                executeRunnable(new MyRunnable<Integer, Object>(source, id, isLike, idType) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "likeMedia(int source, String id, int idType, boolean isLike)");

                        // Reads follow the constructor order: id at 0, Boolean at 1, Integer at 2.
                        String mediaId = (String) params[0];
                        boolean like = (Boolean) params[1];
                        int type = (Integer) params[2];
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        LikeParameters likeParams = new LikeParameters(
                                                mediaId,
                                                type,
                                                like);
                                        // The parameters pass through ParameterWrapper before the
                                        // engine sees them.
                                        ParameterWrapper.wrap(mContext, source, likeParams);
                                        boolean isSuccess = false;
                                        try {
                                            // Only FacebookDispatcher implements likeMedia. For
                                            // any other engine isSuccess stays false, and the
                                            // caller gets the failure callback with 57631 even
                                            // though nothing was attempted.
                                            if (mSocialNetworkEngine instanceof FacebookEngineInterface) {
                                                final FacebookEngineInterface dispatcher = (FacebookEngineInterface) mSocialNetworkEngine;
                                                isSuccess = dispatcher.likeMedia(likeParams);
                                            }
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }

                                        // isSuccess is true only when the Facebook call itself
                                        // succeeded.
                                        if (isSuccess) {
                                            int updateState = 0;
                                            // A confirmed like is reported only after the matching
                                            // refresh returns 1. Type 6 refreshes a photo and type
                                            // 12 a video. Any other type leaves updateState at 0,
                                            // so the like is reported as failed with state 0 and
                                            // the inverse flag.
                                            switch (type) {
                                                case 6:
                                                    updateState = triggerPhotoUpdate(source, "ACCOUNT_SINGLE", mediaId);
                                                    break;
                                                case 12:
                                                    updateState = triggerFacebookVideoUpdate(source, "ACCOUNT_SINGLE", mediaId);
                                                    break;
                                            }

                                            // State 1 from the refresh confirms the requested
                                            // state. Any other value is forwarded as the state
                                            // code with the inverse flag.
                                            if (updateState == 1) {
                                                broadcastBooleanCallback(source,
                                                        type,
                                                        mediaId,
                                                        776,
                                                        1,
                                                        like);
                                            } else {
                                                broadcastBooleanCallback(source,
                                                        type,
                                                        mediaId,
                                                        776,
                                                        updateState, !like);
                                            }
                                        } else {
                                            broadcastBooleanCallback(source,
                                                    type,
                                                    mediaId,
                                                    776,
                                                    57631, !like);
                                        }
                                    } else {
                                        printSourceNotLoginMsg("likeMedia", source);
                                    }
                                } else {
                                    printNullPointerMsg("likeMedia", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("likeMedia", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastBooleanCallback(source,
                                    type,
                                    mediaId,
                                    776,
                                    57346, !like);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "likeMedia");
        }

        // Fetches events for bit 1 only, through mFacebookDispatcher. Callbacks use source 1 and
        // operation code 267.
        @Override
        public void social00000037(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateEvent(int source)");

                        // The engine map is checked before anything else, even though the Facebook
                        // dispatcher field is used below.
                        if (mSocialNetworkEngines != null) {
                            UpdateResponse updateResponse = new UpdateResponse();


                            // ============================FACEBOOK==============================
                            if ((source & 1) == 1) {
                                // The network is checked only when bit 1 is set. A request without
                                // that bit gets no callback at all.
                                if (checkNetworkState()) {
                                    if (mFacebookDispatcher != null) {
                                        if (mFacebookDispatcher
                                                .isLogin("ACCOUNT_SINGLE")) {
                                            List<SNSEvent> listEvent = null;
                                            int stateCode = 0;
                                            try {
                                                listEvent = mFacebookDispatcher.getEvents();
                                            } catch (SNSException e) {
                                                stateCode = getErrorStateCode(e.getCode());
                                                e.printStackTrace();
                                            }
                                            if (listEvent != null) {
                                                try {
                                                    final List<SocialNetworkEvent> events = Converter.convertEvents(listEvent);
                                                    AccountWrapper.wrapAll(mContext, source, events, "ACCOUNT_SINGLE");
                                                    TransitDataManager.transitEvents(mContext, events);
                                                    stateCode = 1;
                                                } catch (TransitDataException e) {
                                                    stateCode = 60929;
                                                    e.printStackTrace();
                                                } catch (ConvertDataException e) {
                                                    stateCode = 60930;
                                                    e.printStackTrace();
                                                } catch (AccountWrapException e) {
                                                    stateCode = 60932;
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                printNullPointerMsg("updateEvent", SocialNetworkSource.getSourceString(source) + " listEvent");
                                            }
                                            // Reported under source 1 whatever other bits the
                                            // request carried. No summary follows.
                                            broadcastUpdateCallback(1, 267, stateCode, updateResponse);
                                        } else {
                                            printSourceNotLoginMsg("updateFunfact", 1);
                                        }
                                    } else {
                                        printNullPointerMsg("updateEvent", SocialNetworkSource.getSourceString(source) + " operation");
                                    }
                                } else {
                                    broadcastUpdateCallback(1, 267, 57346, updateResponse);
                                }
                            }
                            // ============================FACEBOOK
                            // END============================
                        } else {
                            printNullPointerMsg("updateEvent", "mSocialNetworkEngines");
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateEvent");
        }

        // Fetches fun facts for bit 1 through mFacebookDispatcher. Callbacks use operation code
        // 268, followed by a summary.
        @Override
        public void social00000038(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateFunfact(int source)");

                        // Offline sends one error callback for the whole mask before any bit is
                        // looked at.
                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();

                                // ============================FACEBOOK==============================
                                if ((source & 1) == 1) {
                                    if (mFacebookDispatcher != null) {
                                        if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                            HashMap<String, Object> hm = null;
                                            try {
                                                // The unchecked cast assumes getFunFacts returns a
                                                // HashMap. Any other Map type throws
                                                // ClassCastException.
                                                hm = (HashMap<String, Object>) mFacebookDispatcher.getFunFacts();
                                            } catch (SNSException e) {
                                                getErrorStateCode(e.getCode());
                                                e.printStackTrace();
                                            }
                                            int stateCode;
                                            // Only the presence of a result matters. Null or a
                                            // thrown error gives 60931.
                                            if (hm != null) {
                                                stateCode = 1;
                                            } else {
                                                stateCode = 60931;
                                            }

                                            // Recorded under source 1. The summary below carries
                                            // state 2 and lists this entry when bit 1 was
                                            // requested.
                                            responses.add(new ResponseBoolean(1, stateCode));
                                            broadcastUpdateCallback(1, 268,
                                                    stateCode, updateResponse);
                                        } else {
                                            printSourceNotLoginMsg("updateFunfact", 1);
                                        }
                                    } else {
                                        printNullPointerMsg("updateFunfact", SocialNetworkSource.getSourceString(source) + " operation");
                                    }
                                }
                                // ============================FACEBOOK
                                // END============================

                                // ==========================SINA WEIBO==================================
                                if ((source & 0x20) == 32) {

                                }
                                // ========================SINA WEIBO END================================


                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503, 268,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updateFunfact", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(source,
                                    268,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFunfact");
        }

        @Override
        public void social00000039(final int source, final String postId, final boolean undo) throws RemoteException {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "reTweet");
        }

        // Mutes or unmutes one post, always through mPlurkDispatcher. The source argument is only
        // echoed in the callback, which uses operation code 772.
        @Override
        public void social00000040(final int source, final String postId, final boolean isMute) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, isMute) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "mutePlurk(int source, String postId, boolean isMute)");

                        // Read before the network check so the offline callback can report the id
                        // and the inverse state.
                        String mPlurkId = (String) params[0];
                        boolean mIsmute = (Boolean) params[1];
                        if (checkNetworkState()) {
                            // ==========================PLURK==================================
                            if (mPlurkDispatcher != null) {
                                // Login is checked on the Plurk dispatcher whatever source was
                                // passed.
                                if (mPlurkDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    StreamParameters streamP = new StreamParameters();
                                    streamP.setId(mPlurkId);
                                    streamP.setIdType(7);
                                    streamP.setMute(mIsmute);
                                    boolean isSuccess = false;
                                    try {
                                        isSuccess = mPlurkDispatcher.muteStream(streamP);
                                    } catch (SNSException e) {
                                        e.printStackTrace();
                                    }

                                    if (isSuccess) {
                                        // The resulting mute state is the requested one on success
                                        // and the inverse otherwise. Both carry state 1.
                                        broadcastBooleanCallback(source, 7, mPlurkId,
                                                772,
                                                1, mIsmute);
                                    } else {
                                        broadcastBooleanCallback(source, 7, mPlurkId,
                                                772,
                                                1, !mIsmute);
                                    }
                                } else {
                                    printSourceNotLoginMsg("mutePlurk", 4);
                                }
                            } else {
                                printNullPointerMsg("mutePlurk", "mPlurkDispatcher");
                            }
                            // ===========================PLURK END=================================
                        } else {
                            broadcastBooleanCallback(source, 7, mPlurkId,
                                    772,
                                    57346, !mIsmute);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "mutePlurk");
        }

        @Override
        public void social00000041(final int source, final String postId,
                                  final String message) throws RemoteException {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "repostPost");
        }

        // Marks one notification as read on exactly one source. No callback is sent from any
        // branch, and an offline request is dropped silently.
        @Override
        public void social00000026(final int source, final String notificationId) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, notificationId) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "markNotification(int source, String notificationId)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                SocialNetworkOperation socialNetworkEngines = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (socialNetworkEngines != null) {
                                    if (socialNetworkEngines
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        // params holds only the notification id.
                                        String mNotificationId = ((String[]) params)[0];
                                        // The notification id is paired with id type 4.
                                        NotificationParameters np = new NotificationParameters(
                                                mNotificationId,
                                                4);
                                        try {
                                            mSocialNetworkEngines
                                                    .get(String.valueOf(source)).readNotification(np);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        printSourceNotLoginMsg(source, "ACCOUNT_SINGLE", "markNotification");
                                    }
                                } else {
                                    printNullPointerMsg("markNotification", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                            } else {
                                printNullPointerMsg("markNotification", "mSocialNetworkEngines");
                            }
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "markNotification");
        }

        // Replurks or undoes it, always through mPlurkDispatcher. The source argument is only
        // echoed in the callback, which uses operation code 773.
        @Override
        public void social00000042(final int source, final String postId, final boolean isRePlurk) throws RemoteException {

            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, isRePlurk) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "rePlurk(int source, String postId, boolean isRePlurk)");

                        // Read before the network check so the offline callback can report the id
                        // and the inverse state.
                        String mPlurkId = (String) params[0];
                        boolean mIsRePlurk = (Boolean) params[1];
                        if (checkNetworkState()) {
                            // ==========================PLURK==================================
                            if (mPlurkDispatcher != null) {
                                if (mPlurkDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    StreamParameters streamP = new StreamParameters();
                                    streamP.setId(mPlurkId);
                                    streamP.setIdType(7);
                                    // The flag is passed as given, so the same call covers both
                                    // adding and undoing.
                                    streamP.setReplurk(mIsRePlurk);
                                    boolean isSuccess = false;
                                    try {
                                        isSuccess = mPlurkDispatcher.replurk(streamP);
                                    } catch (SNSException e) {
                                        e.printStackTrace();
                                    }

                                    if (isSuccess) {
                                        broadcastBooleanCallback(source, 7, mPlurkId,
                                                773,
                                                1,
                                                mIsRePlurk);
                                    } else {
                                        broadcastBooleanCallback(source, 7, mPlurkId,
                                                773,
                                                1,
                                                !mIsRePlurk);
                                    }
                                } else {
                                    printSourceNotLoginMsg("rePlurk", 4);
                                }
                            } else {
                                printNullPointerMsg("rePlurk", "mPlurkDispatcher");
                            }
                            // ===========================PLURK END=================================
                        } else {
                            broadcastBooleanCallback(source, 7, mPlurkId,
                                    773,
                                    57346, !mIsRePlurk);
                        }
                    }
                });

            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "rePlurk");
        }

        // Uploads a video, but only when source is exactly 1. Any other value, including a mask
        // that contains bit 1, does nothing when online.
        @Override
        public void social00000043(final int source, final String title, final String message, final String dataPath) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, title, message, dataPath) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "postVideo(int source, String title, String message, String dataPath)");

                        if (checkNetworkState()) {
                            // An exact equality test, not a bit test. A mask such as 33 skips the
                            // upload and sends no callback.
                            if (source == 1) {
                                if (mFacebookDispatcher != null) {
                                    if (mFacebookDispatcher
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        String mTitle = ((String[]) params)[0];
                                        String mMessage = ((String[]) params)[1];
                                        String mDataPath = ((String[]) params)[2];
                                        ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                        PostResponse postResponse = new PostResponse();

                                        VideoParameters vp = new VideoParameters(
                                                mTitle,
                                                mMessage,
                                                mDataPath);

                                        String postId = null;
                                        try {
                                            postId = mFacebookDispatcher
                                                    .uploadVideo(vp);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        // Any failure, thrown or null, becomes "NONE" with 60931.
                                        // The result goes out once under source 1 with operation
                                        // code 516.
                                        int stateCode = 1;
                                        if (postId == null) {
                                            postId = "NONE";
                                            stateCode = 60931;
                                        }

                                        responses.add(new ResponsePostId(1, postId, stateCode));

                                        broadcastPostCallback(1,
                                                516,
                                                postId, stateCode, postResponse);

                                        try {
                                            // The wall is refreshed after every upload attempt,
                                            // successful or not.
                                            social00000012(
                                                    source,
                                                    new StreamTimeLimitation(-1L, -1L, -1));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        printSourceNotLoginMsg("postVideo",
                                                1);
                                    }
                                } else {
                                    printNullPointerMsg("postVideo", "mFacebookDispatcher");
                                }
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    516,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "postVideo");
        }

        // Creates a Facebook album when source is exactly 1, reporting the new id with operation
        // code 517. No wall refresh follows.
        @Override
        public void social00000044(final int source, final String albumName, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, albumName, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "createAlbum(int source, String albumName, String message)");

                        if (checkNetworkState()) {
                            // An exact equality test, as in postVideo. Other values send no
                            // callback when online.
                            if (source == 1) {
                                if (mFacebookDispatcher != null) {
                                    if (mFacebookDispatcher
                                            .isLogin("ACCOUNT_SINGLE")) {
                                        String mTitle = ((String[]) params)[0];
                                        String mMessage = ((String[]) params)[1];
                                        ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                        PostResponse postResponse = new PostResponse();

                                        AlbumParameters vp = new AlbumParameters(
                                                mTitle,
                                                mMessage);

                                        String postId = null;
                                        try {
                                            postId = mFacebookDispatcher
                                                    .createAlbum(vp);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        // Any failure becomes "NONE" with 60931.
                                        int stateCode = 1;
                                        if (postId == null) {
                                            postId = "NONE";
                                            stateCode = 60931;
                                        }

                                        responses.add(new ResponsePostId(1, postId, stateCode));

                                        broadcastPostCallback(1,
                                                517,
                                                postId, stateCode, postResponse);

                                    } else {
                                        printSourceNotLoginMsg("createAlbum",
                                                1);
                                    }
                                } else {
                                    printNullPointerMsg("createAlbum", "mFacebookDispatcher");
                                }
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    517,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "createAlbum");
        }

        // Fetches friend groups through mFacebookDispatcher whatever bits source holds. The result
        // is reported under source 1 with operation code 276.
        @Override
        public void social00000045(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateGroupOfMyFriends(int source)");

                        if (checkNetworkState()) {
                            // The source value is used only for wrapping and for the offline
                            // error. The engine is always the Facebook dispatcher.
                            if (mFacebookDispatcher != null) {
                                if (mFacebookDispatcher
                                        .isLogin("ACCOUNT_SINGLE")) {
                                    ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                    UpdateResponse updateResponse = new UpdateResponse();
                                    List<SNSFriendGroup> snsFriendGroups = null;

                                    try {
                                        snsFriendGroups = mFacebookDispatcher.getGroupOfMyFriends();
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }

                                    int stateCode;
                                    // Here a null result gives 60931. In the shared-engine list
                                    // updates a null result leaves 0.
                                    if (snsFriendGroups != null) {
                                        try {
                                            final List<SocialNetworkFriendGroup> friendGroups = Converter.convertFriendGroups(snsFriendGroups);
                                            AccountWrapper.wrapAll(mContext, source, friendGroups, "ACCOUNT_SINGLE");
                                            TransitDataManager.transitFriendGroups(mContext, friendGroups);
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
                                        printNullPointerMsg("updateGroupOfFriends", SocialNetworkSource.getSourceString(1) + " user");
                                    }

                                    responses.add(new ResponseBoolean(1, stateCode));
                                    // No summary follows this single callback.
                                    broadcastUpdateCallback(1,
                                            276,
                                            stateCode, updateResponse);
                                } else {
                                    printSourceNotLoginMsg("updateGroupOfFriends",
                                            1);
                                }
                            } else {
                                printNullPointerMsg("updateGroupOfFriends", "mFacebookDispatcher");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    276,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateGroupOfFriends");
        }

        // Fetches the newest photo of each listed user through mFacebookDispatcher and updates
        // those users. Reported under source 1 with operation code 277.
        @Override
        public void social00000046(final int source, final String[] userIds) throws RemoteException {
            if (isAccessPermissionAllow()) {
                // With Params fixed to String[], the whole userIds array becomes the single
                // element of a String[][]. That is why run() casts to String[][] and takes element
                // 0. A null userIds still arrives, as that one null element.
                executeRunnable(new MyRunnable<Integer, String[]>(source, userIds) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateUserNewestPhoto(int source, String[] userIds)");

                        if (checkNetworkState()) {
                            if (mFacebookDispatcher != null) {
                                if (mFacebookDispatcher
                                        .isLogin("ACCOUNT_SINGLE")) {
                                    // Element 0 of the wrapped array is the caller's userIds
                                    // array.
                                    String[] mUserIds = ((String[][]) params)[0];
                                    ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                    UpdateResponse updateResponse = new UpdateResponse();
                                    List<SNSMedia> snsPhotos = null;

                                    try {
                                        snsPhotos = mFacebookDispatcher.getUserNewestPhoto(mUserIds);
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }

                                    int stateCode;
                                    if (snsPhotos != null) {
                                        try {
                                            final List<SocialNetworkPhoto> socialNetworkPhotos = Converter.convertPhotos(snsPhotos);
                                            // Storage comes first here and yields the users that
                                            // are then wrapped and queued. The other updates wrap
                                            // before storing.
                                            final List<SocialNetworkUser> users = TransitDataManager.updateFriendRecentPhotos2(
                                                    mContext, socialNetworkPhotos, 1);
                                            AccountWrapper.wrapAll(mContext, source, users, "ACCOUNT_SINGLE");
                                            checkObjectDownloader();
                                            if (users != null && sObjectDownloader != null) {
                                                sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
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
                                        printNullPointerMsg("updateUserNewestPhoto", SocialNetworkSource.getSourceString(1) + " user");
                                    }

                                    responses.add(new ResponseBoolean(1, stateCode));
                                    broadcastUpdateCallback(1, 277, stateCode, updateResponse);
                                } else {
                                    printSourceNotLoginMsg("updateUserNewestPhoto", 1);
                                }
                            } else {
                                printNullPointerMsg("updateUserNewestPhoto", "mFacebookDispatcher");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    277,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateUserNewestPhoto");
        }

        // Fetches the recent photos through mFacebookDispatcher. It stores empty albums for them,
        // then the photos. Reported under source 1 with operation code 278.
        @Override
        public void social00000047(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateRecentPhoto(int source)");

                        if (checkNetworkState()) {
                            if (mFacebookDispatcher != null) {
                                if (mFacebookDispatcher
                                        .isLogin("ACCOUNT_SINGLE")) {
                                    ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                    UpdateResponse updateResponse = new UpdateResponse();
                                    List<SNSMedia> snsRecentPhotos = null;

                                    try {
                                        snsRecentPhotos = mFacebookDispatcher.getRecentPhotos();
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }

                                    int stateCode;
                                    if (snsRecentPhotos != null) {
                                        try {
                                            // Both lists are built from the same engine result
                                            // before anything is stored.
                                            final List<SocialNetworkAlbum> album = Converter.createEmptyAlbums(snsRecentPhotos);
                                            final List<SocialNetworkPhoto> photos = Converter.convertRecentPhotos(snsRecentPhotos);
                                            AccountWrapper.wrapAll(mContext, source, album,
                                                    "ACCOUNT_SINGLE");
                                            // Albums are stored before the photos built from the
                                            // same result.
                                            TransitDataManager.transitAlbums(mContext, album);
                                            AccountWrapper.wrapAll(mContext, source, photos,
                                                    "ACCOUNT_SINGLE");
                                            TransitDataManager.transitMedia(mContext, photos);
                                            checkObjectDownloader();
                                            if (photos != null && sObjectDownloader != null) {
                                                sObjectDownloader.addAll(photos, "ACCOUNT_SINGLE");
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
                                        printNullPointerMsg("updateRecentPhoto",
                                                SocialNetworkSource.getSourceString(1) + " user");
                                    }

                                    responses.add(new ResponseBoolean(1, stateCode));
                                    broadcastUpdateCallback(
                                            1,
                                            278,
                                            stateCode, updateResponse);
                                } else {
                                    printSourceNotLoginMsg("updateRecentPhoto",
                                            1);
                                }
                            } else {
                                printNullPointerMsg("updateRecentPhoto", "mFacebookDispatcher");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    278,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateRecentPhoto");
        }

        // Reshares a post through mLinkedinDispatcher whatever source was passed. Results go out
        // under source 256 with operation code 518.
        @Override
        public void social00000048(final int source, final String shareId, final String message, final String visibilityFlag) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, shareId, message, visibilityFlag) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "reShare(int source, String shareId, String message, String visibilityFlag)");

                        if (checkNetworkState()) {
                            // Only the LinkedIn dispatcher is consulted. The source argument only
                            // addresses the error callbacks.
                            if (mLinkedinDispatcher != null) {
                                ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                PostResponse postResponse = new PostResponse();
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    String mShareId = ((String[]) params)[0];
                                    String mMessage = ((String[]) params)[1];
                                    String mVisibilityFlag = ((String[]) params)[2];

                                    // Any null argument ends in an error callback with 60931 and
                                    // no engine call.
                                    if (mShareId != null && mMessage != null && mVisibilityFlag != null) {
                                        PostParameters postParams = new PostParameters();
                                        postParams.setPostId(mShareId);
                                        postParams.setMessage(mMessage);
                                        // valueOf needs the exact name of a VisibilityFlag
                                        // constant. Any other text throws
                                        // IllegalArgumentException, answered like a null argument.
                                        try {
                                            postParams.setVisibility(VisibilityFlag.valueOf(mVisibilityFlag));
                                        } catch (IllegalArgumentException e) {
                                            broadcastPostCallbackWithError(source, 518, 60931);
                                            return;
                                        }

                                        String postId = null;
                                        try {
                                            postId = mLinkedinDispatcher.reShare(postParams);
                                        } catch (SNSException e) {
                                            getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        int stateCode = 1;
                                        if (postId == null) {
                                            postId = "NONE";
                                            stateCode = 60931;
                                        }

                                        // The result is tagged with source 256, not the caller's
                                        // value.
                                        responses.add(new ResponsePostId(256, postId,
                                                stateCode));

                                        broadcastPostCallback(256,
                                                518,
                                                postId, stateCode, postResponse);
                                    } else {
                                        // The null-argument error goes to the caller's source
                                        // mask, unlike the success path.
                                        broadcastPostCallbackWithError(
                                                source,
                                                518,
                                                60931);
                                    }
                                } else {
                                    printSourceNotLoginMsg("reShare", 256);
                                }
                            } else {
                                printNullPointerMsg("reShare", "mLinkedinDispatcher");
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    518,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "reShare");
        }

        // Fetches job suggestions through mLinkedinDispatcher and sends them through the jobs
        // callback. A not-logged-in account gets no callback.
        @Override
        public void social00000049(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateJobs(int source)");

                        if (checkNetworkState()) {
                            if (mLinkedinDispatcher != null) {
                                // No else branch: when not logged in, nothing is logged or
                                // broadcast.
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    List<SNSJob> jobList = null;
                                    try {
                                        jobList = mLinkedinDispatcher.getJobs();
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }
                                    // Starts empty so that failures still send a list. The state
                                    // is 1, 60929 for a conversion failure, or 60931 for no
                                    // result.
                                    List<SocialNetworkJob> jobs = new ArrayList<SocialNetworkJob>();
                                    int stateCode;
                                    if (jobList != null) {
                                        try {
                                            jobs = Converter.convertJobs(jobList);
                                            stateCode = 1;
                                        } catch (ConvertDataException e) {
                                            stateCode = 60929;
                                            e.printStackTrace();
                                        }
                                    } else {
                                        stateCode = 60931;
                                    }

                                    broadcastJobsCallback(source, stateCode, jobs);
                                }
                            } else {
                                printNullPointerMsg("updateJobs", "mLinkedinDispatcher");
                            }
                        } else {
                            // Offline sends 57346 with an empty list.
                            broadcastJobsCallback(source, 57346, new ArrayList<SocialNetworkJob>());
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateJobs");
        }

        // Fetches bookmarked jobs, with the same rules and callback as updateJobs.
        @Override
        public void social00000050(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateJobBookmarks(int source)");

                        if (checkNetworkState()) {
                            if (mLinkedinDispatcher != null) {
                                UpdateResponse response = new UpdateResponse();
                                // As in updateJobs, a not-logged-in account gets no callback.
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    List<SNSJob> jobList = null;
                                    try {
                                        jobList = mLinkedinDispatcher.getJobBookmarks();
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }
                                    List<SocialNetworkJob> jobs = new ArrayList<SocialNetworkJob>();
                                    int stateCode;
                                    if (jobList != null) {
                                        try {
                                            jobs = Converter.convertJobs(jobList);
                                            stateCode = 1;
                                        } catch (ConvertDataException e) {
                                            stateCode = 60929;
                                            e.printStackTrace();
                                        }
                                    } else {
                                        stateCode = 60931;
                                    }

                                    broadcastJobsCallback(source, stateCode, jobs);
                                }
                            } else {
                                printNullPointerMsg("updateJobBookmarks", "mLinkedinDispatcher");
                            }
                        } else {
                            broadcastJobsCallback(source, 57346, new ArrayList<SocialNetworkJob>());
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateJobBookmarks");
        }

        // Sets or clears a job bookmark through mLinkedinDispatcher. The boolean callback uses
        // operation code 774.
        @Override
        public void social00000051(final int source, final String jobId, final boolean isBookmark) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, jobId, isBookmark) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "bookmarkJob(int source, String jobId, boolean isBookmark)");

                        // Read before the network check so the offline callback can report the id
                        // and the inverse state.
                        String mJobId = (String) params[0];
                        boolean mBookmark = (Boolean) params[1];
                        if (checkNetworkState()) {
                            if (mLinkedinDispatcher != null) {
                                // No else branch: when not logged in, nothing is logged or
                                // broadcast.
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    JobParameters jobParameters = new JobParameters();
                                    jobParameters.setId(mJobId);
                                    jobParameters.setIsBookmark(mBookmark);
                                    boolean isSuccess = false;
                                    try {
                                        isSuccess = mLinkedinDispatcher.bookmarkJob(jobParameters);
                                    } catch (SNSException e) {
                                        e.printStackTrace();
                                    }

                                    // The flag sent back is the requested state on success and its
                                    // inverse otherwise. Both carry state 1.
                                    if (isSuccess) {
                                        broadcastBooleanCallback(source,
                                                7,
                                                mJobId,
                                                774,
                                                1, mBookmark);
                                    } else {
                                        broadcastBooleanCallback(source,
                                                7,
                                                mJobId,
                                                774,
                                                1, !mBookmark);
                                    }
                                }
                            } else {
                                printNullPointerMsg("bookmarkJob", "mLinkedinDispatcher");
                            }
                        } else {
                            broadcastBooleanCallback(source,
                                    7,
                                    mJobId,
                                    774,
                                    57346, !mBookmark);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "bookmarkJob");

        }

        // Follows or unfollows a group post through mLinkedinDispatcher. The same flag rules
        // apply, with operation code 775.
        @Override
        public void social00000052(final int source, final String postId, final boolean isFollow) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, postId, isFollow) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "followPostOfGroup(int source, String postId, boolean isFollow)");

                        String mStreamId = (String) params[0];
                        boolean mFollow = (Boolean) params[1];
                        if (checkNetworkState()) {
                            if (mLinkedinDispatcher != null) {
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    // The follow request travels in a LikeParameters object, with
                                    // the flag in the like slot.
                                    LikeParameters likeParams = new LikeParameters(
                                            mStreamId,
                                            7,
                                            mFollow);
                                    boolean isSuccess = false;
                                    try {
                                        isSuccess = mLinkedinDispatcher.followPostOfGroup(likeParams);
                                    } catch (SNSException e) {
                                        e.printStackTrace();
                                    }
                                    if (isSuccess) {
                                        broadcastBooleanCallback(source,
                                                7,
                                                mStreamId,
                                                775,
                                                1, mFollow);
                                    } else {
                                        broadcastBooleanCallback(source,
                                                7,
                                                mStreamId,
                                                775,
                                                1, !mFollow);
                                    }
                                }
                            } else {
                                printNullPointerMsg("followPostOfGroup", "mLinkedinDispatcher");
                            }
                        } else {
                            broadcastBooleanCallback(source,
                                    7,
                                    mStreamId,
                                    775,
                                    57346, !mFollow);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "followPostOfGroup");
        }

        // Flags a group post through mLinkedinDispatcher. Results go out under source 256 with
        // operation code 519.
        @Override
        public void social00000053(final int source, final String postId, final String postCategoryFlag) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, postId, postCategoryFlag) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "flagPostOfGroup(int source, String postId, String postCategoryFlag)");

                        if (checkNetworkState()) {
                            if (mLinkedinDispatcher != null) {
                                ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
                                PostResponse postResponse = new PostResponse();
                                if (mLinkedinDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    String mPostId = ((String[]) params)[0];
                                    String mPostCategoryFlag = ((String[]) params)[1];

                                    // Either argument null ends in an error callback with 60931
                                    // and no engine call.
                                    if (mPostId != null && mPostCategoryFlag != null) {
                                        // valueOf needs the exact name of a PostCategoryFlag
                                        // constant. Any other text throws
                                        // IllegalArgumentException, answered like a null argument.
                                        PostCategoryFlag categoryFlag;
                                        try {
                                            categoryFlag = PostCategoryFlag.valueOf(mPostCategoryFlag);
                                        } catch (IllegalArgumentException e) {
                                            broadcastPostCallbackWithError(source, 519, 60931);
                                            return;
                                        }
                                        FlagParameters fp = new FlagParameters(
                                                mPostId,
                                                7,
                                                categoryFlag);
                                        boolean isSuccess = false;
                                        try {
                                            isSuccess = mLinkedinDispatcher.flagPostOfGroup(fp);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }

                                        // A thrown error and a false return both give 57631.
                                        int stateCode = isSuccess ? 1 :
                                                57631;

                                        responses.add(new ResponsePostId(256, mPostId,
                                                stateCode));

                                        broadcastPostCallback(256,
                                                519,
                                                mPostId, stateCode, postResponse);
                                    } else {
                                        broadcastPostCallbackWithError(
                                                source,
                                                519,
                                                60931);
                                    }
                                } else {
                                    printSourceNotLoginMsg("flagPostOfGroup",
                                            256);
                                }
                            } else {
                                printNullPointerMsg("flagPostOfGroup", "mLinkedinDispatcher");
                            }
                        } else {
                            broadcastPostCallbackWithError(
                                    source,
                                    519,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "flagPostOfGroup");
        }

        // Opens the network's own activity for a post, profile, event or album. Only sources 1 and
        // 32 are handled, and nothing is broadcast back.
        @Override
        public void social00000054(final int source, final String id, final int idType) throws RemoteException {
            String apiName = "openEngineActivity";

            switch (idType) {
                case 1:
                    apiName += "[ALBUM]";
                    break;
                case 7:
                    apiName += "[POST]";
                    break;
                case 8:
                    apiName += "[USER]";
                    break;
                case 10:
                    apiName += "[EVENT]";
                    break;
            }

            apiName += "(int source, String id, int idType)";

            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, id, idType) {
                    @Override
                    public void run() {


                        // Offline, the request is dropped without a callback.
                        if (checkNetworkState()) {
                            SocialNetworkOperation operation;
                            // An exact match on the source value. Anything other than 1 or 32
                            // returns at once.
                            switch (source) {
                                case 1:
                                    operation = mFacebookDispatcher;
                                    break;
                                case 32:
                                    operation = mSinaWeiboDispatcher;
                                    break;
                                default:
                                    return;
                            }

                            if (operation != null) {

                                // Sources other than 128 look up profiles under the wrapped
                                // account name.
                                String accountName = "ACCOUNT_SINGLE";
                                if (source != 128) {
                                    accountName = TransitDataManager.wrapAccountName(mContext, source, accountName);
                                }

                                if (operation.isLogin(accountName)) {
                                    String id = (String) params[0];
                                    int type = (Integer) params[1];

                                    // Unlike the other methods, the tracker event is sent only
                                    // after login is confirmed. It records the type number instead
                                    // of an API signature.
                                    SNSTracker.getInstance(mContext).sendEvent(
                                            Binder.getCallingPid(),
                                            source,
                                            SNSTracker.TRACKER.SERVICE_API.name(),
                                            String.valueOf(type));

                                    checkCurrentProfilesIsExist(source, accountName, 0);
                                    String currentLoginId = null;
                                    // The current user's id comes from the cached profile first,
                                    // then from a live getMyProfile call.
                                    final SocialNetworkUser user = (SocialNetworkUser) getSocialNetworkProfiles().get(accountName);
                                    if (user != null) {
                                        currentLoginId = user.getId();
                                    } else {
                                        SNSUser mSnsUser = null;
                                        try {
                                            mSnsUser = operation.getMyProfile(accountName);
                                        } catch (SNSException e) {
                                            e.printStackTrace();
                                        }

                                        checkCurrentProfilesIsExist(source, accountName, 0);

                                        if (mSnsUser != null) {
                                            currentLoginId = mSnsUser.getUserId();
                                        }
                                    }

                                    // Without a current user id no activity is opened.
                                    if (currentLoginId != null) {
                                        // Only types 7, 8, 10 and 1 open anything. Other types are
                                        // ignored silently.
                                        switch (type) {
                                            case 7:
                                                PostParameters pp = new PostParameters();
                                                pp.setPostId(id);
                                                pp.setPostType(7);
                                                pp.setUserId(currentLoginId);
                                                operation.openPostActivity(pp);
                                                break;
                                            case 8:
                                                UserParameters up = new UserParameters();
                                                up.setId(id);
                                                up.setIdType(8);
                                                operation.openProfileActivity(up);
                                                break;
                                            case 10:
                                                EventParameters ep = new EventParameters(id, currentLoginId);
                                                operation.openEventActivity(ep);
                                                break;
                                            case 1:
                                                AlbumParameters ap = new AlbumParameters();
                                                ap.setAlbumId(id);
                                                ap.setUserId(currentLoginId);

                                                operation.openAlbumActivity(ap);
                                                break;
                                        }
                                    } else {
                                        checkCurrentProfilesIsExist(source, accountName, 0);
                                        printNullPointerMsg("openEngineActivity", "currentLoginId");
                                    }
                                } else {
                                    printSourceNotLoginMsg("openEngineActivity", source);
                                }
                            } else {
                                printNullPointerMsg("openEngineActivity", "operation");
                            }
                        }
                    }
                });
            }

            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "openEngineActivity");

        }

        // Fetches the tags of one photo on exactly one source. Callbacks use operation code 279,
        // followed by a summary.
        @Override
        public void social00000032(final int source, final String photoId) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, photoId) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updatePhotoTags(int source, String photoId)");

                        if (checkNetworkState()) {
                            if (mSocialNetworkEngines != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                                        .get(String.valueOf(source));
                                if (mSocialNetworkEngine != null) {
                                    if (mSocialNetworkEngine.isLogin("ACCOUNT_SINGLE")) {
                                        String string = ((String[]) params)[0];

                                        int stateCode = 0;
                                        // The photo id is passed with id type 6.
                                        PhotoParameters param = new PhotoParameters();
                                        param.setId(string);
                                        param
                                                .setIdType(6);
                                        List<SNSPhotoTag> photoTags = null;
                                        try {
                                            photoTags = mSocialNetworkEngine.getPhotoTags(param);
                                        } catch (SNSException e) {
                                            stateCode = getErrorStateCode(e.getCode());
                                            e.printStackTrace();
                                        }

                                        // A null result is only logged. It does not change the
                                        // state code.
                                        if (photoTags == null) {
                                            printNullPointerMsg("updatePhotoTags", SocialNetworkSource.getSourceString(source) + " photoMap");
                                        }

                                        responses.add(new ResponseBoolean(source, stateCode));
                                        broadcastUpdateCallback(source,
                                                279,
                                                stateCode, updateResponse);
                                    } else {
                                        printSourceNotLoginMsg("updatePhotoTags", source);
                                    }
                                } else {
                                    printNullPointerMsg("updatePhotoTags", SocialNetworkSource.getSourceString(source) + " operation");
                                }
                                updateResponse.setAllToList(responses);
                                broadcastUpdateCallback(503,
                                        279,
                                        2, updateResponse);
                            } else {
                                printNullPointerMsg("updatePhotoTags", "mSocialNetworkEngines");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    279,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updatePhotoTags");
        }

        // Comments on an album through mFlickDispatcher whatever source was passed. Callbacks use
        // operation code 1539.
        @Override
        public void social00000055(final int source, final String albumId, final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, albumId, message) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "addAlbumComment(int source, String albumId, String message)");

                        if (checkNetworkState()) {
                            // Only the Flickr dispatcher is consulted. The source argument only
                            // addresses the callbacks.
                            if (mFlickDispatcher != null) {
                                if (mFlickDispatcher
                                        .isLogin("ACCOUNT_SINGLE")) {
                                    String mAlbumId = ((String[]) params)[0];
                                    String mMessage = ((String[]) params)[1];

                                    CommentParameters commentParams = new CommentParameters();
                                    commentParams.setId(mAlbumId);
                                    commentParams
                                            .setIdType(1);
                                    commentParams.setMessage(mMessage);

                                    int stateCode = 0;

                                    try {
                                        // true gives 1 and false gives 57631. A thrown error
                                        // leaves the state at 0.
                                        if (mFlickDispatcher
                                                .addAlbumComments(commentParams)) {
                                            stateCode = 1;

                                            // After a successful comment, the album is reloaded
                                            // under "ACCOUNT_SINGLE". That reload reports through
                                            // its own callback.
                                            social00000034(source,
                                                    "ACCOUNT_SINGLE",
                                                    mAlbumId);

                                        } else {
                                            stateCode = 57631;
                                        }
                                    } catch (SNSException e) {
                                        e.printStackTrace();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }

                                    // Sent after every logged-in attempt, with whatever state was
                                    // reached.
                                    broadcastCommentAddCallback(source,
                                            1539,
                                            stateCode);
                                } else {
                                    printSourceNotLoginMsg("addAlbumComment",
                                            2);
                                }
                            } else {
                                printNullPointerMsg("addAlbumComment", SocialNetworkSource.getSourceString(2) + " mFlickDispatcher");
                            }
                        } else {
                            broadcastCommentAddCallback(source,
                                    1539,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "addAlbumComment");
        }

        @Override
        public void social00000056(final int source, final String postId,
                                  final String message) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, postId, message) {
                    @Override
                    public void run() {
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "sharePost");
        }

        // Adds or removes a download request on the high-priority downloader. It runs directly in
        // the binder call, not through executeRunnable, and sends no callback.
        @Override
        public void social00000036(final int source, final int downloadType, final String id, final String accountName, final int idType, final String albumId)
                throws RemoteException {
            String apiName = "downloadSocialNetworkObject";
            if (downloadType == SocialNetworkManager.ADD_TO_STACK) {
                apiName += "[ADD_TO_STACK]";
            } else if (downloadType == SocialNetworkManager.REMOVE_FROM_STACK) {
                apiName += "[REMOVE_FROM_STACK]";
            }

            switch (idType) {
                case 1:
                    apiName += "[ALBUM]";
                    break;
                case 6:
                    apiName += "[PHOTO]";
                    break;
                case 7:
                    apiName += "[POST]";
                    break;
                case 8:
                    apiName += "[USER]";
                    break;
            }
            apiName += "(int source, int downloadType, String id, String accountName, int idType)";

            // The && checks permission before the network. Offline or denied requests are dropped
            // silently.
            if (isAccessPermissionAllow() && checkNetworkState()) {
                if (mSocialNetworkEngines != null) {
                    SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                            .get(String.valueOf(source));

                    if (mSocialNetworkEngine != null) {
                        // Login is checked for the caller's account on exactly one source.
                        if (mSocialNetworkEngine.isLogin(accountName)) {
                            // The downloader must exist before either branch uses it.
                            checkHighPiorityDownloader();
                            if (downloadType == SocialNetworkManager.ADD_TO_STACK) {
                                // This variant always passes 4 as the mask. The variant below
                                // forwards the caller's mask instead.
                                sHighPiorityDownloader.addToStackWithType(source, id, idType, albumId, 4);
                            } else if (downloadType == SocialNetworkManager.REMOVE_FROM_STACK) {
                                sHighPiorityDownloader.removeFromStackWithType(source, id, idType, albumId);
                            }
                        } else {
                            printSourceNotLoginMsg("downloadSocialNetworkObject", source);
                        }
                    } else {
                        printNullPointerMsg("downloadSocialNetworkObject", SocialNetworkSource.getSourceString(source) + " operation");
                    }
                } else {
                    printNullPointerMsg("downloadSocialNetworkObject", "mSocialNetworkEngines");
                }
            }

            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "downloadSocialNetworkObject");
        }

        // Same as the previous download method, except that the caller supplies the mask used when
        // adding.
        @Override
        public void social00000064(final int source, final int downloadType, final String id, final String accountName, final int idType, final String albumId, int mask)
                throws RemoteException {
            String apiName = "downloadSocialNetworkObject";
            if (downloadType == SocialNetworkManager.ADD_TO_STACK) {
                apiName += "[ADD_TO_STACK]";
            } else if (downloadType == SocialNetworkManager.REMOVE_FROM_STACK) {
                apiName += "[REMOVE_FROM_STACK]";
            }

            switch (idType) {
                case 1:
                    apiName += "[ALBUM]";
                    break;
                case 6:
                    apiName += "[PHOTO]";
                    break;
                case 7:
                    apiName += "[POST]";
                    break;
                case 8:
                    apiName += "[USER]";
                    break;
            }
            apiName += "(int source, int downloadType, String id, String accountName, int idType)";

            // Permission is checked first, then the network. Either failure ends the call without
            // a reply.
            if (isAccessPermissionAllow() && checkNetworkState()) {
                if (mSocialNetworkEngines != null) {
                    SocialNetworkOperation mSocialNetworkEngine = mSocialNetworkEngines
                            .get(String.valueOf(source));

                    if (mSocialNetworkEngine != null) {
                        if (mSocialNetworkEngine.isLogin(accountName)) {
                            checkHighPiorityDownloader();
                            if (downloadType == SocialNetworkManager.ADD_TO_STACK) {
                                // The caller's mask replaces the fixed 4 of the older variant.
                                // Removal ignores it.
                                sHighPiorityDownloader.addToStackWithType(source, id, idType, albumId, mask);
                            } else if (downloadType == SocialNetworkManager.REMOVE_FROM_STACK) {
                                sHighPiorityDownloader.removeFromStackWithType(source, id, idType, albumId);
                            }
                        } else {
                            printSourceNotLoginMsg("downloadSocialNetworkObject", source);
                        }
                    } else {
                        printNullPointerMsg("downloadSocialNetworkObject", SocialNetworkSource.getSourceString(source) + " operation");
                    }
                } else {
                    printNullPointerMsg("downloadSocialNetworkObject", "mSocialNetworkEngines");
                }
            }

            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "downloadSocialNetworkObject");
        }

        // Fetches private messages through mTencentWeiboDispatcher whatever source was passed.
        // "ME" selects the home timeline; any other value is taken as a user id.
        @Override
        public void social00000057(final int source, final String userId) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, userId) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateUserPrivateTimeline(int source, String userId)");

                        // Read before the network check because the offline callback also depends
                        // on the target.
                        String mTarget = ((String[]) params)[0];
                        if (checkNetworkState()) {
                            //===================================    TENCENT   WEIBO    ===========================================//
                            if (mTencentWeiboDispatcher != null) {
                                // Only the Tencent dispatcher is consulted. Callbacks always carry
                                // source 64.
                                if (mTencentWeiboDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    List<SNSPrivateMessage> snsPrivateMessages = null;

                                    try {
                                        // "ME" is matched exactly. Any other string, including a
                                        // different case, is sent to the user timeline.
                                        if ("ME".equals(mTarget)) {
                                            snsPrivateMessages = mTencentWeiboDispatcher.getPrivateMessagesHomeTimeline();

                                        } else {
                                            snsPrivateMessages = mTencentWeiboDispatcher.getPrivateMessagesUserTimeline(mTarget);
                                        }
                                    } catch (SNSException e) {
                                        getErrorStateCode(e.getCode());
                                        e.printStackTrace();
                                    }

                                    int stateCode;
                                    List<SocialNetworkMessage> socialNetworkMessageList = null;
                                    // Here a null engine result gives 57631, and a null conversion
                                    // result gives 60931.
                                    if (snsPrivateMessages != null) {
                                        try {
                                            socialNetworkMessageList = Converter.convertMessages(snsPrivateMessages);
                                            if (socialNetworkMessageList != null) {
                                                stateCode = 1;
                                            } else {
                                                stateCode = 60931;
                                            }

                                        } catch (ConvertDataException e) {
                                            stateCode = 60929;
                                            e.printStackTrace();
                                        }
                                    } else {
                                        stateCode = 57631;
                                    }

                                    // Operation 2817 answers the "ME" timeline and 2818 a user
                                    // timeline. Clients tell the two apart by this code.
                                    if ("ME".equals(mTarget)) {
                                        broadcastTimeLineCallback(64, 2817, socialNetworkMessageList,
                                                stateCode);
                                    } else {
                                        broadcastTimeLineCallback(64, 2818, socialNetworkMessageList,
                                                stateCode);
                                    }
                                } else {
                                    printSourceNotLoginMsg("updateUserPrivateTimeline", 64);
                                }
                            } else {
                                printNullPointerMsg("updateUserPrivateTimeline", "mTencentWeiboDispatcher");
                            }
                        } else {
                            // Offline sends 57346 with an empty list under the same operation code
                            // the target would have used.
                            if ("ME".equals(mTarget)) {
                                broadcastTimeLineCallback(64, 2817, new ArrayList<SocialNetworkMessage>(),
                                        57346);
                            } else {
                                broadcastTimeLineCallback(64, 2818, new ArrayList<SocialNetworkMessage>(),
                                        57346);
                            }
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateUserPrivateTimeline");
        }

        // Fetches friends' check-ins newer than the last stored one through mFacebookDispatcher,
        // then stores them. Reported with operation code 280.
        @Override
        public void social00000058(final int source) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Void>(source) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateAllFriendsCheckinInfo(int source)");

                        if (checkNetworkState()) {
                            if (mFacebookDispatcher != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    List<SNSCheckinPage> checkinPages = null;
                                    int stateCode = 0;
                                    try {
                                        CheckinParameters checkinParameters = new CheckinParameters();
                                        // The stored check-in for this source supplies the time
                                        // stamp the request starts from.
                                        SocialNetworkCheckin socialNetworkCheckinFacebook = TransitDataManager.getCheckin(
                                                mContext, source, null);
                                        long tempTimeStamp = 0;
                                        // With nothing stored, the time stamp stays 0.
                                        if (socialNetworkCheckinFacebook != null) {
                                            tempTimeStamp = socialNetworkCheckinFacebook.getCreatedTime();
                                        }
                                        checkinParameters.setTimestamp(tempTimeStamp);

                                        // elapsedRealtime is a monotonic clock, so the timing in
                                        // the log is not affected by wall-clock changes.
                                        long startUsingTimeNumber = SystemClock.elapsedRealtime();
                                        checkinPages = mFacebookDispatcher.getFreindsCheckinPlaceInfo(checkinParameters);
                                        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService","get checkins (" + (checkinPages == null ? 0 : checkinPages
                                                .size()) + ") from engine using " + (SystemClock.elapsedRealtime() -
                                                startUsingTimeNumber) + " ms");

                                    } catch (SNSException e1) {
                                        stateCode = getErrorStateCode(e1.getCode());
                                        e1.printStackTrace();
                                    }
                                    if (checkinPages != null) {
                                        try {
                                            final List<SocialNetworkCheckin> checkins = Converter.convertCheckins(checkinPages);
                                            AccountWrapper.wrapAll(mContext, source, checkins, "ACCOUNT_SINGLE");
                                            // Only the storage step is timed.
                                            long startUsingTimeNumber = SystemClock.elapsedRealtime();
                                            TransitDataManager.transitCheckins(mContext, checkins);
                                            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService","transit checkins data using " + (SystemClock.elapsedRealtime() -
                                                        startUsingTimeNumber) + " ms");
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
                                        printNullPointerMsg("updateAllFriendsCheckinInfo",
                                                "1 checkinInfoList");
                                    }
                                    // Recorded under the caller's source value, not 1.
                                    responses.add(new ResponseBoolean(source, stateCode));
                                    broadcastUpdateCallback(
                                            source,
                                            280,
                                            stateCode, updateResponse);
                                } else {
                                    printSourceNotLoginMsg("updateAllFriendsCheckinInfo",
                                            1);
                                }
                            } else {
                                printNullPointerMsg("updateAllFriendsCheckinInfo",
                                        "mFacebookDispatcher");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    280,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateAllFriendsCheckinInfo");
        }

        // Fetches the profiles of the given user ids through mFacebookDispatcher and stores them.
        // Reported with operation code 281.
        @Override
        public void social00000059(final int source, final List<String> userIds) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, Object>(source, userIds) {
                    @Override
                    public void run() {
                        SNSTracker.getInstance(mContext).sendEvent(
                                Binder.getCallingPid(),
                                source,
                                SNSTracker.TRACKER.SERVICE_API.name(),
                                "updateUserProfiles(int source, List<String> userIds)");
                        if (checkNetworkState()) {
                            if (mFacebookDispatcher != null) {
                                ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
                                UpdateResponse updateResponse = new UpdateResponse();
                                if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
                                    // An unchecked cast. The list is whatever the binder delivered
                                    // for userIds, and it may be null.
                                    List<String> mUserIds = (List<String>) params[0];
                                    List<SNSUser> snsUsers = null;
                                    int stateCode = 0;
                                    try {
                                        // The ids go to the Facebook dispatcher whatever source
                                        // was passed.
                                        snsUsers = mFacebookDispatcher.getUserList(mUserIds);
                                    } catch (SNSException e1) {
                                        stateCode = getErrorStateCode(e1.getCode());
                                        e1.printStackTrace();
                                    }
                                    if (snsUsers != null) {
                                        try {
                                            final List<SocialNetworkUser> socialNetworkUsers = Converter.convertUsers(snsUsers);
                                            AccountWrapper.wrapAll(mContext, source, socialNetworkUsers, "ACCOUNT_SINGLE");
                                            TransitDataManager.transitUsers(mContext, socialNetworkUsers);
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
                                        printNullPointerMsg("updateUserProfiles",
                                                "1 snsUsers");
                                    }
                                    responses.add(new ResponseBoolean(source, stateCode));
                                    broadcastUpdateCallback(
                                            source,
                                            281,
                                            stateCode, updateResponse);
                                } else {
                                    printSourceNotLoginMsg("updateUserProfiles",
                                            1);
                                }
                            } else {
                                printNullPointerMsg("updateUserProfiles", "mFacebookDispatcher");
                            }
                        } else {
                            broadcastUpdateCallbackWithError(
                                    source,
                                    281,
                                    57346);
                        }
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateUserProfiles");
        }



        @Override
        public void social00000000(int source, final String accountName) throws RemoteException {
            if (isAccessPermissionAllow()) {
                executeRunnable(new MyRunnable<Integer, String>(source, accountName) {
                    @Override
                    public void run() {
                    }
                });
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "cleanData");
        }

        @Override
        public void social00000060(ISocialNetworkManagerCallback callback) throws RemoteException {
            if (isAccessPermissionAllow()) {
                // Only callbacks registered here receive the broadcasts. A denied caller is not
                // registered and never hears back.
                mRemoteCallback.register(callback);
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "registerCallback");
        }

        @Override
        public void social00000061(ISocialNetworkManagerCallback callback) throws RemoteException {
            if (isAccessPermissionAllow()) {
                // Unregistering a callback that was never registered has no effect.
                mRemoteCallback.unregister(callback);
            }
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "unregisterCallback");
        }

        // Checks the client's framework version against the server entry of VERSION_MAP. It
        // answers every caller, with no permission check.
        @Override
        public Version social00000062(String packageName, Version clientVersion) throws RemoteException {

            // The server's version is the entry at key 38.
            Version serverVersion = VersionControlManager.VERSION_MAP.get(38);

            // The client's version is compared with the server's, not the other way round.
            boolean checkResult = VersionControlManager.isVersionCompatible(clientVersion, serverVersion);
            if (checkResult == true) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Framework and server version check pass!");
            } else {
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "Framework and server version is not match!(" + packageName + ")");

                // On a mismatch the client gets the entry at key 0 back instead of its own
                // version.
                clientVersion = VersionControlManager.VERSION_MAP.get(0);

            }
            // On success the client's own version object is returned unchanged.
            return clientVersion;
        }


        // Delegates the compatibility check to VersionControlManager, with no permission check.
        @Override
        public int social00000063(String packageName, int majorVersion, int minorVersion,
                                  String releaseDate)
                throws RemoteException {

            // A null package name or release date skips the check.
            if (packageName != null && releaseDate != null) {
                return VersionControlManager.isClientVersionCompatible(majorVersion,
                        minorVersion, releaseDate, packageName);
            }
            // -1 is the result for a missing package name or release date.
            return -1;
        }

    };

	//***************update photo***************
	private int triggerPhotoUpdate(int source, String accountName, String photoId) {
		// Returns 1 only when the fetch, conversion, account wrapping and transit all succeed.
		// Each failure stage has its own code: 60929 for conversion, 60930 for transit and 60932
		// for account wrapping.
		int stateCode = 0;
		if (checkNetworkState()) {
			if (mSocialNetworkEngines != null) {
				// Engines are keyed by the decimal string of the source. For example, source 32 is
				// looked up as "32".
				SocialNetworkOperation engine = mSocialNetworkEngines
						.get(String.valueOf(source));
				if (engine != null) {
					PhotoParameters pp = new PhotoParameters();
					pp.setId(photoId);
					pp.setIdType(6);
					pp.setAccountId(accountName);
					ParameterWrapper.wrap(mContext, source, pp);
					SNSMedia media = null;
					try {
						media = engine.getPhoto(pp);
					} catch (SNSException e) {
						// The result of getErrorStateCode is not kept. After an SNSException,
						// media stays null and the method returns 60931.
						getErrorStateCode(e.getCode());
						e.printStackTrace();
					}
					if (media != null) {
						try {
							SocialNetworkMedia snp = Converter
									.convertMedia(media);
							AccountWrapper.wrap(mContext, source, snp,
									accountName);
							TransitDataManager.transitMedia(mContext, snp);
							stateCode = 1;
						} catch (ConvertDataException e) {
							stateCode = 60929;
							e.printStackTrace();
						} catch (TransitDataException e) {
							stateCode = 60930;
							e.printStackTrace();
						}catch (AccountWrapException e) {
							stateCode = 60932;
							e.printStackTrace();
						}
					} else {
						stateCode = 60931;
					}

				} else {
					// A missing engine gives the same 60931 as an empty fetch. This includes the
					// case where onCreate stopped early for missing permissions, which leaves the
					// map empty.
					stateCode = 60931;
				}
			} else {
				stateCode = 60931;
			}
		} else {
			// 57346 is returned before any engine or dispatcher is touched whenever no network
			// reports itself connected.
			stateCode = 57346;
		}
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerPhotoUpdate");
		return stateCode;
	}

	private int triggerFacebookVideoUpdate(int source, String accountName,
			String videoId) {
		int stateCode = 0;
		if (checkNetworkState()) {
			// The Facebook dispatcher is used whatever the source. Source only decides how
			// parameters and the result are wrapped. The dispatcher stays null when onCreate
			// stopped for missing permissions, which leads to 60931.
			if (mFacebookDispatcher != null) {
				VideoParameters vp = new VideoParameters();
				vp.setId(videoId);
				ParameterWrapper.wrap(mContext, source, vp);
				SNSMedia media = null;
				try {
					media = mFacebookDispatcher.getVideo(vp);
				} catch (SNSException e) {
					getErrorStateCode(e.getCode());
					e.printStackTrace();
				}
				if (media != null) {
					try {
						SocialNetworkMedia snm = Converter.convertMedia(media);
						AccountWrapper.wrap(mContext, source, snm, accountName);
						TransitDataManager.transitMedia(mContext, snm);
						stateCode = 1;
					} catch (ConvertDataException e) {
						stateCode = 60929;
						e.printStackTrace();
					} catch (TransitDataException e) {
						stateCode = 60930;
						e.printStackTrace();
					}catch (AccountWrapException e) {
						stateCode = 60932;
						e.printStackTrace();
					}
				} else {
					stateCode = 60931;
				}
			} else {
				stateCode = 60931;
			}
		} else {
			stateCode = 57346;
		}
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerFacebookVideoUpdate");
		return stateCode;
	}

	//***************update comment parent***************
	private void triggerCommentParentUpdate(int source, String commentId) {
		// Precondition: a comment with this id must already be stored for this source, and its
		// class must match the source's case below. A null comment or a different class throws
		// from the casts, and only RemoteException is caught here.
		SocialNetworkComment snc = TransitDataManager.getComment(
				mContext, source, commentId);
		try {
			SocialNetworkStreamItem item = null;
			SocialNetworkMedia media = null;
			switch (source) {
			
			// Sources 1 and 8 can have a stream item or a photo as parent. Any other parent type
			// leaves both null, and nothing is requested.
			case 1:
				DetailFacebookComment dfc = (DetailFacebookComment) snc;
				if (SocialNetworkComment.CommentParentType.STREAMITEM == dfc.getParentType()) {
					item = TransitDataManager.getStreamItem(mContext, source,
							dfc.getParentId());
				} else if (SocialNetworkComment.CommentParentType.PHOTO == dfc.getParentType()) {
					// The photo is looked up with the same id type, 6, that triggerPhotoUpdate
					// uses when it stores photos.
					PhotoParameters photoParameters = new PhotoParameters(
							dfc.getParentId(), 6,
							-1, -1);
					media = TransitDataManager.getMedia(mContext, source,
							photoParameters);
				}
				break;
			// These sources only record a stream item id, so their parent is always looked up as a
			// stream item.
			case 32:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailSinaComment) snc).getStreamItemId());
				break;
			case 4:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailPlurkComment) snc).getStreamItemId());
				break;
			case 8:
				DetailRenrenComment drc = (DetailRenrenComment) snc;
				if (SocialNetworkComment.CommentParentType.STREAMITEM == drc.getParentType()) {
					item = TransitDataManager.getStreamItem(mContext, source,
							drc.getParentId());
				} else if (SocialNetworkComment.CommentParentType.PHOTO == drc.getParentType()) {
					PhotoParameters photoParameters = new PhotoParameters(
							drc.getParentId(), 6,
							-1, -1);
					media = TransitDataManager.getMedia(mContext,
							source, photoParameters);
				}
				break;
			case 64:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailTencentComment) snc).getStreamItemId());
				break;
			case 256:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailLinkedinComment) snc).getStreamItemId());
				break;
			// An unknown source leaves both item and media null, so no request is made.
			default:
				break;
			}
			// A stream item parent takes priority over a photo parent. Only one request is ever
			// made per call.
			if (item != null) {
				iBinder.social00000030(source,item.getId(),new CommentTimeLimitation(-1, -1));
			} else if (media != null) {
				if (media != null) {
					iBinder.social00000031(source,"ACCOUNT_SINGLE",media.getId(),new CommentTimeLimitation(-1, -1));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	//***************broadcast callback***************
	private synchronized void broadcastLoginCallback(int source,
			String accountNmae, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000001(source, accountNmae, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastUpdateCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastLogoutCallback(int source,
			String accountName, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000002(source, accountName, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastLogoutCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	/**
	 * Reports one error to every source bit set in the mask. The same lock is re-entered by the
	 * nested broadcast calls, and each of those finishes its own pass before the next one begins.
	 */
	private synchronized void broadcastUpdateCallbackWithError(
			int source,
			int updateListenerType,
			int stateCode) {
		
		ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
		UpdateResponse ur = new UpdateResponse();

		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			// source is a bit mask. An entry matches only when all of its bits are set. For
			// example, with mask 33, entries 1 and 32 match and entry 4 does not.
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				responseBooleanList.add(new ResponseBoolean (SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
				// One broadcast goes out per matching bit, and each carries the whole mask. The
				// response object is shared by all of them.
				broadcastUpdateCallback(source, updateListenerType, stateCode, ur);
			}
		}
		ur.setAllToList(responseBooleanList);
		// The last broadcast is sent under 503 and carries the per-source list collected above.
		broadcastUpdateCallback(503, updateListenerType, stateCode, ur);
	}

	private synchronized void broadcastUpdateCallback(
			int source,
			int updateListenerType,
			int stateCode,
			UpdateResponse updateResponse) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000003(source, updateListenerType, stateCode, updateResponse);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastUpdateCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastPostCallbackWithError(int source,
			int postListenerType, int stateCode) {
		ArrayList<ResponsePostId> responsePostIdList = new ArrayList<ResponsePostId>();
		PostResponse pr = new PostResponse();

		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				// Failed posts carry "NONE" in place of a post id, both per source and in the
				// final 503 broadcast.
				responsePostIdList.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i] ,"NONE", stateCode));
				broadcastPostCallback(source, postListenerType, "NONE", stateCode , pr);
			}
		}
		pr.setAllToList(responsePostIdList);
		broadcastPostCallback(503, postListenerType, "NONE", stateCode, pr);
	}

	private synchronized void broadcastPostCallback(int source, int postListenerType, String postId, int stateCode , PostResponse postResponse) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000004(source, postListenerType, postId, stateCode, postResponse);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastPostCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}
	//***************others callback***************
	private synchronized void broadcastBooleanCallback(int source,
			int idType, String id, int likeListenerType,
			int stateCode, boolean tfValue) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000005(source, idType, id, likeListenerType, stateCode, tfValue);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastLikeCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastNearPlaceCallback(int source, int stateCode, double sourceLatitude,
			double sourceLongitude, List<SocialNetworkLocation> locationList) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000006(source, stateCode, sourceLatitude, sourceLongitude, (locationList));
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastNearPlaceCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastJobsCallback(int source, int stateCode, List<SocialNetworkJob> jobList){
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000007(source, stateCode, (jobList));
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastJobsCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastCheckinCallback(int source, int stateCode, String id){
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000008(source, stateCode, id);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastCheckinCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastCommentAddCallback(int source,
			int commitAddListenerType, int stateCode) {

		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000009(source, commitAddListenerType, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastCommentAddCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastTimeLineCallback(int source,
			int updateListenerType, List<SocialNetworkMessage> messageList, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		// Messages are converted once and the same list is sent to every client. A null or empty
		// input gives an empty list, never null, and null entries are dropped.
		List<ParcelableSocialNetworkMessage>	psnm = new ArrayList<ParcelableSocialNetworkMessage>();
		if ((messageList != null) && (!messageList.isEmpty())) {
			for (SocialNetworkMessage snm: messageList) {
				if (snm != null)
					psnm.add(new ParcelableSocialNetworkMessage(snm));
			}
		}
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000010(source, updateListenerType, psnm, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastTimeLineCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastImageDownloadedCallback(
			boolean isSuccess, int imageType, String url) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000011(isSuccess, imageType, url);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastImageDownloadedCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	@Override
	public void onCreate() {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onCreate");
		
		// The map is created before the permission check, so it is non-null even when
		// initialisation stops early. In that case it stays empty.
		mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();
		
		ArrayList<String> needPermissions = new ArrayList<String>();
		for (String permission : Constants.AZS_PERMISSIONS) {
			if(ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED){
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
				needPermissions.add(permission);
			}
		}

		// if some permission is still not granted, start PermissionActivity to request it again
		if(!needPermissions.isEmpty()){
			// prevent PermissionActivity from being opened twice
			boolean isChecked = SharedPrefUtils.PERMISSION_CHECK.isChecked(mContext);
			if(!isChecked){
				Intent i = new Intent(mContext, PermissionActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
				// context such as a service.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("azs_request_permissions_key", needPermissions);
				mContext.startActivity(i);
				SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, true);
			}
			// On this path no engines, dispatcher or executor are set up. Calls then fail with
			// 60931, or with false from executeRunnable.
			super.onCreate();
		}else{
			checkObjectDownloader();

			checkHighPiorityDownloader();
			initEngines();
			getExecutor();
			super.onCreate();
			checkAllSourceProfile();
			setStrictMode();
		}
	}

	private void setStrictMode() {
	}

	/**
	 * Created lazily with a fixed three threads, so at most three jobs run at once. Further jobs
	 * wait in the queue.
	 */
	private ExecutorService getExecutor() {
		if (mThreadPoolExecutor == null) {
			mThreadPoolExecutor = Executors.newFixedThreadPool(
					3, sThreadFactory);
		}
		return mThreadPoolExecutor;
	}

	private boolean executeRunnable(Runnable r) {
		ExecutorService executor = getExecutor();
		boolean executed = false;
		// A shut-down executor rejects work, so false means the runnable was never queued and will
		// not run.
		if ((executor != null) && (!executor.isShutdown())) {
			executor.execute(r);
			executed = true;
		}
		return executed;
	}

	private ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private boolean checkNetworkState() {
		ConnectivityManager cm = getConnectivityManager();
		// Any single connected network counts as online. Null entries and a null array are treated
		// as no connection.
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		if (networkInfos != null) {
			for (NetworkInfo ni : networkInfos) {
				if (ni != null && ni.isConnected()) {
					return true;
				}
			}
		}
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "Network is unavailable");
		return false;
	}
	/**
	 * The handler is registered only when the instance is first fetched, so repeated calls do not
	 * register it twice.
	 */
	private void checkObjectDownloader() {
		if (sObjectDownloader == null) {
			sObjectDownloader = ObjectDownloader.getInstance(mContext);
			sObjectDownloader.registerDownloadHandler(mObjectDownloadHandler);
		}
	}

	private void checkHighPiorityDownloader() {
		if (sHighPiorityDownloader == null) {
			sHighPiorityDownloader = HighPriorityDownloader
					.getInstance(mContext);
		}
	}

	private void cleanDownloadObjectBySource(int source, String accountName) {
		if (accountName == null) {
			// Downloaders are keyed by account name, so a null name is replaced with a fixed
			// placeholder key.
			accountName = new String("ACCOUNT_NULL");
		}
		checkObjectDownloader();
		sObjectDownloader.deleteAccount(source, accountName);
		checkHighPiorityDownloader();
		sHighPiorityDownloader.deleteAccount(source, accountName);
	}

	/**
	 * The engine of one network through its static getInstance(Context), found by class name; a
	 * network whose engine is not in the build (or fails to start) gets none and answers as not
	 * logged in.
	 */
	private <T extends SocialNetworkOperation> T createEngine(String className, Class<T> type) {
		try {
			Object engine = Class.forName(className).getMethod("getInstance", Context.class).invoke(null, mContext);
			return type.isInstance(engine) ? type.cast(engine) : null;
		} catch (Exception e) {
			com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "no engine " + className + ": " + e);
			return null;
		}
	}

	// Engines are keyed by the string form of their source id.
	private void initEngines() {
		this.mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();

		mFacebookDispatcher = createEngine("com.teltario.socialnetwork.facebook.FacebookDispatcher", FacebookEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(1), mFacebookDispatcher);
		mFlickDispatcher = createEngine("com.teltario.socialnetwork.flickr.FlickrDispatcher", FlickrEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(2), mFlickDispatcher);
		mPlurkDispatcher = createEngine("com.teltario.socialnetwork.plurk.PlurkDispatcher", PlurkEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(4), mPlurkDispatcher);
		mSinaWeiboDispatcher = createEngine("com.teltario.socialnetwork.weibo.SinaWeiboDispatcher", SinaWeiboEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(32), mSinaWeiboDispatcher);
		mTwitterDispatcher = createEngine("com.teltario.socialnetwork.twitter.TwitterDispatcher", TwitterEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(16), mTwitterDispatcher);
		mGooglePlusDispatcher = createEngine("com.teltario.socialnetwork.googleplus.GooglePlusApi", GooglePlusEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(128), mGooglePlusDispatcher);
		mLinkedinDispatcher = createEngine("com.teltario.socialnetwork.linkedin.LinkedinDispatcher", LinkedinEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(256), mLinkedinDispatcher);
		mTencentWeiboDispatcher = createEngine("com.teltario.socialnetwork.tencentweibo.TencentWeiboDispatcher", TencentWeiboEngineInterface.class);
		this.mSocialNetworkEngines.put(String.valueOf(64), mTencentWeiboDispatcher);
	}

	private void checkAllSourceProfile() {
		int sourceMask = 0;
		// Every entry in SOURCE_ARRAY is either refreshed per account here or folded into the
		// single-account mask.
		for (int idx = 0; idx < SocialNetworkSource.SOURCE_ARRAY.length; idx++) {
			int currentSource = SocialNetworkSource.SOURCE_ARRAY[idx];
			if (MultiAccountManager.isSourceSupportMultiAccount(currentSource)) {
				// multi accounts source
				ArrayList<String> accountNameList = MultiAccountManager.getMultiAccountName(mContext, currentSource);
				if (accountNameList != null && !accountNameList.isEmpty()) {
					for (String accountName : accountNameList) {
						updateMyProfile(currentSource, accountName, 0);
					}
				}
			} else {
				// Single account source
				sourceMask = sourceMask | currentSource;
			}
		}
		String accountName = "ACCOUNT_SINGLE";
		// All single-account sources share the one cache key "ACCOUNT_SINGLE", so the combined
		// refresh runs only when nothing is stored under it. The mask can be 0 if every source
		// supports multiple accounts.
		checkCurrentProfilesIsExist(sourceMask, accountName, 0);
	}

	private HashMap<String, SocialNetworkUser> getSocialNetworkProfiles() {
		// Created lazily, so callers never get null back.
		if (mSocialNetworkCurrentProfiles == null) {
			mSocialNetworkCurrentProfiles = new HashMap<String, SocialNetworkUser>();
		}
		return mSocialNetworkCurrentProfiles;
	}

	/**
	 * The cache is keyed by the wrapped account name (Google's plain name), as the profile refresh
	 * stores it, so a cached profile of this source and account skips the refresh.
	 */
	private void checkCurrentProfilesIsExist(int source, String accountName, int triggerFrom) {
		String key = source != 128 ? TransitDataManager.wrapAccountName(mContext, source, accountName) : accountName;
		if (getSocialNetworkProfiles().get(key) == null) {
			updateMyProfile(source, accountName, triggerFrom);
		}
	}

	private String getAccountName(int source, String inputAccountName) {
		String accountName = null;
		if (source != 128) {
			accountName = TransitDataManager.wrapAccountName(mContext, source, inputAccountName);
		} else {
			accountName = inputAccountName;
		}
		// A result of "ACCOUNT_SINGLE" after wrapping means the wrap failed. It is only logged and
		// still returned.
		if (accountName.equals("ACCOUNT_SINGLE")) {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "accountName wrap fail");
		}
		return accountName;
	}

	private String getCurrentUserId(int source, String accountName, SocialNetworkOperation operation) {
		String usetId = null;
		checkCurrentProfilesIsExist(source, accountName, 0);
		// The refresh started above may not have filled the cache yet, so a miss still falls
		// through to the direct engine query.
		if (getSocialNetworkProfiles().get(accountName) != null) {
			usetId = getSocialNetworkProfiles().get(accountName).getId();
		} else {
			SNSUser myProfile = null;
			try {
				// The fallback always asks the engine for "ACCOUNT_SINGLE", whatever accountName
				// was passed. On SNSException a logout is requested and null is returned.
				myProfile = operation.getMyProfile("ACCOUNT_SINGLE");
			} catch (SNSException e) {
				logout(source, accountName);
			}
			if (myProfile != null) {
				usetId = myProfile.getUserId();
			}
			checkCurrentProfilesIsExist(source, "ACCOUNT_SINGLE", 0);
		}
		return usetId;
	}

	@Deprecated
	private int getErrorStateCode(ERROR_CODE error) {
		// This is the same mapping as convertEngineErrorCodeAndProcess, but it never triggers a
		// logout.
		int stateCode = 0;
		switch (error) {
		case TOKEN_EXPIRED:
			stateCode = 57617;
			break;
		case PASSWORD_CHANGED:
			stateCode = 57618;
			break;
		case UNAUTHORIZATION:
			stateCode = 57619;
			break;
		case UNKNOW_ERROR:
			stateCode = 57631;
			break;
		default:
			break;
		}
		return stateCode;
	}

	private String convertIdtoAccountNameIfNeeded(int source, String id) {
		if (id == null) {
			return "ACCOUNT_SINGLE";
		}
		switch (source) {
		 // Source 128 has no break, so it falls through to default and the id returned is the
		 // converted one; every other source returns the id unchanged.
		 case 128:
			 id = this.mGooglePlusDispatcher.getAccountIDByUnknowID(id);
		default:
			return id;
		}
	}

	// Maps an engine error to a callback state code and forces a logout where needed.
	private int convertEngineErrorCodeAndProcess(int source, ERROR_CODE error, String accountName) {
		// Error codes with no mapping leave the state code at 0.
		int stateCode = 0;
		switch (error) {
		case TOKEN_EXPIRED:
			stateCode = 57617;
			break;
		case PASSWORD_CHANGED:
			stateCode = 57618;
			break;
		case UNAUTHORIZATION:
			stateCode = 57619;
			break;
		case UNKNOW_ERROR:
			stateCode = 57631;
			break;
		default:
			break;
		}
		// Every error except UNKNOW_ERROR forces a logout, including errors with no mapped code
		// that return 0.
		if (error != ERROR_CODE.UNKNOW_ERROR) { // If UNKNOW_ERROR, don't force logout.
			SocialNetworkManagerService.this.logout(source, accountName);
		}
		return stateCode;
	}

	private boolean isObjectNotNull(int source, Object object, String methodName, String nullObjectName) {
		boolean isNotNull = true;
		if (object == null) {
			printNullPointerMsg(source, methodName, nullObjectName);
			isNotNull = false;
		}
		return isNotNull;
	}

	/**
	 * Logs the reason when not logged in, so callers can return quietly.
	 */
	private boolean isEngineLogin(int source, String accountName, String methodName) {
		boolean isLogin = false;
		if (isLogin(source, accountName)) {
			isLogin = true;
		} else {
			printSourceNotLoginMsg(source, accountName, methodName);
		}
		return isLogin;
	}

	private void printNullPointerMsg(int source, String methodName, String nullObjectName) {
		String sourceName = SocialNetworkSource.getSourceString(source);
		// An unknown source is logged as its number. A value that is not a single source bit is
		// logged as "SourceMask".
		if (sourceName == null) {
			sourceName = String.valueOf(source);
		} else if (!SocialNetworkSource.checkInputMaskIsSingle(source)) {
			sourceName = "SourceMask";
		}
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch NullPointException in " + nullObjectName + "(" + sourceName + ")");
	}

	private void printSourceNotLoginMsg(int source, String accountName, String methodName) {
		String sourceName = SocialNetworkSource.getSourceString(source);
		// Only source 128 includes the account name, since its names are per account rather than
		// wrapped.
		if (source != 128) {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
					methodName + " catch Error: " + sourceName + " is not login.");
		} else {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
					methodName + " catch Error: " + sourceName + "account " + accountName + " is not login.");
		}
	}

	private void printNullPointerMsg(String methodName, String nullObjectName) {
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch NullPointException in " + nullObjectName);
	}

	private void printSourceNotLoginMsg(String methodName, int source) {
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch Error: " + SocialNetworkSource.getSourceString(source) + " is not login.");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onBind");
		return iBinder;
	}

	private void login(int source, String accountName) {
		MyRunnable<Integer, String> loginRunnable = new MyRunnable<Integer, String>(source, accountName) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), this.source,
						SNSTracker.TRACKER.SERVICE_API.name(), "login(int source, String accountName)");
				String accountName = this.params[0];
				if (checkNetworkState()) {
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(this.source));
					if (isObjectNotNull(this.source, operation, "login", "operation") &&
							isObjectNotNull(this.source, accountName, "login", "accountName")) {
						operation.login(accountName, mLoginListener);
					}
				} else {
					// With no network, the engine is never called and the failure code goes
					// straight to the callback.
					broadcastLoginCallback(this.source, accountName, 57346);
				}
			}
		};
		executeRunnable(loginRunnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "login");
	}

	private void logout(int source, String accountName) {
		MyRunnable<Integer, String> logoutRunnable = new MyRunnable<Integer, String>(source, accountName) {
			@Override
			public void run() {
				String accountName = this.params[0];
				if (checkNetworkState()) {
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(this.source));
					if (isObjectNotNull(this.source, operation, "logout", "operation")) {
						if (isObjectNotNull(this.source, accountName, "logout", "accountName")) {
							com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Logout : " + accountName);
							// Google+ account names are used unwrapped.
							if (this.source != 128) {
								// From here on, the wrapped name is the key for the engine logout,
								// the DB delete, the profile cache and the downloaders.
								accountName = TransitDataManager.wrapAccountName(mContext, this.source, accountName);
							}
							operation.logout(accountName);
							try {
								com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
										"Delete DB account=" + accountName + " | source=" + this.source);
								TransitDataManager.deleteAccount(mContext, this.source, accountName);
							} catch (TransitDataException e) {
								// A failed DB delete is only printed, and the remaining cleanup
								// still runs.
								e.printStackTrace();
							}
							getSocialNetworkProfiles().remove(accountName);
							cleanDownloadObjectBySource(this.source, accountName);
							syncGalleryDB(this.source, accountName, "ipc logout");
						}
						// Sent whenever an engine exists, even if accountName was null and no
						// cleanup ran.
						broadcastLogoutCallback(this.source, accountName, 1);
					}
				} else {
					if (accountName == null) {
						// Same placeholder as cleanDownloadObjectBySource, so a callback never
						// carries a null account name.
						accountName = "ACCOUNT_NULL";
					}
					broadcastLogoutCallback(this.source, accountName, 57346);
				}
			}
		};
		executeRunnable(logoutRunnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout");
	}

	private boolean isLogin(int source, String accountName) {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "isLogin");
		boolean isLogin = false;
		SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
		if (isObjectNotNull(source, operation, "isLogin", "operation") &&
				isObjectNotNull(source, accountName, "isLogin", "accountName")) {
			isLogin = operation.isLogin(accountName);
		}
		return isLogin;
	}

	private CurrentLoginResponse currentLogin() {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "currentLogin");
		CurrentLoginResponse clResponse = null;
		// Returns null when offline or when no engines are registered. The source value passed
		// here is used only in the log message.
		if (checkNetworkState() && isObjectNotNull(503, mSocialNetworkEngines, "currentLogin", "mSocialNetworkEngines")) {
			if (!this.mSocialNetworkEngines.isEmpty()) {
				ArrayList<ResponseLoginState> rlsList = new ArrayList<ResponseLoginState>();
				for (int idx = 0; idx < SocialNetworkSource.COUNT; idx++) {
					int source = SocialNetworkSource.SOURCE_ARRAY[idx];
					SocialNetworkOperation operation = this.mSocialNetworkEngines.get(String.valueOf(source));

					if (isObjectNotNull(source, operation, "currentLogin", "operation")) {
						if (MultiAccountManager.isSourceSupportMultiAccount(source)) {
							ArrayList<String> accountNameList = MultiAccountManager.getMultiAccountName(mContext, source);
							if (accountNameList != null && !accountNameList.isEmpty()) {
								for (String accountName : accountNameList) {
									ResponseLoginState rls;
									// A null name in the multi-account list is reported as state
									// 255 without querying the engine.
									if (accountName == null) {
										rls = new ResponseLoginState(source, 255, accountName);
									} else {
										rls = getLoginState(source, operation, accountName);
									}
									if (rls != null) rlsList.add(rls);
								}
							}
						} else {
								// Single-account sources are queried with a null account name.
								ResponseLoginState rls = getLoginState(source, operation, null);
								if (rls != null) rlsList.add(rls);
						}
					} else {
						// A source with no registered engine is also reported as state 255.
						ResponseLoginState rls = new ResponseLoginState(source, 255);
						if (rls != null) rlsList.add(rls);
					}
				}

				clResponse = new CurrentLoginResponse(rlsList);
			}
		}
		return clResponse;
	}

	private ResponseLoginState getLoginState(int source,
			SocialNetworkOperation operation, String accountName) {
		ResponseLoginState loginState;
		boolean isLogin = operation.isLogin(accountName);
		if (isLogin) {
			// State 1 means logged in and 2 means not logged in.
			loginState = new ResponseLoginState(source, 1, accountName);
		} else {
			loginState = new ResponseLoginState(source, 2, accountName);
		}
		return loginState;
	}

	private void updateMyProfile(int source, String accountName, int triggerFrom) {
		MyRunnable<Integer, Object> runnable = getUpdateMyProfileRunnable(source, accountName, triggerFrom, "updateMyProfile");
		executeRunnable(runnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateMyProfile, triggerFrom = " + triggerFrom);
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
    
    /**
     * @ingroup SNM
     * 
     * @brief
     * A heavy, high level API for updating the friends wall.
     * The request is posted to all the selected engines that are logged in.
     * */
    private void updateFriendWall(final int source, final String userId, final StreamTimeLimitation limitation, final int triggerFrom) {
        
        Runnable runnable = new MyRunnable<Integer, Object>(source, userId, limitation){
            @Override
            public void run() {
                // track request
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom)");
            
                if (checkNetworkState()) {
                    // When the engine map is null nothing is broadcast, not even the aggregate
                    // response below.
                    if (isObjectNotNull(source, mSocialNetworkEngines, "updateFriendWall", "mSocialNetworkEngines")) {
                        ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                            int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
                            // source is a bit mask, and each engine runs only when its own bit is
                            // set. For example source 17 (1 | 16) matches current sources 1 and 16
                            // but not 4.
                            if ((source & currentSource) == currentSource) {
                                SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
                                String accountName = "ACCOUNT_SINGLE";
                                // A source whose engine is missing or not logged in is skipped
                                // silently. It gets no per-source broadcast and no entry in the
                                // aggregate list.
                                if (isObjectNotNull(currentSource, operation, "updateFriendWall", "operation") && isEngineLogin(currentSource, accountName, "updateFriendWall")) {
                                    // stateCode stays 0 only when getStream returns null without
                                    // throwing. If it throws, the code comes from the engine error
                                    // conversion.
                                    int stateCode = 0;
                                    // params are read by position, so they must stay in the order
                                    // passed to the constructor above: userId first, then
                                    // limitation.
                                    String mUserId = (String) params[0];
                                    StreamTimeLimitation limitation = (StreamTimeLimitation)params[1];
                                    
                                    StreamParameters sp;
                                    if(limitation != null){
                                        sp = new StreamParameters(34, mUserId, 8, limitation.getBegineTime(), limitation.getEndTime(), limitation.getOffset(), limitation.getQuantity());
                                    } else{
                                        // With no limitation the request uses begin 0, end 0,
                                        // offset 0 and quantity 20.
                                        sp = new StreamParameters(34, mUserId, 8, 0L, 0L, 0, 20);
                                    }
                                    
                                    HashMap<String, Object> mapPost = null; 
                                    try {
                                    	mapPost = operation.getStream(sp);
									} catch (SNSException e1) {
										stateCode = convertEngineErrorCodeAndProcess(currentSource, e1.getCode(), accountName);
										e1.printStackTrace();
									}                                   
                                    
                                    if (mapPost != null) {
                                        try {
                                            List<SocialNetworkStreamItem> snsiList = Converter.convertStreamItems(currentSource, mapPost.get("post"), mapPost.get("user"), mapPost.get("place"), mapPost.get("album"), mapPost.get("media"));
                                            
                                            AccountWrapper.wrapAll(mContext, currentSource, snsiList, "ACCOUNT_SINGLE");
                                            
                                            TransitDataManager.transitStreamItemsWithReferences(mContext, snsiList);
                                            
                                            // put image urls in the queue here
                                            checkObjectDownloader();
                                            if(snsiList != null && snsiList.isEmpty() == false){
                                                sObjectDownloader.addAll(snsiList, "ACCOUNT_SINGLE");
                                            }
                                            // Success is set only after converting, wrapping,
                                            // transiting and queueing have all completed. Any
                                            // exception in those steps leaves the items unqueued
                                            // and reports that step's own code.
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
                                        printNullPointerMsg("updateFriendWall", SocialNetworkSource.getSourceString(currentSource) + " mapPost");                                
                                    }
                                    responseBooleanList.add(new ResponseBoolean(currentSource, stateCode));
                                    
                                    // each source will broadcast the response
                                    broadcastUpdateCallback(currentSource, 261, stateCode, updateResponse);
                                }
                            }
                        }
                        
                        // all sources' responses are broadcast together here
                        updateResponse.setAllToList(responseBooleanList);                        
                        // The aggregate is sent once, after every selected source has been tried.
                        // It is sent even when no engine matched, in which case the list is empty.
                        broadcastUpdateCallback(503, 261, 2, updateResponse);                        
                    }
                } else {
                    // Without a network, only this single error broadcast is sent. No per-source
                    // or aggregate response follows.
                    broadcastUpdateCallbackWithError(source, 261, 57346);                    
                }
            }
        };  
        executeRunnable(runnable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendWall, triggerFrom = "+ triggerFrom);
    }

    @Override
    public void onRebind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onUnbind");
        // Every unbind records the permission check as false.
        SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, false);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the account-operation action is handled. Anything else, including a null intent,
        // just stops the service.
        if (intent != null && "com.teltario.server.snm.ACTION_ACCOUNT_OPERATION".equals(intent.getAction())) {
            List<String> needPermissions = new ArrayList<String>();
            for (String per : Constants.AZS_PERMISSIONS) {
                int permission = ContextCompat.checkSelfPermission(mContext, per);
                if(permission != PackageManager.PERMISSION_GRANTED){
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService","Need permission:"+per);
                    needPermissions.add(per);
                }
            }
            // If any permission is missing, the permission screen is started instead and none of
            // the operations run. This branch does not stop the service.
            if(!needPermissions.isEmpty()){
                Intent i = new Intent(mContext,PermissionActivity.class);
                // Starting an activity from a non-activity Context requires a new task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The list is copied into an ArrayList so it can travel as a serializable extra.
                i.putExtra("azs_request_permissions_key",new ArrayList<String>(needPermissions));
                mContext.startActivity(i);
            }else {
                ArrayList<AccountOperation> operations = intent.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");

                // Operations run in list order, and stopSelf follows only after all of them have
                // been dispatched.
                for (AccountOperation operation : operations) {
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onStartCommand- flags=" + flags + ", startId=" + startId + ", operation=" + operation);
                    switch (operation) {
                        case FB_LOGIN:
                            loginFB();
                            break;
                        case FB_LOGOUT:
                            logout(1);
                            break;
                        case GOOGLE_LOGOUT:
                            // The account name comes from the intent extra. Null or empty makes
                            // this a no-op.
                            logoutGoogle(intent.getStringExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT"));
                            break;
                        case TWITTER_LOGIN:
                            loginTwitter();
                            break;
                        case TWITTER_LOGOUT:
                            // The dispatcher is logged out first, then the shared logout for
                            // source 16 runs. The Plurk case below follows the same order.
                            // An engine that is not in the build has nothing to log out.
                            if (mTwitterDispatcher != null) {
                                mTwitterDispatcher.logout("");
                            }
                            logout(16);
                            break;
                        case TENCENTWEIBO_LOGOUT:
                            logout(64);
                            break;
                        case SINAWEIBO_LOGOUT:
                            logout(32);
                            break;
                        case PLURK_LOGIN:
                            loginPlurk();
                            break;
                        case PLURK_LOGOUT:
                            if (mPlurkDispatcher != null) {
                                mPlurkDispatcher.logout("");
                            }
                            logout(4);
                            break;
                        case FLICKR_LOGOUT:
                            logout(2);
                            break;
                        case LINKEDIN_LOGOUT:
                            logout(256);
                            break;
                        default:
                            break;
                    }
                }

                // all commands are executed, no need to keep the service
                stopSelf();
            }
        } else {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onStartCommand- intent is null or action is not account operation.");
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void loginFB() {
        if (mFacebookDispatcher == null) {
            printNullPointerMsg("loginFB", "mFacebookDispatcher");
            return;
        }
        mFacebookDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(final int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginSuccess");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile fetch and gallery sync run on their own thread, off the
                        // login callback. If the profile fetch throws, the gallery sync is
                        // skipped.
                        try {
                            mFacebookDispatcher.getMyProfile("");
                            syncGalleryDB(1,"ACCOUNT_SINGLE","loginFB");
                        } catch (SNSException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginFail");
            }
        });
    }
    
    private void loginTwitter() {
        if (mTwitterDispatcher == null) {
            printNullPointerMsg("loginTwitter", "mTwitterDispatcher");
            return;
        }
        mTwitterDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginFail");

                // A failed login also ends any logged-in state the dispatcher still reports.
                if(mTwitterDispatcher.isLogin("")){
                    mTwitterDispatcher.logout("");
                }
            }
        });
    }
    
    private void loginPlurk() {
        if (mPlurkDispatcher == null) {
            printNullPointerMsg("loginPlurk", "mPlurkDispatcher");
            return;
        }
        mPlurkDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String currentUserId) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Plurk onLoginSuccess");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Plurk onLoginFail");

                if(mPlurkDispatcher.isLogin("")){
                    mPlurkDispatcher.logout("");
                }
            }
        });
    }
    
    private void logout(int source) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout source " + source);
        // Sources other than Google have a single account, so the fixed account name is used.
        logout(source, "ACCOUNT_SINGLE");
    }

    private void logoutGoogle(String accountName) {
        if(LogUtils.DEBUG){
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account : " + accountName);
        }else{
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account.");
        }

        if(!TextUtils.isEmpty(accountName)){
            logout(128,accountName);
        }
    }

    private void syncGalleryDB(int source,String accountName,String from){

        boolean engineLogin = false;
        boolean galleryHade = false;

        String gContentUri = "content://com.teltario.gallery.cloud.provider/cloud_state_table";
        String gCloudType = "cloud_type";
        String gAccountName = "account_name";

        String cloudType = getAccontType(source);

        // A null engine map or a null operation counts as logged out, so an existing gallery row
        // is deleted.
        if(mSocialNetworkEngines != null) {
            SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
            if(operation != null){
                if(operation.isLogin(accountName)){
                    engineLogin = true;
                }
            }
        }

        String where = gCloudType + " = ?";
        String[] whereArgs;
        // Google rows are matched by type and account name. Other sources match on type alone, and
        // their account name is replaced by the AccountManager one, which is null when there are
        // zero or several accounts.
        if (source == 128) {
            where += " AND " + gAccountName + " = ?";
            whereArgs = new String[]{cloudType, accountName};
        } else {
            // other cloud only have one account
            accountName = getAccountManagerDetail(source,cloudType);
            whereArgs = new String[]{cloudType};
        }

        Cursor cursor = null;
        try {
            // A null cursor or an empty result counts as no row.
            cursor = this.getContentResolver().query(Uri.parse(gContentUri),null,where,whereArgs,null);
            if(cursor != null && cursor.getCount() > 0){
                galleryHade = true;
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        // This brings the gallery cloud_state_table into line with the engine login state. A
        // logged-in engine with no row gets one inserted, and a logged-out engine with a row has
        // it deleted. In every other case nothing changes.
        if(engineLogin){
            if(galleryHade) return;
            try{
                ContentValues cloudState = new ContentValues();
                cloudState.put(gCloudType,cloudType);
                cloudState.put(gAccountName,accountName);
                this.getContentResolver().insert(Uri.parse(gContentUri),cloudState);
            }catch(Exception e){
                // ContentResolver throws IllegalArgumentException for an unknown authority, so
                // this case is logged as the gallery provider being absent.
                if(e instanceof IllegalArgumentException){
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err","Gallery DB not found!");
                }else{
                    e.printStackTrace();
                }
            }
        }else{
            if(!galleryHade) return;
            try{
                this.getContentResolver().delete(Uri.parse(gContentUri),where,whereArgs);
            }catch(Exception e){
                if(e instanceof IllegalArgumentException){
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err","Gallery DB not found!");
                }else{
                    e.printStackTrace();
                }
            }
        }

    }

    private String getAccontType(int source){
        String cloudType=null;
        // Any source not listed returns null.
        switch (source){
            case 1:
                cloudType = new String("com.facebook.auth.login");
                break;
            case 128:
                cloudType = new String("com.google");
                break;
            case 4:
                cloudType = new String("com.teltario.zenui.account.plurk");
                break;
            case 16:
                cloudType = new String("com.teltario.zenui.account.twitter");
                break;
            case 32:
                cloudType = new String("com.teltario.zenui.account.sinaweibo");
                break;
            case 64:
                cloudType = new String("com.teltario.zenui.account.tencentweibo");
                break;
            case 2:
                cloudType = new String("com.teltario.zenui.account.flickr");
                break;
            case 256:
                cloudType = new String("com.teltario.zenui.account.linkedin");
                break;
            default:
                break;
        }
        return cloudType;
    }

    private String getAccountManagerDetail(int source,String PName){
        // use account manager to get account name
        // only 1 account for every cloud (except Google)
        String accountName = null;

        // Google may hold several accounts, so its name has to come from the caller. It is never
        // looked up here.
        if(source == 128){
            return accountName; // for google cloud account name is necessary!
        }

        AccountManager am = (AccountManager)getSystemService(ACCOUNT_SERVICE);
        if(PName != null){
            Account[] mAccount = am.getAccountsByType(PName);
            // With several accounts of one type none is chosen, and null is returned just as with
            // none.
            if(mAccount.length > 1){
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService","MultiAccount detected in " + SocialNetworkSource.getSourceString(source));
            }else if(mAccount.length == 1){
                return mAccount[0].name;
            }else{
                com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService","No account in " + SocialNetworkSource.getSourceString(source));
            }
        }
        return accountName;
    }

    
    @Override
    public void onDestroy() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onDestroy");
        mLoginListener = null;
        super.onDestroy();

        if (mThreadPoolExecutor != null) {
            // shutdownNow drops queued runnables and interrupts running ones before downloaders
            // and engines are released below. A task already running may still touch them until it
            // notices the interrupt.
            mThreadPoolExecutor.shutdownNow();
            // should we interrupt the in-processing thread here?
            Thread.currentThread().interrupt();
        }
        mThreadPoolExecutor = null;
        
        releaseDownloader();
        releaseEngines();
    }
    
    private void releaseDownloader(){
        if (sObjectDownloader != null) {
            // The handler is unregistered before the downloader is stopped.
            sObjectDownloader.unregisterDownloadHandler(mObjectDownloadHandler);
            sObjectDownloader.stopAndKillDownloader();
            // The fields are nulled so a second release does nothing.
            sObjectDownloader = null;
        }
        
        if (sHighPiorityDownloader != null) {
            // ignore ObjectDownloadHandler
            sHighPiorityDownloader.stopAndKillDownloader();
            sHighPiorityDownloader = null;
        }
        
    }
    
    private void releaseEngines(){
        if (mSocialNetworkEngines != null) {
            for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                // Only the keys built from SOURCE_ARRAY are released, and the map itself is left
                // in place.
                SocialNetworkOperation sno = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                if (sno != null) {
                    sno.release();
                }
            }
        }
    }}
