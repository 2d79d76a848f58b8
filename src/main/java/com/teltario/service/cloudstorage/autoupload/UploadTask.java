/*
 * Value holder for one pending auto-upload: the target folder, the local file path, the cloud type
 * and an upload state flag, plus a share marker set after construction. The constructor always
 * starts the state at UPLOAD_STATE_NOTYET.
 */
package com.teltario.service.cloudstorage.autoupload;

public class UploadTask {
    private static final int UPLOAD_STATE_NOTYET = 0;

    private String mCloudType;
    private HcFolder mHcFolder;
    private String mFilePath;
    /**
     * Written through setState but never read in this class.
     */
    private int mState;
    /**
     * Defaults to false until setShare is called.
     */
    private boolean isShare;

    public boolean isShare() {
        return isShare;
    }

    public void setShare(boolean isShare) {
        this.isShare = isShare;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public UploadTask(HcFolder folder, String filePath, String cloudType) {
        setFilePath(filePath);
        setHcFolder(folder);
        setState(UPLOAD_STATE_NOTYET);
        setCloudType(cloudType);
    }

    public HcFolder getHcFolder() {
        return mHcFolder;
    }

    public void setHcFolder(HcFolder folder) {
        this.mHcFolder = folder;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getCloudType() {
        return mCloudType;
    }

    public void setCloudType(String mCloudType) {
        this.mCloudType = mCloudType;
    }

    @Override
    public String toString() {
        // Only "aucloud" omits the folder from the text; every other type calls
        // mHcFolder.toString().
        if (mCloudType.equals("aucloud")) {
            return "AuCloud AutoUpload Task , FilePath=" + mFilePath;
        } else {
            return "HomeCloud AutoUpload Task,"
                    + mHcFolder.toString() + " , FilePath=" + mFilePath;
        }

    }

}
