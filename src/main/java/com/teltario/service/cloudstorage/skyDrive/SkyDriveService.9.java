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
import org.json.JSONObject;

/**
 * Serves storage usage, file URI and token-check requests, each answered by posting a Message to
 * mCloudStorageHandler with replyTo set to the caller's Messenger.
 */
public class SkyDriveService extends CloudHandler {

	private Context mContext;
	private Handler mCloudStorageHandler;

	/**
	 * Applied to every session built in this class before any call.
	 */
	public static final String[] SCOPES = new String[] { "wl.signin",
			"wl.basic", "wl.offline_access", "wl.skydrive_update",
			"wl.contacts_create" };

	private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {

		Object[] obj = createSkyDriveTokens(msgObj.getStorageObj()
				.getAccount());

		short resultCode = -1;
		String errCode = null;

		// A null result means no stored tokens for the account; error 4 goes back and nothing is
		// requested.
		if (obj == null) {
			// user do not login

			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
			MyLog.w("SkyDriveService", "---------\terrMsg: 4 ---------");

			sendErrMsg(msgObj, replyTo, 103, 4);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		// The casts expect the array as access token, expiry Date, then refresh token, in that
		// order.
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();
		try {

			LiveConnectClient client = new LiveConnectClient(session);

			LiveOperation operation = client.get("/me/skydrive/quota");

			JSONObject json = operation.getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String message = error.optString("message");
				errCode = error.optString("code");
				MyLog.e("SkyDriveService", errCode + ": " + message);
			} else {

				SkyDriveFile sdObj = SkyDriveFile.create(json);

				msgObj.getStorageObj().setStorageQuota(sdObj.getQuota());
				// Used space is derived from the quota and the free space, e.g. quota 100 and
				// available 30 give used 70.
				msgObj.getStorageObj().setStorageQuotaUsed(
						sdObj.getQuota() - sdObj.getAvailable());

				resultCode = 1;
			}
		} catch (LiveOperationException e) {

			MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();

			errCode = "LiveOperationException";
		} catch (Exception e) {
			MyLog.e("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();

			errCode = "Exception";
		} finally {
			// Runs on every path, including exceptions, so the caller always gets a reply;
			// resultCode stays -1 unless the quota was stored.
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(errCode));

			Message msg = Message.obtain(null, 103, msgObj);

			msg.replyTo = replyTo;

			if (resultCode != 1) {
				MyLog.w("SkyDriveService",
						"SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
				MyLog.w("SkyDriveService", "---------\terrMsg: "
						+ msgObj.getErrMsg() + " ---------");
			} else {
				MyLog.d("SkyDriveService",
						"SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", false);
				MyLog.d("SkyDriveService", "---------\terrMsg: "
						+ msgObj.getErrMsg() + " ---------", false);
			}

			mCloudStorageHandler.sendMessage(msg);
		}
	}

	private void getFileUri(MsgObj msgObj, Messenger replyTo) {

		Object[] obj = createSkyDriveTokens(msgObj.getStorageObj()
				.getAccount());
		if (obj == null) {
			// user do not login

			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: 4 ---------");

			sendErrMsg(msgObj, replyTo, 126, 4);
			return;
		}

		MsgObj.FileObj fileObj = msgObj.getFileObjFiles()[0];

		if (fileObj == null || fileObj.getFileId() == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");

			msgObj.setFileObjPath(fileObj);

			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();

		String strId = fileObj.getFileId();
		// The literal id "root" stands for the drive root path.
		if ("root".equals(strId))
			strId = "me/skydrive";

		short resultCode = -1;
		String errCode = null;
		
		int try_num = 1;
		
		LiveConnectClient client = new LiveConnectClient(session);
		
		// retry up to five attempts while the error maps to the generic error code
		do {
			MyLog.d("SkyDriveService", "try_num in get uri: " + try_num, false);
			
			// Reset on each pass so a failed retry cannot keep a success from an earlier pass.
			resultCode = -1;

			try {
				// Cleared so an error from a previous attempt is not reported after this one.
				errCode = null;
				LiveOperation operation = client.get(strId);

				JSONObject json = operation.getResult();
				if (json.has("error")) {
					JSONObject error = json.optJSONObject("error");
					String message = error.optString("message");
					errCode = error.optString("code");
					MyLog.e("SkyDriveService", errCode + ": " + message);

				} else {

					SkyDriveFile sdObj = SkyDriveFile.create(json);
					fileObj.setSourceUri(sdObj.getSource());
					// Photos use the normal-size source from SkyDriveFileUtility; other types use
					// the thumbnail URL.
					String thumbnailUri = sdObj.getType().equals("photo")?SkyDriveFileUtility
							.getNormalSource(sdObj):sdObj.getThumbnailUrl();
					fileObj.setThumbnailUri(thumbnailUri);
					// the URIs are treated as valid for 55 minutes
					fileObj.setUrlExpiresIn(System.currentTimeMillis() + 3300000L);
					resultCode = 1;
				}
			} catch (LiveOperationException e) {
				MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
				e.printStackTrace();

				errCode = "LiveOperationException";
			} catch (Exception e) {
				MyLog.e("SkyDriveService", "Exception: " + e.getMessage());
				e.printStackTrace();

				errCode = "Exception";
			}
			
			// A retry happens only when the error maps to 999 and fewer than five attempts were
			// made, so at most five requests.
			boolean isNeedTry = try_num < 5 && parseErrMsg(errCode) == 999 ? true : false;
			try_num ++;
			
			try {
				// The pause runs after every attempt, including a successful or final one.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(!isNeedTry)
				break;

		} while (true);
		
		// The reply is a fresh MsgObj that carries the storage object, the result and the one
		// file.
		MsgObj mMsgObj = new MsgObj(msgObj.getStorageObj());
		mMsgObj.setResultCode(resultCode);
		mMsgObj.setErrMsg(parseErrMsg(errCode));
		
		// Clears any URI set before a later step failed, so a failed reply never carries a partial
		// link or expiry.
		if (resultCode != 1) {
			fileObj.setThumbnailUri(null);
			fileObj.setSourceUri(null);
			fileObj.setUrlExpiresIn(0L);
		}
		
		mMsgObj.setFileObjPath(fileObj);

		Message msg = Message.obtain(null, 126, mMsgObj);

		msg.replyTo = replyTo;

		if (resultCode != 1) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: "
					+ mMsgObj.getErrMsg() + " ---------");
		} else {
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", false);
			MyLog.d("SkyDriveService", "---------\terrMsg: "
					+ mMsgObj.getErrMsg() + " ---------", false);
		}

		mCloudStorageHandler.sendMessage(msg);
	}

	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo) {

		short resultCode = -1;
		String errCode = null;

		Object[] obj = createSkyDriveTokens(msgObj.getStorageObj()
				.getAccount());
		if (obj == null) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
			MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", false);
			sendErrMsg(msgObj, replyTo, 127, 4);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();

		try {

			LiveConnectClient client = new LiveConnectClient(session);

			LiveOperation quotaOperation = client.get("/me/skydrive/quota");

			JSONObject quotaJson = quotaOperation.getResult();

			if (quotaJson.has("error")) {
				JSONObject error = quotaJson.optJSONObject("error");
				String message = error.optString("message");
				errCode = error.optString("code");
				MyLog.w("SkyDriveService", errCode + ": " + message);
			}
		} catch (LiveOperationException e) {
			e.printStackTrace();

			errCode = "LiveOperationException";
		} catch (Exception e) {
			e.printStackTrace();

			// errCode takes the exception message here, so a null message goes down the errCode ==
			// null branch.
			errCode = e.getMessage();
		} finally {
			if (errCode == null) {
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else if (errCode.equals("request_token_missing")) {
				msgObj.getStorageObj().setIsTokenInvalidate(true);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else {
				// Any other error leaves resultCode at -1 and the token flag false.
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				msgObj.setErrMsg(parseErrMsg(errCode));
			}

			msgObj.setResultCode(resultCode);

			Message msg = Message.obtain(null, 127, msgObj);

			msg.replyTo = replyTo;

			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
			MyLog.d("SkyDriveService", "---------\terrMsg: "
					+ msgObj.getErrMsg() + " ---------", false);

			mCloudStorageHandler.sendMessage(msg);
		}
	}

}
