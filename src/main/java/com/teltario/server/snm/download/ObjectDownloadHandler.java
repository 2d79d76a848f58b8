/*
 * Receives download results as Android messages and routes each one to a subclass callback chosen
 * by image type. handleMessage reads the ObjectDownloadRequest carried in msg.obj, keeps it in
 * mDownloadRequest and calls the single abstract method that matches its type code. Subclasses
 * only implement the eight callbacks; a message with no object or an unknown type reaches none of
 * them.
 */
package com.teltario.server.snm.download;

import android.os.Handler;
import android.os.Message;

/**
 * The hanlder for object download
 * For developer called and dealing with each type of download
 */
public abstract class ObjectDownloadHandler extends Handler {
    
    /**
     * Holds the most recently dispatched request; each message overwrites it and nothing clears
     * it.
     */
    private ObjectDownloadRequest mDownloadRequest = null; 
    
    @Override
    public void handleMessage(Message msg){
        if(msg != null && msg.obj != null) {
            // msg.obj must be an ObjectDownloadRequest; any other object makes this cast throw.
            mDownloadRequest = (ObjectDownloadRequest) msg.obj;
            switch(mDownloadRequest.getGetImageType()) {
            case 33:
                // just handle download request
                msgMediaThumbnail(mDownloadRequest);
                break;
            case 34:
                // just handle download request
                msgMediaTinyThumbnail(mDownloadRequest);
                break;
            case 18:
                // just handle download request
                msgUserCover(mDownloadRequest);
                break;
            case 17:
                // just handle download request
                msgUserAvator(mDownloadRequest);
                break;
            case 49:
                // just handle download request
                msgStreamContent(mDownloadRequest);
                break;
            case 50:
                msgStreamUserAvator(mDownloadRequest);
                break;
            case 51:
                msgStreamUserCover(mDownloadRequest);
                break;
            case 52:
                msgStreamPhotoThumbnail(mDownloadRequest);
                break;
            default:
                break;
            }
        }
        // The base Handler is still called for every message, including those dispatched above.
        super.handleMessage(msg);
    }
 
    public abstract void msgMediaThumbnail(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgMediaTinyThumbnail(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgUserCover(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgUserAvator(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgStreamUserAvator(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgStreamUserCover(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgStreamContent(ObjectDownloadRequest downloadRequest);
    
    public abstract void msgStreamPhotoThumbnail(ObjectDownloadRequest downloadRequest);
}
