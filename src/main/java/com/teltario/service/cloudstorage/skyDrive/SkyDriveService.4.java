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

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
	public static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access",
			"wl.skydrive_update", "wl.contacts_create" };
	private Context mContext;
	private Handler mCloudStorageHandler;

	// Moves (argument "1") or copies the given files into the target folder, reporting progress
	// through message 110 (MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD).
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		// -1 marks failure. Every branch that succeeds sets it to 1, and the checks after each
		// step read only this value.
		int count = -1;

		String errCodeStr = null;
		Object accountMsg = msgObj.getStorageObj().getAccount();

		// Used as [0] access token (String), [1] expiry (Date) and [2] refresh token (String). A
		// null array is reported as error 4 before any request is made.
		Object[] accessTokens = createSkyDriveTokens(accountMsg);

		if (accessTokens == null) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 110, 4);
			return;
		}

		MsgObj.FileObj copyPathObj = msgObj.getFileObjPath();
		MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();
		// Missing target, missing files or an empty selection is error 5. Because the selection is
		// never empty here, the move loop below always runs at least once.
		if (copyPathObj == null || copyFileObjs == null || copyFileObjs.length == 0) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}

		LiveAuthClient authClient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
		authClient.getSession().setScopes(Arrays.asList(SCOPES));
		authClient.getSession().setAccessToken((String) accessTokens[0]);
		authClient.getSession().setExpiresIn((Date) accessTokens[1]);
		authClient.getSession().setRefreshToken((String) accessTokens[2]);

		LiveConnectSession session = authClient.getSession();
		String copyMethod = msgObj.getArgument();

		String targetFileId = copyPathObj.getFileId();
		if (targetFileId == null || copyMethod == null) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}
		MyLog.d("SkyDriveService", "target folder id: " + targetFileId, false);
		// "root" is mapped to the drive's own path so that move, copy and post all accept it as a
		// target.
		if ("root".equals(targetFileId)) {
			targetFileId = "me/skydrive";
		}

		LiveConnectClient skyDriveClient = new LiveConnectClient(session);

		// Any argument other than "1", including an unknown one, takes the copy branch.
		if (copyMethod.equals("1")) {
			// move
			int max = copyFileObjs.length;
			for (int i = 0; i < max; i++) {
				String moveFileId = copyFileObjs[i].getFileId();
				// A null id fails the whole request, but files earlier in the list have already
				// been moved and reported.
				if (moveFileId == null) {
					MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
					MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
					sendErrMsg(msgObj, replyTo, 110, 5);
					return;
				}
				// Reset for each file so that an earlier success cannot hide a failure of this
				// one.
				count = -1;
				errCodeStr = null;

				// Each message gets its own MsgObj because the handler reads it later. Reusing one
				// object would change progress already queued.
				MsgObj result = new MsgObj(msgObj.getStorageObj());
				result.setFileObjFiles(msgObj.getFileObjFiles());
				result.setFileObjPath(msgObj.getFileObjPath());
				result.setArgument(msgObj.getArgument());
				result.setMsgId(msgObj.getMsgId());
				try {
					MyLog.d("SkyDriveService", "Befor move---target folder id: " + targetFileId, false);
					LiveOperation op = skyDriveClient.move(moveFileId, targetFileId);
					JSONObject resultObj = op.getResult();

					// The service can report a failure inside the JSON body instead of throwing.
					// Its "code" is passed to parseErrMsg like an exception name.
					if (resultObj.has("error")) {
						JSONObject errObj = resultObj.optJSONObject("error");
						String message = errObj.optString("message");
						String errCode = errObj.optString("code");
						errCodeStr = errCode;

						MyLog.e("SkyDriveService", errCode + ": " + message);
					} else {
						count = 1;
					}
				} catch (LiveOperationException exception) {
					MyLog.e("SkyDriveService", "LiveOperationException: " + exception.getMessage());

					exception.printStackTrace();

					errCodeStr = "LiveOperationException";
				} catch (Exception exception) {
					MyLog.e("SkyDriveService", "Exception: " + exception.getMessage());

					errCodeStr = "Exception";

					exception.printStackTrace();
				}

				if (count == 1) {
					// 2: progress update
					result.setResultCode(2);
					// In a move, progress counts files. For example, the second of 3 files reports
					// 2 of 3.
					result.setCopyProgress(i + 1, max);
				} else {
					result.setResultCode(count);
				}
				result.setErrMsg(parseErrMsg(errCodeStr));

				Message msg = Message.obtain(null, 110, result);

				msg.replyTo = replyTo;

				if (result.getErrMsg() != 0) {
					MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
					MyLog.w("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------");
				} else {
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
					MyLog.d("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------", false);
				}
				if (result.getResultCode() == 2) {
					MyLog.d("SkyDriveService", "---------\tupdate copy progress ---------", false);
					MyLog.d("SkyDriveService", "---------\tcopy size: " + result.getCopySize() + " total size: "
							+ result.getCopyTotalSize() + " ---------", false);
				} else {
					MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", false);
				}
				mCloudStorageHandler.sendMessage(msg);
				// The first failure stops the loop, and files after it are not attempted. The
				// failure message just sent, with code -1, is the final reply.
				if (count == -1)
					return;
			}

			// Always true here, because any failure has already returned. It sends one final
			// message with code 1 after all the progress updates.
			if (count != -1) {
				MsgObj result = new MsgObj(msgObj.getStorageObj());
				result.setFileObjFiles(msgObj.getFileObjFiles());
				result.setFileObjPath(msgObj.getFileObjPath());
				result.setArgument(msgObj.getArgument());
				result.setMsgId(msgObj.getMsgId());
				result.setResultCode(1);
				Message msg = Message.obtain(null, 110, result);

				msg.replyTo = replyTo;

				if (result.getErrMsg() != 0) {
					MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
					MyLog.w("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------");
				} else {
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
					MyLog.d("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------", false);
					MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", false);
				}

				mCloudStorageHandler.sendMessage(msg);
				return;
			}
		} else {
			// copy
			SkyDriveFileUtility.ExpandSkyDriveFilesInfo expandFilesInfo = null;
			try {
				// Flattens the selection into single entries with sizes. If this throws, count
				// stays -1 and control falls to the error reply at the end.
				expandFilesInfo = SkyDriveFileUtility.expandFiles(skyDriveClient, copyFileObjs);
				count = 1;
			} catch (LiveOperationException exception) {
				MyLog.e("SkyDriveService", "LiveOperationException: " + exception.getMessage());

				exception.printStackTrace();

				errCodeStr = "LiveOperationException";
			} catch (IOException exception) {
				MyLog.e("SkyDriveService", "IOException: " + exception.getMessage());

				exception.printStackTrace();

				errCodeStr = "IOException";
			} catch (JSONException exception) {
				MyLog.e("SkyDriveService", "JSONException: " + exception.getMessage());

				exception.printStackTrace();

				errCodeStr = "JSONException";
			} catch (Exception exception) {
				MyLog.e("SkyDriveService", "Exception: " + exception.getMessage());

				errCodeStr = "Exception";

				exception.printStackTrace();
			}

			if (count != -1) {
				long copySize = 0;
				// In a copy, progress counts bytes. With sizes 100 and 300, the replies show
				// 100/400, then 400/400.
				long totalSize = (long) expandFilesInfo.totalSize;
				MsgObj.FileObj[] copyPathObjs = new MsgObj.FileObj[expandFilesInfo.files.size()];

				MyLog.d("SkyDriveService", "expandSkyDriveFilesInfo size : " + expandFilesInfo.files.size(), false);
				// maps source folder ids to the ids of the folders created for them
				HashMap<String, String> idMap = new HashMap<String, String>();
				for (int i = 0; i < expandFilesInfo.files.size(); i++) {
					count = -1;
					errCodeStr = null;

					MsgObj result = new MsgObj(msgObj.getStorageObj());
					result.setFileObjFiles(msgObj.getFileObjFiles());
					result.setFileObjPath(msgObj.getFileObjPath());
					result.setArgument(msgObj.getArgument());
					result.setMsgId(msgObj.getMsgId());
					try {
						SkyDriveFileUtility.CopyFile copyFile = expandFilesInfo.files.get(i);
						MyLog.d("SkyDriveService", "-------CofyFiles: ----------" + i, false);
						MyLog.d("SkyDriveService", "name: " + copyFile.mFileName, false);
						MyLog.d("SkyDriveService", "mParentId: " + copyFile.mParentId, false);
						LiveOperation op;
						JSONObject resultObj;

						if (copyFile.mIsDirectory) {
							JSONObject newName = new JSONObject();
							newName.put("name", copyFile.mFileName);

							// A parent that has no mapping means a top-level item, so it goes
							// straight into the target folder. This relies on each folder coming
							// before its contents in the list.
							String tmpTargetFileId = idMap.get(copyFile.mParentId);
							if (tmpTargetFileId == null) {
								tmpTargetFileId = targetFileId;
							}
							// A folder cannot be copied, so an empty folder with the same name is
							// created in its place.
							op = skyDriveClient.post(tmpTargetFileId, newName);

							resultObj = op.getResult();

							if (resultObj.has("error")) {
								JSONObject errObj = resultObj.optJSONObject("error");
								String message = errObj.optString("message");
								String errCode = errObj.optString("code");
								errCodeStr = errCode;

								MyLog.e("SkyDriveService", errCode + ": " + message);
							} else {
								count = 1;
								// The new folder id is keyed by the source folder id so that its
								// children find it through mParentId.
								idMap.put(copyFile.mFileId, resultObj.optString("id"));
							}
						} else {
							String tmpTargetFileId = idMap.get(copyFile.mParentId);
							if (tmpTargetFileId == null) {
								tmpTargetFileId = targetFileId;
							}
							op = skyDriveClient.copy(copyFile.mFileId, tmpTargetFileId);

							resultObj = op.getResult();

							if (resultObj.has("error")) {
								JSONObject errObj = resultObj.optJSONObject("error");
								String message = errObj.optString("message");
								String errCode = errObj.optString("code");
								errCodeStr = errCode;

								MyLog.e("SkyDriveService", errCode + ": " + message);
							} else {
								count = 1;
							}
						}

						// This runs after a reported error as well, but that pass returns before
						// the next entry is processed.
						copySize += copyFile.mSize;
						result.setCopyProgress(copySize, totalSize);
					} catch (LiveOperationException exception) {
						MyLog.e("SkyDriveService", "LiveOperationException: " + exception.getMessage());

						exception.printStackTrace();

						errCodeStr = "LiveOperationException";
					} catch (JSONException exception) {
						MyLog.e("SkyDriveService", "JSONException: " + exception.getMessage());

						exception.printStackTrace();

						errCodeStr = "JSONException";
					} catch (Exception exception) {
						MyLog.e("SkyDriveService", "Exception: " + exception.getMessage());

						errCodeStr = "Exception";

						exception.printStackTrace();
					}

					if (count == 1) {
						// 2: progress update
						result.setResultCode(2);
					} else {
						result.setResultCode(count);
					}
					result.setErrMsg(parseErrMsg(errCodeStr));

					Message msg = Message.obtain(null, 110, result);

					msg.replyTo = replyTo;

					if (result.getErrMsg() != 0) {
						MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
						MyLog.w("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------");
					} else {
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
						MyLog.d("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------", false);
					}
					if (result.getResultCode() == 2) {
						MyLog.d("SkyDriveService", "---------\tupdate copy progress ---------", false);
						MyLog.d("SkyDriveService", "---------\tcopy size: " + result.getCopySize() + " total size: "
								+ result.getCopyTotalSize() + " ---------", false);
					} else {
						MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", false);
					}
					mCloudStorageHandler.sendMessage(msg);
					// As in the move branch, the first failed entry ends the copy and leaves the
					// entries already made in place.
					if (count == -1)
						return;
				}

				// Also true when the expanded list is empty. In that case only this message with
				// code 1 is sent.
				if (count != -1) {
					MsgObj result = new MsgObj(msgObj.getStorageObj());
					result.setFileObjFiles(msgObj.getFileObjFiles());
					result.setFileObjPath(msgObj.getFileObjPath());
					result.setArgument(msgObj.getArgument());
					result.setMsgId(msgObj.getMsgId());
					result.setResultCode(1);
					Message msg = Message.obtain(null, 110, result);

					msg.replyTo = replyTo;

					if (result.getErrMsg() != 0) {
						MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
						MyLog.w("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------");
					} else {
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
						MyLog.d("SkyDriveService", "---------	errMsg: " + result.getErrMsg() + " ---------", false);
						MyLog.d("SkyDriveService", "---------\tcopy finishes ---------", false);
					}
					mCloudStorageHandler.sendMessage(msg);
					return;
				}
			}
		}

		// Reached only when expanding the selection threw. The request's own MsgObj is reused for
		// the reply and carries code -1.
		msgObj.setResultCode(count);
		msgObj.setErrMsg(parseErrMsg(errCodeStr));

		Message errMess = Message.obtain(null, 110, msgObj);

		errMess.replyTo = replyTo;

		MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
		MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", false);

		mCloudStorageHandler.sendMessage(errMess);

	}

}
