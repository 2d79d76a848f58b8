/*
 * Queues social network objects whose images still need fetching and feeds them to the
 * DownloadExecutor one at a time. add and addAll filter each object through ObjectDownloaderTool,
 * wrap it in a DownloadObject and push it onto a list used as a stack, then start the executor.
 * The executor's normal-priority listener pops the newest entry on each onFinishExecute and runs
 * it as a DownloadRunnable that receives the registered handlers. stopAndKillDownloader empties
 * the stack, detaches from the executor and drops the singleton.
 */
package com.teltario.server.snm.download;

import android.content.Context;

import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.ArrayList;
import java.util.List;

public class ObjectDownloader {
    /**
     * Nulled by stopAndKillDownloader, so the next getInstance call builds a fresh instance with
     * the context passed then.
     */
    private static ObjectDownloader sObjectDownloader;

    private static String TAG = "ObjectDownloader";

    private Context mContext;

    private DownloadExecutor mDownloadExecutor;

    /**
     * Entries are appended at the end and popped from the end, so the newest object is dispatched
     * first; every access goes through getDownloadStack, which creates the list on first use.
     */
    private List<DownloadObject> downloadStack;

    private List<ObjectDownloadHandler> mObjectDownloadHandlerList;

    /**
     * Guards every change to the stack and the check-then-pop in onFinishExecute; the notify in
     * add and addAll locks the stack itself instead.
     */
    private Object mLock = new Object();

    private boolean isThreadAlive = false;

    /**
     * Set by each add call and cleared once the empty-stack message is logged, so an idle executor
     * logs it once per batch rather than on every callback.
     */
    private boolean sendEmpty = false;

    private ObjectDownloader(Context context) {
        mContext = context;
        if (mObjectDownloadHandlerList == null) {
            mObjectDownloadHandlerList = new ArrayList<ObjectDownloadHandler>();
        }
        isThreadAlive = true;
    }

    private List<DownloadObject> getDownloadStack() {
        if (downloadStack == null) {
            downloadStack = new ArrayList<DownloadObject>();
        }
        return downloadStack;
    }

    /**
     * Registers the listener only when the executor reports none, so repeated calls don't add it
     * again; stopAndKillDownloader unregisters it.
     */
    private DownloadExecutor getExecutor() {
        if (mDownloadExecutor == null) {
            mDownloadExecutor = DownloadExecutor.getInstance();
        }

        if (!mDownloadExecutor.isNormalPriorityExecutorListenerExist()) {
            mDownloadExecutor.registerExecutorListener(mNormalPriorityExecutorListener);
        }
        return mDownloadExecutor;
    }

    /**
     * While an instance exists, the context argument is ignored.
     */
    public static ObjectDownloader getInstance(Context context) {
        if (sObjectDownloader == null) {
            sObjectDownloader = new ObjectDownloader(context);
        }

        return sObjectDownloader;
    }

    public void registerDownloadHandler(ObjectDownloadHandler downloadHandler) {
        if (mObjectDownloadHandlerList == null) {
            mObjectDownloadHandlerList = new ArrayList<ObjectDownloadHandler>();
        }

        if (!mObjectDownloadHandlerList.contains(downloadHandler)) {
            mObjectDownloadHandlerList.add(downloadHandler);
        }
    }

    public void unregisterDownloadHandler(ObjectDownloadHandler downloadHandler) {
        if (mObjectDownloadHandlerList != null) {
            mObjectDownloadHandlerList.remove(downloadHandler);
        }
    }

    /**
     * The object is queued only if it has a usable URL and the repeat check passes; the executor
     * is started even when nothing was added.
     */
    public void add(SocialNetworkObject object, String accountName) {
        if (object == null || accountName == null) {
            return;
        }
        synchronized (mLock) {
            if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(object)
                    && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(object,
                            getDownloadStack())) {
                DownloadObject download = new DownloadObject(object.getSource(),
                        accountName,
                        object,
                        getDefaultDownloadMask(object));
                getDownloadStack().add(download);
            }
        }
        // Object.notify throws IllegalMonitorStateException unless the caller holds the stack's
        // monitor.
        synchronized (getDownloadStack()) {
            getDownloadStack().notify();
            getExecutor().start();
        }
        sendEmpty = true;
    }

    /**
     * Walks backwards so the first element is dispatched first: for [A, B, C] the pushes are C, B,
     * A and A is popped next. Null elements are skipped; accountName is not null-checked here.
     */
    public void addAll(List<? extends SocialNetworkObject> objects, String accountName) {
        if (objects == null || objects.isEmpty()) {
            return;
        }

        for (int i = objects.size() - 1 ; i >= 0; i--) {
            if (objects.get(i) == null) {
                continue;
            }
            synchronized (mLock) {
                if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(objects.get(i))
                        && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(objects.get(i),
                                getDownloadStack())) {
                    DownloadObject download = new DownloadObject(objects.get(i).getSource(),
                            accountName,
                            objects.get(i),
                            getDefaultDownloadMask(objects.get(i)));
                    getDownloadStack().add(download);
                }
            }
        }

        synchronized (getDownloadStack()) {
            getDownloadStack().notify();
            getExecutor().start();
        }
        sendEmpty = true;
    }

    /**
     * User and album are tested first, so an object matching several types takes the first branch;
     * comments and unlisted types get 0.
     */
    private int getDefaultDownloadMask(SocialNetworkObject snso) {
        if (snso instanceof SocialNetworkUser || snso instanceof SocialNetworkAlbum) {
            return 1;
        } else if (snso instanceof SocialNetworkMedia) {
            return 4;
        } else if (snso instanceof SocialNetworkStreamItem) {
            return 3;
        } else if (snso instanceof SocialNetworkComment) {
            return 0;
        }
        return 0;
    }

    public void stopAndKillDownloader() {
        synchronized (mLock) {
            getDownloadStack().clear();
            isThreadAlive = false;
        }
        if (mDownloadExecutor != null) {
            mDownloadExecutor.unregisterExecutorListener(mNormalPriorityExecutorListener);
            mDownloadExecutor.stop();
        }
        sObjectDownloader = null;
    }

    public void deleteAccount(int source, String accountName) {
        // Objects of source 128 are removed only when their account name matches
        if (source == 128
                && accountName == null) {
            LogUtils.e(TAG, "Can not remove without accountName");
        }

        // Iterating from the end means remove(i) shifts only entries already visited, so none is
        // skipped. With source 128 and a null accountName the loop still runs, but equals(null) is
        // false, so nothing of that source is removed.
        synchronized (mLock) {
            for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
                DownloadObject download = getDownloadStack().get(i);
                if (download == null) {
                    continue;
                }

                if (download.getSource() == source) {
                    if (source == 128) {
                        if (download.getAccountName().equals(accountName)) {
                            getDownloadStack().remove(i);
                        }
                    } else {
                        getDownloadStack().remove(i);
                    }
                }
            }
        }
    }

    private DownloadExecutor.NormalPriorityExecutorListener mNormalPriorityExecutorListener =
            new DownloadExecutor.NormalPriorityExecutorListener() {

        // Dispatches at most one entry per callback; popping under mLock keeps add, addAll and
        // deleteAccount from changing the list between the size check and the removal.
        @Override
        public void onFinishExecute() {
            synchronized (mLock) {
                if (!getDownloadStack().isEmpty()) {
                    DownloadObject download = getDownloadStack()
                            .remove(getDownloadStack().size() - 1);
                    if (download != null) {
                        getExecutor().execute(
                                new DownloadRunnable(
                                        mContext,
                                        download,
                                        mObjectDownloadHandlerList,
                                        1));
                    }
                } else if (sendEmpty) {
                    LogUtils.d(TAG, "Normal downloadStack is empty.");
                    sendEmpty = false;
                }
            }
        }
    };
}
