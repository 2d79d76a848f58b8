/*
 * Turns the files picked for a download into a flat list of FsInfo entries on a background thread,
 * browsing folders on the device to reach what they hold. The list is depth-first, with each
 * folder before its contents. The listener gets the whole list or the first error, and nothing is
 * reported until the whole tree has been walked.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.BrowseFolder;

import java.io.IOException;
import java.util.ArrayList;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.Attribute;

/** Expands the files of a download request, folders with all they hold, into FsInfo entries. */
public class GetDownloadInfo extends UserConnectionTask {
    private final MsgObj mMsgObj;
    private final HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener mListener;

    public GetDownloadInfo(UserContext userContext, HcConnection hcConnection, MsgObj msgObj,
            HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener listener) {
        super(userContext, null, null, hcConnection);
        mMsgObj = msgObj;
        mListener = listener;
    }

    @Override
    int getResponseType() {
        // Fixed value for this task; the other task classes return their own.
        return 109;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        try {
            // Fetched once and reused for every folder browsed below.
            ApiConfig config = getHcConnection().getApiConfig(false);
            ArrayList<FsInfo> result = new ArrayList<FsInfo>();
            for (MsgObj.FileObj file : mMsgObj.getFileObjFiles()) {
                // Top-level entries start from an empty folder path, so each one's parent is "/"
                // plus its name.
                expand(config, file, "", result);
            }
            mListener.onCompleted(result);
            return 0;
        } catch (HcOperationException e) {
            // The partial list is dropped, and the listener sees only the failure and its code.
            mListener.onFailed(e.getErrCode(), e.getMessage());
            return e.getErrCode();
        } catch (IOException e) {
            // Transport errors are reported with the fixed code 6003 and the exception's text, the
            // same code ObtainToken uses.
            mListener.onFailed(6003, e.toString());
            return 6003;
        }
    }

    /** An entry's parent is its path under the download folder, its own name included (HomeCloud.addDownloadTask). */
    private void expand(ApiConfig config, MsgObj.FileObj file, String folder, ArrayList<FsInfo> result)
            throws HcOperationException, IOException {
        FsInfo info = new FsInfo(file.getIsDirectory() ? 1 : 0, file.getFileName());
        info.entryId = file.getFileId();
        // For example, folder "A" holding "b.txt": A gets parent "/A", and b.txt gets "/A/b.txt"
        // because the child is expanded from its folder's parent.
        info.parent = folder + "/" + file.getFileName();
        info.size = (long) file.getFileSize();
        info.attribute = new Attribute();
        info.attribute.setLastwritetime(String.valueOf(file.getLastModified()));
        result.add(info);
        if (file.getIsDirectory()) {
            // Each folder costs one BrowseFolder call, and any failure there stops the whole walk.
            for (MsgObj.FileObj child : new BrowseFolder(getUserContext(), config, file.getFileId()).execute()) {
                expand(config, child, info.parent, result);
            }
        }
    }
}
