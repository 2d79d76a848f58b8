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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler
{

	public static final String[]	SCOPES						= new String[] { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	private Context	mContext;
	private Handler	mCloudStorageHandler;

	/*
	 * Renames the file given by the message path to the name of the first entry in its file list
	 * and replies with the updated file description (message 113).
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		// Stays -1 unless every step succeeds up to the success branch; the finally block always
		// sends this value in the 113 reply.
		short resultCode = -1;
		String errCode = null;

		// From the casts below, the token array holds the access token at index 0, the expiry Date
		// at 1 and the refresh token at 2.
		Object[] objTokens = this.createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (objTokens == null)
		{
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
			MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + 4 + " ---------");
			// These early exits come before the try block, so they reply through sendErrMsg
			// instead of the finally block: code 4 for no tokens, 5 for bad input.
			sendErrMsg(msgObj, replyTo, 113, 4);
			return;
		}

		MsgObj.FileObj filePath = msgObj.getFileObjPath();
		MsgObj.FileObj[] newFileName = msgObj.getFileObjFiles();
		if (filePath == null || newFileName == null || newFileName.length == 0 || newFileName[0] == null)
		{
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
			MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + 5 + " ---------");
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}

		LiveAuthClient liveAuthClient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
		liveAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
		liveAuthClient.getSession().setAccessToken((String) objTokens[0]);
		liveAuthClient.getSession().setExpiresIn((Date) objTokens[1]);
		liveAuthClient.getSession().setRefreshToken((String) objTokens[2]);
		LiveConnectSession session = liveAuthClient.getSession();

		String updateFileName = newFileName[0].getFileName();
		String oldFileId = filePath.getFileId();
		if (oldFileId == null || updateFileName == null)
		{
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
			MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + 5 + " ---------");
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}

		try
		{
			LiveConnectClient client = new LiveConnectClient(session);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("name", updateFileName);
			LiveOperation op = client.put(oldFileId, jsonObj);
			JSONObject result_obj = op.getResult();

			// The service returns errors in the response body instead of throwing, so resultCode
			// stays -1 and the reply carries the service error code.
			if (result_obj.has("error"))
			{
				JSONObject error = result_obj.optJSONObject("error");
				String message = error.optString("message");
				errCode = error.optString("code");
				MyLog.e("SkyDriveService", errCode + ": " + message);
			}
			else
			{
				SkyDriveFile file = SkyDriveFile.create(result_obj);
				boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(file);

				String dateString = file.getUpdatedTime();
				// There is no zone in the pattern, so the time is read in the device's default
				// zone, and trailing text is ignored; "2013-05-01T10:20:30+0000" parses only up to
				// the seconds.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date_c = sdf.parse(dateString);

				long modifyTime = 0;
				if (date_c == null)
					modifyTime = 0;
				else
					modifyTime = date_c.getTime();

				String dateString2 = file.getCreatedTime();

				// Folders get "DWR" and files "-WR" as their permission string.
				MsgObj.FileObj fileObj = new MsgObj.FileObj(file.getName(), "", isFolder, file.getSize(), modifyTime, (isFolder ? "DWR" : "-WR"), false);
				fileObj.setFileId(file.getId());
				fileObj.setParentId(file.getParentId());
				fileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(file) != null);
				fileObj.setSourceUri(file.getSource());
				fileObj.setThumbnailUri(file.getThumbnailUrl());

				if (file.getType().equals("photo"))
				{
					MsgObj.ImageObj image = new MsgObj.ImageObj(file.getWidth(), file.getHeight());
					fileObj.setImage(image);
				}
				else if (file.getType().equals("audio"))
				{
					MsgObj.AudioObj audio = new MsgObj.AudioObj(file.getTitle(), file.getAlbum(), file.getArtist(), file.getDuration());
					fileObj.setAudio(audio);
				}
				// A missing creation time is reported as 0.
				if (dateString2 == null)
				{
					fileObj.setCreateTime(0L);
				}
				else
				{
					Date date_c2 = sdf.parse(dateString2);
					if (date_c2 == null)
					{
						fileObj.setCreateTime(0L);
					}
					else
					{
						fileObj.setCreateTime(date_c2.getTime());
					}
				}
				
				// A second request fetches only the parent's name; if it fails, the error is
				// logged and the rename is still reported as a success.
				LiveOperation op2 = client.get(file.getParentId());
				JSONObject result_obj2 = op2.getResult();
				if (result_obj2.has("error"))
				{
					MyLog.e("SkyDriveService", "error when get parent name");
				}
				else
				{
					String parentName = result_obj2.optString("name");
					fileObj.setParentName(parentName);
				}
				resultCode = 1;
				// On success the reply carries the renamed file in place of the original path.
				msgObj.setFileObjPath(fileObj);
			}
		} catch (LiveOperationException e) {
			MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
			e.printStackTrace();
			errCode = "LiveOperationException";
		} catch (JSONException e) {
			MyLog.e("SkyDriveService", "JSONException: " + e.getMessage());
			e.printStackTrace();
			errCode = "JSONException";
		} catch (ParseException e) {
			MyLog.e("SkyDriveService", "ParseException: " + e.getMessage());
			e.printStackTrace();
			errCode = "ParseException";
		} catch (Exception e) {
			MyLog.e("SkyDriveService", "Exception: " + e.getMessage());
			e.printStackTrace();
			errCode = "Exception";
		}finally
		{
			// Runs on success and on every caught failure, so each call that passes validation
			// sends exactly one 113 reply.
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(SkyDriveService.parseErrMsg(errCode));
			Message msg = Message.obtain(null, 113, msgObj);
			msg.replyTo = replyTo;

			if (resultCode != 1){
				MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
				MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + msgObj.getErrMsg() + " ---------");
			}else{
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE", false);
				MyLog.d("SkyDriveService", "---------" + "\terrMsg: " + msgObj.getErrMsg() + " ---------", false);
			}
			mCloudStorageHandler.sendMessage(msg);
		}
	}
}
