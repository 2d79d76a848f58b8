/*
 * Keeps one shared stack of high-priority download jobs and feeds them to the shared
 * DownloadExecutor. Callers add or remove entries by source, id and id type. Each add looks up the
 * model through TransitDataManager, then either appends it or moves an already queued copy to the
 * top, and finally wakes the executor. The executor asks for work through the registered listener,
 * which pops the newest entry and submits it as a MAX_PRIORITY DownloadRunnable, so the latest
 * request downloads first. Every read or change of the stack happens under mLock.
 */
package com.teltario.server.snm.download;

import android.content.Context;

import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for high priority download to manage the high priority download stack 
 * Let DownloadExecutor to execute it
 */
public class HighPriorityDownloader {
    
    private static HighPriorityDownloader sHighPiorityDownloader;
    private static String TAG = "HighPiorityDownloader";
    
    //Let this service be more simple, just use the List without queue related stuff. So I have to make them user threadsafe care by this object
    private List<DownloadObject> mHighPiorityDownloadStack;
    //this is the thread safe for hPD
    private Object mLock = new Object();
    /**
     * Cached executor; stopAndKillDownloader sets it to null, so the next getExecutor call fetches
     * the current instance and registers the listener again.
     */
    private DownloadExecutor mDownloadExecutor;
    private boolean isThreadAlive = false;
    /**
     * Each add sets this and the listener clears it the first time it finds the stack empty, so
     * the empty-stack message is logged once per round of additions, not on every executor
     * callback.
     */
    private boolean sendEmpty = false;
    
    
    /**
     * Context from the first getInstance call, used for every TransitDataManager lookup and passed
     * to every DownloadRunnable.
     */
    private Context mContext; 
    
    private HighPriorityDownloader (Context context) {
        mContext = context;
        isThreadAlive = true;
    }
    /**
     * Get the stack, creating it when needed
     */
    private List<DownloadObject> getDownloadStack() {
        // The list is created lazily because stopAndKillDownloader sets the field to null; the
        // next access then starts with a fresh empty list.
        if(mHighPiorityDownloadStack == null) {
            mHighPiorityDownloadStack = new ArrayList<DownloadObject>();
        }
        return mHighPiorityDownloadStack;
    }
    
    private DownloadExecutor getExecutor() {
        if(mDownloadExecutor == null) {
            mDownloadExecutor = DownloadExecutor.getInstance();
        }
        
        // Re-registers whenever no high-priority listener is present, since executor stop() and
        // stopAndKillDownloader clear it; without this, start() would ask nobody for high-priority
        // work.
        if(!mDownloadExecutor.isHighPriorityExecutorListenerExist()){
            mDownloadExecutor.registerExecutorListener(mHighPriorityExecutorListener);
        }
        return mDownloadExecutor;
    } 
    
    public static HighPriorityDownloader getInstance(Context context) {
        // Only the first call's context is kept and later ones are ignored; the instance is never
        // cleared, so after stopAndKillDownloader the same object is reused with a new empty
        // stack.
        if(sHighPiorityDownloader == null) {
            sHighPiorityDownloader = new HighPriorityDownloader(context);
        }
        return sHighPiorityDownloader;
    }
    
    
    /**
     * The function used for adding function to downloadStack
     * idType: 1 album, 6 media, 7 stream item, 8 user
     * @param source
     * @param id
     * @param idType
     * @param albumId
     * @param mask
     */
    public void addToStackWithType(int source,String id, int idType, String albumId, int mask){
        // An unknown id type adds nothing, but the executor is still started below.
        switch (idType) {
        case 8:
            addUser(source, id);
            break;

        case 1:
            addAlbum(source, id);
            break;

        case 6:
            addPhoto(source, id, albumId, mask);
            break;
        case 7:
            addStreamItem(source, id);
            break;
        default:
            break;

        }
        // notify needs the stack's own monitor, hence the nested lock. start() asks for work at
        // once only when the executor's running list is empty; otherwise the next finished task
        // pulls from the stack through the listener.
        synchronized (mLock) {
            synchronized (getDownloadStack()) {
                getDownloadStack().notify();
                getExecutor().start();
            }
        }
        sendEmpty = true;
    }
    
    private void addUser(int source, String userId) {
        if(userId == null || mContext== null) {
            return;
        }
        
        UserParameters up = new UserParameters();    
        up.setId(userId);
        up.setIdType(8);
        
        // A null result leaves the stack unchanged.
        SocialNetworkUser sna = TransitDataManager.getUser(mContext,source, up);
        if(sna != null) {
            synchronized (mLock) {
                // A new object with a usable URL that is not already queued goes on top with mask
                // 1; otherwise an already queued copy is moved to the top so it is taken next.
                if(ObjectDownloaderTool.checkIsObjectUrlAvaliable(sna) && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(sna, getDownloadStack())) {
                    String accountTemp = sna.getAccountName();
                    DownloadObject downloadObject = new DownloadObject(sna.getSource(), accountTemp, sna, 1);
                    getDownloadStack().add(downloadObject);
                } else {
                    int userIndex = ObjectDownloaderTool.getObjectIndex(sna, getDownloadStack());
                    
                    // A negative or out-of-range index leaves the stack as it is. Example: stack
                    // [A, B, C] with B requested again gives index 1, so B is removed and re-added
                    // at the end: [A, C, B].
                    if(userIndex > 0 && userIndex < getDownloadStack().size()) {
                        DownloadObject downloadObject = getDownloadStack().remove(userIndex);
                        getDownloadStack().add(downloadObject);
                    }
                }
            }
            
        }
        
    }
    
    private void addAlbum(int source, String albumId) {
        if(albumId == null||mContext== null) {
            return;
        }
        
        PhotoParameters pp = new PhotoParameters();
        pp.setId(albumId);
        pp.setIdType(1);
        
        //get the up model from parameter
        SocialNetworkAlbum sna = TransitDataManager.getAlbum(mContext, source, pp);
        if(sna != null) {
            String accountTemp = sna.getAccountName();
            synchronized (mLock) {
                // Same rule as for users: a new album is queued with mask 1, a repeated one is
                // moved to the top.
                if(ObjectDownloaderTool.checkIsObjectUrlAvaliable(sna) && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(sna, getDownloadStack())) {
                    DownloadObject downloadObject = new DownloadObject(sna.getSource(), accountTemp, sna, 1);
                    getDownloadStack().add(downloadObject);
                } else {
                    int userIndex = ObjectDownloaderTool.getObjectIndex(sna, getDownloadStack());
                    
                    if(userIndex > 0 && userIndex < getDownloadStack().size()) {
                        DownloadObject downloadObject = getDownloadStack().remove(userIndex);
                        getDownloadStack().add(downloadObject);
                    }
                }
            }
            
        }
        
    }

    private void addPhoto(int source, String photoId,String albumId, int mask){
        if(photoId == null||mContext== null) {
            return ;
        }
        
        //Find the up model based on the parameter
        PhotoParameters pp = new PhotoParameters();
        pp.setId(photoId);
        pp.setIdType(6);
        pp.setId2(albumId);

        // Photos are looked up by photo id with the album id as second id.
        SocialNetworkMedia photo = TransitDataManager.getMedia(mContext, source, pp);
        if(photo != null) {
            String accountTemp = photo.getAccountName();
            synchronized (mLock) {
                if(ObjectDownloaderTool.checkIsObjectUrlAvaliable(photo) && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(photo, getDownloadStack())) {
                    // A new photo keeps the caller's mask, unlike users and albums, which always
                    // get 1.
                    DownloadObject downloadObject = new DownloadObject(photo.getSource(), accountTemp, photo, mask);
                    getDownloadStack().add(downloadObject);
                } else {
                    int userIndex = ObjectDownloaderTool.getObjectIndex(photo, getDownloadStack());

                    // A repeated photo also merges the new mask into the queued entry before
                    // moving it to the top. Example: queued mask 1 and new mask 2 give 1 | 2 = 3,
                    // so one job covers both requests.
                    if(userIndex >= 0 && userIndex < getDownloadStack().size()) {
                        DownloadObject downloadObject = getDownloadStack().remove(userIndex);
                        int originMask = downloadObject.getDownloadMask();
                        //to add the new mask to this object
                        originMask |= mask;
                        downloadObject.setDownloadMask(originMask);
                        getDownloadStack().add(downloadObject);
                    }
                }
            }
            
        }
        
    }
    
    private void addStreamItem(int source, String streamItemId){
        if (streamItemId == null) {
            return;
        }
        SocialNetworkStreamItem streamItem = TransitDataManager.getStreamItem(mContext, source, streamItemId);

        if (streamItem != null) {
            String accountTemp = streamItem.getAccountName();
            synchronized (mLock) {
                if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(streamItem) && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(streamItem, getDownloadStack())) {
                    // Stream items are queued with mask 3.
                    DownloadObject downloadObject = new DownloadObject(streamItem.getSource(), accountTemp, streamItem, 3);
                    getDownloadStack().add(downloadObject);
                } else {
                    int userIndex = ObjectDownloaderTool.getObjectIndex(streamItem, getDownloadStack());

                    // As for users and albums, a repeated stream item is only moved to the top and
                    // keeps its mask.
                    if (userIndex > 0 && userIndex < getDownloadStack().size()) {
                        DownloadObject downloadObject = getDownloadStack().remove(userIndex);
                        getDownloadStack().add(downloadObject);
                    }
                }
            }

        }
        
    }
    
    /**
     * The function used for deleting function to downloadStack
     * idType: 1 album, 6 media, 7 stream item, 8 user
     * @param source
     * @param id
     * @param idType
     * @param albumId
     */
    public void removeFromStackWithType(int source,String id, int idType, String albumId){
        switch (idType) {
        case 8:
            removeUser(source, id);
            break;
        case 1:
            removeAlbum(source, id);
            break;
        case 6:
            removePhoto(source, id, albumId);
            break;
        case 7:
            removeStreamItem(source, id);
            break;
        default:
            break;
        }
        // Only wakes threads waiting on the stack; unlike addToStackWithType it does not start the
        // executor.
        synchronized (mLock) {
            synchronized (getDownloadStack()) {
                getDownloadStack().notify();
            }
        }
    }
    
    private void removeUser(int source, String userId){
        if(userId == null) {
            return;
        }
        
        synchronized (mLock) {
            // Walks from the end so that removing index i never shifts entries not yet visited;
            // every matching entry is removed, not just the first. The source argument is not part
            // of the match.
            for(int i = getDownloadStack().size() -1; i >= 0; i--) {
                DownloadObject downloadObject = getDownloadStack().get(i);
                if(downloadObject != null) {
                    if(downloadObject.getSocialNetworkObject() != null && downloadObject.getSocialNetworkObject() instanceof SocialNetworkUser) {
                        SocialNetworkUser snuTemp = (SocialNetworkUser) downloadObject.getSocialNetworkObject();
                        if(snuTemp.getId() != null && snuTemp.getId().equals(userId)) {
                            getDownloadStack().remove(i);
                        }
                    }
                }
            }
        }
    }
    
    private void removeAlbum(int source, String albumId){
        if(albumId == null) {
            return;
        }
        
        synchronized (mLock) {
            // Same backward walk as removeUser, matching albums by id.
            for(int i = getDownloadStack().size() -1; i >= 0; i--) {
                DownloadObject downloadObject = getDownloadStack().get(i);
                if(downloadObject != null) {
                    if(downloadObject.getSocialNetworkObject() != null && downloadObject.getSocialNetworkObject() instanceof SocialNetworkAlbum) {
                        SocialNetworkAlbum snaTemp = (SocialNetworkAlbum) downloadObject.getSocialNetworkObject();
                        if(snaTemp.getId() != null && snaTemp.getId().equals(albumId)) {
                            getDownloadStack().remove(i);
                        }
                    }
                }
            }
        }
    }

    private void removePhoto(int source, String mediaId,String albumId){
        if(mediaId == null) {
            return;
        }
        synchronized (mLock) {
            for(int i = getDownloadStack().size() -1; i >= 0; i--) {
                DownloadObject downloadObject = getDownloadStack().get(i);
                if(downloadObject != null) {
                    if(downloadObject.getSocialNetworkObject() != null && downloadObject.getSocialNetworkObject() instanceof SocialNetworkMedia) {
                        SocialNetworkMedia snmTemp = (SocialNetworkMedia) downloadObject.getSocialNetworkObject();
                        if(snmTemp.getId() != null && snmTemp.getId().equals(mediaId)) {
                            //source 2 also needs the album id to match
                            if(source == 2){
                                // Only for source 2 is the queued media read as a
                                // DetailFlickrPhoto; for other sources the media id alone decides.
                                if(((DetailFlickrPhoto)snmTemp).getAlbumId()!=null&&((DetailFlickrPhoto)snmTemp).getAlbumId().equals(albumId)){
                                    getDownloadStack().remove(i);
                                }
                            } else {
                                getDownloadStack().remove(i);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void removeStreamItem(int source, String streamItemId) {
        if (streamItemId == null) {
            return;
        }

        synchronized (mLock) {
            // Same backward walk as removeUser, matching stream items by id.
            for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
                DownloadObject downloadObject = getDownloadStack().get(i);
                if (downloadObject != null) {
                    if (downloadObject.getSocialNetworkObject() != null && downloadObject.getSocialNetworkObject() instanceof SocialNetworkStreamItem) {
                        SocialNetworkStreamItem snsiTemp = (SocialNetworkStreamItem) downloadObject.getSocialNetworkObject();
                        if (snsiTemp.getId() != null && snsiTemp.getId().equals(streamItemId)) {
                            getDownloadStack().remove(i);
                        }
                    }
                }
            }
        }
    }

    public void stopAndKillDownloader() {
        synchronized (mLock) {
            // The list is emptied and then dropped; the next getDownloadStack call creates a new
            // one.
            getDownloadStack().clear();
        
            isThreadAlive = false;
            mHighPiorityDownloadStack =null;
        }
        
        if(mDownloadExecutor != null) {
            // Unregistering stops the executor from asking for more work. stop then succeeds only
            // if nothing is running or queued; the next task asks for the current executor again.
            mDownloadExecutor.unregisterExecutorListener(mHighPriorityExecutorListener);
            mDownloadExecutor.stop();
            mDownloadExecutor = null;
        }
    }

    /**
     * Remove every object of the given source from the stack
     * For source 128 only the objects of the given account are removed
     * @param source
     * @param accountName
     */
    public void deleteAccount(int source, String accountName) {
        // This only logs; the loop below still runs with the null name.
        if(source == 128 && accountName == null) {
            LogUtils.e(TAG, "Can not remove without accountName");
        }
        synchronized (mLock) {
            for(int i = getDownloadStack().size() -1; i >= 0; i--) {
                DownloadObject downloadObject = getDownloadStack().get(i);
                if(downloadObject != null && downloadObject.getSource() == source) {
                    if(source == 128) {
                        // For source 128, an entry is removed only when its account name matches;
                        // for any other source, every entry of that source is removed whatever its
                        // account.
                        if(downloadObject.getAccountName().equals(accountName)) {
                            getDownloadStack().remove(i);
                        }
                    } else {
                        getDownloadStack().remove(i);
                    }
                }
            }
        }
    }
    
    /**
     * DownloadExecutor.triggerExecute calls this once per free high-priority slot. Each call takes
     * the last entry, so the newest request runs first. execute counts the slot as soon as the
     * task is handed over, which stops triggerExecute from asking for more tasks than fit.
     */
    private DownloadExecutor.HighPriorityExecutorListener mHighPriorityExecutorListener = new DownloadExecutor.HighPriorityExecutorListener() {
        @Override
        public void onFinishExecute() {
           synchronized (mLock) {
            if(!getDownloadStack().isEmpty()) {
                DownloadObject downloadObject = getDownloadStack().remove(getDownloadStack().size() -1);
                if(downloadObject != null) {
                    getExecutor().execute(new DownloadRunnable(mContext, downloadObject, Thread.MAX_PRIORITY));
                }
            }else if (sendEmpty){
                LogUtils.d(TAG, "High priority downloadStack is empty.");
                sendEmpty = false;
            }
            
        }
    }
    };
    
}
