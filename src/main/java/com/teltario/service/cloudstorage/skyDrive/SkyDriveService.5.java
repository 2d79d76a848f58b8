package com.teltario.service.cloudstorage.skyDrive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud storage handler for SkyDrive.
 */
public class SkyDriveService extends CloudHandler {
    /**
     * These scopes are set on every session built from stored tokens. wl.offline_access is the
     * scope that allows a refresh token.
     */
    public static final String[] SCOPES = {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create"};

    private Context mContext;
    private Handler mCloudStorageHandler;

    /**
     * Creates one folder under the given parent and replies with what 111 through
     * mCloudStorageHandler.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
	final String className = "SkyDriveService";
	short resultCode = -1;
	String errCodeString = null;

	// tokens: access token, expiry date, refresh token
	final Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

	// Without stored tokens, error 4 is sent and the network is never touched.
	if (tokens == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 4 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 4);
	    return;
	}

	final MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
	final MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();

	// Only the first entry of fileObjFiles is used. Its name becomes the new folder's name.
	if (fileObjPath == null || fileObjFiles == null || fileObjFiles.length == 0 || fileObjFiles[0] == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 5);
	    return;
	}

	final LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
	// The token array is read by position: [0] access token, [1] expiry date, [2] refresh token.
	// Its layout must match createSkyDriveTokens.
	authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
	authClient.getSession().setAccessToken((String) tokens[0]);
	authClient.getSession().setExpiresIn((Date) tokens[1]);
	authClient.getSession().setRefreshToken((String) tokens[2]);

	final LiveConnectSession session = authClient.getSession();

	String targetId = fileObjPath.getFileId();
	final String targetFolderName = fileObjFiles[0].getFileName();

	if (targetId == null || targetFolderName == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 5);
	    return;
	}

	// The literal id "root" is mapped to the Live Connect path "me/skydrive", the signed-in user's
	// top SkyDrive folder. Any other id is used as the post target as given.
	if ("root".equals(targetId))
	    targetId = "me/skydrive";

	try {
	    final LiveConnectClient connectClient = new LiveConnectClient(session);

	    JSONObject jsonObject = new JSONObject();
	    jsonObject.put("name", targetFolderName);

	    // The post creates a child folder named targetFolderName under targetId. The call is
	    // synchronous, so it runs on the calling thread.
	    final LiveOperation operation = connectClient.post(targetId, jsonObject);
	    final JSONObject result = operation.getResult();

	    // check errors
	    if (result.has("error")) {
		JSONObject error = result.optJSONObject("error");
		String message = error.optString("message");
		String code = error.optString("code");
		// The service's own error code string goes to parseErrMsg. A transport or parse failure
		// uses the exception's class name instead.
		errCodeString = code;
		MyLog.e(className, code + ": " + message);
	    } else {
		resultCode = 1;
		// This stores the caller's original id, not targetId, so a folder created at the top still
		// reports "root" as its parent rather than "me/skydrive".
		msgObj.getFileObjFiles()[0].setParentId(fileObjPath.getFileId());
	    }
	} catch (JSONException e) {
	    MyLog.e(className, "JSONException: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "JSONException";
	} catch (LiveOperationException e) {
	    MyLog.e(className, "LiveOperationException: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "LiveOperationException";
	} catch (Exception e) {
	    MyLog.e(className, "Exception: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "Exception";
	} finally {
	    msgObj.setResultCode(resultCode);
	    msgObj.setErrMsg(parseErrMsg(errCodeString));

	    final Message msg = Message.obtain(null, 111, msgObj);
	    msg.replyTo = replyTo;

	    if (resultCode != 1) {
		MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
		MyLog.w(className, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
	    } else {
		MyLog.d(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", false);
		MyLog.d(className, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
	    }

	    mCloudStorageHandler.sendMessage(msg);
	}
    }

    /**
     * Deletes each listed file in order with one request per file, then replies with what 112
     * through mCloudStorageHandler.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
	final String className = "SkyDriveService";
	short resultCode = -1;
	String errCodeString = null;

	// tokens: access token, expiry date, refresh token
	final Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

	if (tokens == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
	    MyLog.w(className, "---------\terrMsg: 4 ---------");
	    sendErrMsg(msgObj, replyTo, 112, 4);
	    return;
	}

	final MsgObj.FileObj[] deleteFile = msgObj.getFileObjFiles();

	if (deleteFile == null || deleteFile.length == 0) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 112, 5);
	    return;
	}

	final LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
	authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
	authClient.getSession().setAccessToken((String) tokens[0]);
	authClient.getSession().setExpiresIn((Date) tokens[1]);
	authClient.getSession().setRefreshToken((String) tokens[2]);

	final LiveConnectSession session = authClient.getSession();

	try {
	    final LiveConnectClient connectClient = new LiveConnectClient(session);

	    for (MsgObj.FileObj fileObj: deleteFile) {
		// A null entry or id stops the loop with error 5. Entries before it have already been
		// deleted.
		if (fileObj == null || fileObj.getFileId() == null) {
		    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
		    MyLog.w(className, "---------\terrMsg: 5 ---------");
		    sendErrMsg(msgObj, replyTo, 112, 5);
		    return;
		}

		final String fileId = fileObj.getFileId();

		final LiveOperation operation = connectClient.delete(fileId);
		final JSONObject result = operation.getResult();

		// check errors
		if (result.has("error")) {
		    JSONObject error = result.optJSONObject("error");
		    String message = error.optString("message");
		    String code = error.optString("code");
		    errCodeString = code;
		    MyLog.e(className, code + ": " + message);
		} else {
		    resultCode = 1;
		}
	    }
	} catch (LiveOperationException e) {
	    MyLog.e(className, "LiveOperationException: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "LiveOperationException";
	} catch (Exception e) {
	    MyLog.e(className, "Exception: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "Exception";
	}

	msgObj.setResultCode(resultCode);
	msgObj.setErrMsg(parseErrMsg(errCodeString));

	final Message msg = Message.obtain(null, 112, msgObj);
	msg.replyTo = replyTo;

	if (resultCode != 1) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
	    MyLog.w(className, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------");
	} else {
	    MyLog.d(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", false);
	    MyLog.d(className, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
	}

	mCloudStorageHandler.sendMessage(msg);
    }
}
