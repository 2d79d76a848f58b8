package com.teltario.service.cloudstorage.homecloud.usertask;

import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.DirectUpload;

import java.io.File;
import java.io.IOException;

/** Uploads a file into a device folder, resuming at the given progress. */
public class Upload extends UserConnectionTask {
    private final File mFile;
    private final String mHostIp;
    private final long mProgress;
    private final String mNewFile;
    private final String mHostFolderPath;
    private final String mOldFile;
    private final HomeCloudManager.HomeCloudUploadOperationListener mListener;

    public Upload(UserContext userContext, File file, String hostIp, long progress, String newFile, long size,
            String hostFolderPath, boolean isPhoto, String taskInfo, String oldFile,
            HomeCloudManager.HomeCloudUploadOperationListener listener, HcConnection hcConnection) {
        super(userContext, null, null, hcConnection);
        mFile = file;
        mHostIp = hostIp;
        mProgress = progress;
        mNewFile = newFile;
        mHostFolderPath = hostFolderPath;
        mOldFile = oldFile;
        mListener = listener;
    }

    @Override
    int getResponseType() {
        return 108;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        int errorCode;
        String error;
        try {
            mListener.onSaveTaskInfo(mHostIp, mNewFile);
            String id = new DirectUpload(getUserContext(), getHcConnection().getApiConfig(true), mFile, mHostFolderPath,
                    mFile.getName(), mProgress).execute();
            mListener.onUploadProgress(mFile.length());
            mListener.onUploadCompleted(id);
            return 0;
        } catch (HcOperationException e) {
            errorCode = e.getErrCode();
            error = e.getMessage();
        } catch (IOException e) {
            errorCode = 6003;
            error = e.toString();
        }
        if (!isCancelled()) {
            mListener.onUploadFailed(errorCode, error, mHostIp, mOldFile);
        }
        return errorCode;
    }
}
