/*
 * Looks up one entry on the device in the background and hands its lastwritetime text to the
 * listener, or an error code and message on failure. The task's Integer result mirrors the code
 * given to the listener, and is 0 on success.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.GetEntryInfo;
import com.teltario.service.cloudstorage.homecloud.request.HcAwsRequest;

import java.io.IOException;

/** Reads an entry's last write time from the device. */
public class GetFileLastModifiedTime extends UserConnectionTask {
    private final String mId;
    private final HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener mListener;

    public GetFileLastModifiedTime(UserContext userContext, HcConnection hcConnection, String id, boolean isFolder,
            int opType, HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener listener) {
        super(userContext, null, null, hcConnection);
        mId = id;
        mListener = listener;
    }

    @Override
    int getResponseType() {
        return 106;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        try {
            // Uses getApiConfig(false), as GetDownloadInfo does, and passes on only the
            // lastwritetime field, as text and unconverted.
            mListener.onCompleted(HcAwsRequest.text(new GetEntryInfo(getUserContext(),
                    getHcConnection().getApiConfig(false), mId).execute(), "lastwritetime"));
            return 0;
        } catch (HcOperationException e) {
            mListener.onFailed(e.getErrCode(), e.getMessage());
            return e.getErrCode();
        } catch (IOException e) {
            // An IOException maps to 6003, with the exception's text as the message.
            mListener.onFailed(6003, e.toString());
            return 6003;
        }
    }
}
