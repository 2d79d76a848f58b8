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
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.linkedin.LinkedinDispatcher;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.tencentweibo.TencentWeiboDispatcher;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.weibo.SinaWeiboDispatcher;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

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
    private FacebookDispatcher mFacebookDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private GooglePlusApi mGooglePlusDispatcher;
    private SinaWeiboDispatcher mSinaWeiboDispatcher;
    private TencentWeiboDispatcher mTencentWeiboDispatcher;
    private LinkedinDispatcher mLinkedinDispatcher;
    private FlickrDispatcher mFlickDispatcher;
    private PlurkDispatcher mPlurkDispatcher;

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
                // account key.
                checkCurrentProfilesIsExist(sourceId, "ACCOUNT_SINGLE", 2);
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
                // In the multi-account variant, the id from the callback is the account key
                // instead of "ACCOUNT_SINGLE".
                checkCurrentProfilesIsExist(sourceId, id, 2);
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

}
