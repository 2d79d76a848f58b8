/*
 * Sends a local file to a device folder in the background, starting past the bytes already sent.
 * It reports progress and the new entry's id to the listener, or the failure unless the task was
 * cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.DirectUpload;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a file into a device folder from the bytes already sent on. The arguments come in the
 * order dumgr/HomeCloud passes them: file name, total size, attribute XML, bytes already sent,
 * folder id, is-folder, transfer id, checksum.
 */
public class Upload extends UserConnectionTask {
    private final File mFile;
    private final String mFileName;
    private final long mSent;
    private final String mFolderId;
    private final String mTransId;
    private final String mCheckSum;
    private final HomeCloudManager.HomeCloudUploadOperationListener mListener;

    public Upload(UserContext userContext, File file, String fileName, long totalSize, String attribute, long sent,
            String folderId, boolean isFolder, String transId, String checkSum,
            HomeCloudManager.HomeCloudUploadOperationListener listener, HcConnection hcConnection) {
        super(userContext, null, null, hcConnection);
        mFile = file;
        mFileName = fileName;
        mSent = sent;
        mFolderId = folderId;
        mTransId = transId;
        mCheckSum = checkSum;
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
            // Uses getApiConfig(true) and passes the sent offset, so the transfer starts past the
            // bytes already sent.
            String id = new DirectUpload(getUserContext(), getHcConnection().getApiConfig(true), mFile, mFolderId,
                    mFileName, mSent).execute();
            // Progress is reported as the full file length just before completion, so the
            // listener's progress reaches the total even with no earlier update.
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
        // A cancelled task reports nothing to the listener. It still returns the code, which
        // AsyncTask hands to onCancelled instead of onPostExecute.
        if (!isCancelled()) {
            // The transfer id and checksum go back unchanged with the error.
            mListener.onUploadFailed(errorCode, error, mTransId, mCheckSum);
        }
        return errorCode;
    }
}
