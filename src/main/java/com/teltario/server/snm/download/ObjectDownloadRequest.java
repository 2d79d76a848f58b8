package com.teltario.server.snm.download;

/**
 * The class for download manager to define the object sets
 * It is uesd for ObjectDownloadHandler's message
 */
public class ObjectDownloadRequest {
    private boolean mIsSuccess = false;
    private int mImageType = 0;
    private String mUrl = null;
    private String mUrlStorage = null;

    /**
     * The two-argument form always marks the request unsuccessful and leaves the storage path
     * null.
     */
    public ObjectDownloadRequest(int imageType, String url) {
        mIsSuccess = false;
        mImageType = imageType;
        mUrl = url;
    }

    /**
     * The three-argument form always marks success, even when urlStorage is null.
     */
    public ObjectDownloadRequest(int imageType, String url, String urlStorage) {
        mIsSuccess = true;
        mImageType = imageType;
        mUrl = url;
        mUrlStorage = urlStorage;
    }

    /**
     * Whether the download is completed
     * 
     * @return true: the request was created with a storage path
     *         false: the request was created without a storage path
     */
    public boolean getIsSuccess() {
        return mIsSuccess;
    }

    /**
     * Get the download type
     * @return
     */
    public int getGetImageType() {
        return mImageType;
    }
    
    /**
     * Get the url of the object
     * @return
     */
    public String getUrl() {
        return mUrl;
    }
}
