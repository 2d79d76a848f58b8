package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.FileUtility;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
	public static final String[] SCOPES = new String[] { "wl.signin",
		      "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };
	
	private Handler mCloudStorageHandler;
	private Context mContext;
	
	/**
	 * Lists one folder through Live Connect and sends one reply message (code 104) per page of up
	 * to 200 entries.
	 */
	private void getFolderList(MsgObj inputMsg, Messenger replyTo) {
		MsgObj msgObj = null;
		JSONArray data = null;
		short returnCode = -1;
		Message message;
		JSONObject result;
		// true while a full page came back, so another page may follow
		boolean isEndPage;
		int pageNumber = 0;
		int offset = 0;
		
		// Expects access token, expiry date and refresh token at indexes 0, 1 and 2. A null array
		// is answered with error 4 before any request.
		Object[] oTokens = createSkyDriveTokens(inputMsg.getStorageObj().getAccount());
		if (oTokens == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 4 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 4);
			return;
		}
		
		MsgObj.FileObj fileObjPath = inputMsg.getFileObjPath();
		if (fileObjPath == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 5);
			return;
		}
		
		LiveAuthClient lclient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
		lclient.getSession().setScopes(Arrays.asList(SCOPES));
		lclient.getSession().setAccessToken((String) oTokens[0]);
		lclient.getSession().setExpiresIn((Date) oTokens[1]);
		lclient.getSession().setRefreshToken((String) oTokens[2]);
		LiveConnectSession session = lclient.getSession();
		LiveConnectClient client = new LiveConnectClient(session);
		
		String argument = "";
		if (inputMsg.getArgument() != null && !inputMsg.getArgument().equals("")) {
			argument = inputMsg.getArgument();
		} else {
			argument = "0";
		}
		String path = fileObjPath.getFullPath();
		String folderId = fileObjPath.getFileId();
		if (folderId == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 5);
			return;
		}
		String parentId = null;
		MyLog.d("SkyDriveService", "FOLDER ID: " + folderId, false);
		if ("root".equals(folderId)) {
			folderId = "me/skydrive";
			parentId = "me/skydrive" ;
		}
		
		String request = folderId + "/files";
	
		// Argument "3" lists shared items and "4" recent documents. Any other value, including the
		// default "0", lists the folder's files.
		if ("3".equals(argument)) { // shared to me
			request = folderId + "/shared";
		} else if ("4".equals(argument)) { // recent files
			request = folderId + "/recent_docs";
		}
		
		// Offset grows by 200 per page. For 450 items the pages start at 0, 200 and 400, and the
		// third returns 50 and stops the loop. For exactly 400 items a third, empty page is still
		// requested and sent as the end page.
		do {
			// Reset on every page so an error or exception ends the loop after its reply is sent.
			isEndPage = false;
			String errMsg = null;
			returnCode = -1;
			msgObj = new MsgObj(inputMsg.getStorageObj());
			msgObj.setMsgId(inputMsg.getMsgId());
			msgObj.setFileObjPath(inputMsg.getFileObjPath());
			try {
				String pageRequest = request + "?limit=" + 200 + "&offset=" + offset;
				LiveOperation operation = client.get(pageRequest);
				result = operation.getResult();

				// A service error leaves returnCode at -1 and isEndPage false, so paging stops.
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message2 = error.optString("message");
					errMsg = error.optString("code");
					MyLog.e("SkyDriveService", errMsg + ": " + message2);
				} else {
					data = result.optJSONArray("data");
					// A missing data array counts as an empty last page with result code 1.
					if (data != null && data.length() == 200) {
						isEndPage = true;
					}
					if (data != null && data.length() > 0) {
						MyLog.d("SkyDriveService", "data.length(): " + data.length(), false);
						MsgObj.FileObj[] files = new MsgObj.FileObj[data.length()];
						for (int i = 0; i < data.length(); i++) {
							SkyDriveFile skyDriveObj = SkyDriveFile.create(data.optJSONObject(i));
							boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveObj);
							
							String modifyTime = skyDriveObj.getUpdatedTime();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							// Any unparsable timestamp throws ParseException, so the whole page is
							// reported as failed and carries no files.
							Date modifyDate = sdf.parse(modifyTime);
							long modifyTimeMillis = 0;
							if (modifyDate != null) {
								modifyTimeMillis = modifyDate.getTime();
							}
							
							String createTime = skyDriveObj.getCreatedTime();
							
							files[i] = new MsgObj.FileObj(
									skyDriveObj.getName(), 
									path, 
									isDir,
									skyDriveObj.getSize(),
									modifyTimeMillis,
									isDir ? "DWR" : "-WR",
									false);
							files[i].setFileId(skyDriveObj.getId());
							files[i].setParentId(skyDriveObj.getParentId());
							// For the root alias, the real id is taken from the first entry's
							// parent and written into the reply path. After that parentId no
							// longer equals the alias, so this runs at most once per call.
							if (parentId != null &&  parentId.equals("me/skydrive")) {
								parentId = skyDriveObj.getParentId();
								msgObj.getFileObjPath().setFileId(parentId);
							}
							
							files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveObj) != null);
							// Photos use the normal-size source as their thumbnail URI.
							// hasThumbnail still reflects only the thumbnail source.
							String thumbnailUri = skyDriveObj.getType().equals("photo")? 
									SkyDriveFileUtility.getNormalSource(skyDriveObj) : skyDriveObj.getThumbnailUrl();
							files[i].setThumbnailUri(thumbnailUri);
							
							if (skyDriveObj.getType().equals("photo")) {
								MsgObj.ImageObj image = new MsgObj.ImageObj(
										skyDriveObj.getWidth(),
										skyDriveObj.getHeight());
								image.setCameraMake(skyDriveObj.getCameraMake());
								image.setCameraModel(skyDriveObj.getCameraModel());
								// Location is read only when the raw entry has a location object.
								if (data.optJSONObject(i).optJSONObject("location") != null) {
									SkyDriveFile.Location loc = skyDriveObj.getLocation();
									image.setLocationAltitude(loc.getAltitude());
									image.setLocationLatitude(loc.getLatitude());
									image.setLocationLongitude(loc.getLongitude());
								}
								files[i].setImage(image);
							} else if (skyDriveObj.getType().equals("audio")) {
								MsgObj.AudioObj audio = new MsgObj.AudioObj(
										skyDriveObj.getTitle(),
										skyDriveObj.getAlbum(),
										skyDriveObj.getArtist(),
										skyDriveObj.getDuration());
								
								files[i].setAudio(audio);
							}
							
							Date createDate = sdf.parse(createTime);
							long createTimeMillis = 0;
							if (createDate != null) {
								createTimeMillis = createDate.getTime();
							}
							files[i].setCreateTime(createTimeMillis);
							files[i].setMimeType(FileUtility.getMimeType(skyDriveObj.getName()));
						}
						msgObj.setFileObjFiles(files);
					}
					
					returnCode = 1;
				}
			} catch (LiveOperationException e) {
				MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				errMsg = "LiveOperationException";
			} catch (ParseException e) {
				MyLog.e("SkyDriveService", "ParseException: " + e.getMessage());
				errMsg = "ParseException";
				e.printStackTrace();
			} catch (Exception e) {
				MyLog.e("SkyDriveService", "exception: " + e.getMessage());
				e.printStackTrace();
				errMsg = "Exception";
			} finally {
				// Runs for success and failure alike, so every page yields exactly one message.
				// The end flag is the inverse of isEndPage.
				pageNumber++;
				msgObj.setPageNum(pageNumber);
				if (!isEndPage)
					msgObj.setEndPage(true);
				else
					msgObj.setEndPage(false);
				msgObj.setErrMsg(parseErrMsg(errMsg));
				msgObj.setResultCode(returnCode);
				message = Message.obtain(null, 104, msgObj);
				message.replyTo = replyTo;
				
				if (returnCode != 1) {
					MyLog.w("SkyDriveService",
							"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
					MyLog.w("SkyDriveService", "---------	errMsg: "
							+ msgObj.getErrMsg() + " ---------");
				} else {
					MyLog.d("SkyDriveService",
							"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", false);
					MyLog.d("SkyDriveService", "---------	errMsg: "
							+ msgObj.getErrMsg() + " ---------", false);
					MyLog.d("SkyDriveService", "---------	page Number: "
							+ msgObj.getPageNum() + " ---------", false);
					MyLog.d("SkyDriveService", "---------	is end page: "
							+ msgObj.getEndPage() + " ---------", false);
				}
				mCloudStorageHandler.sendMessage(message);
			}					

			offset += 200;
		} while (isEndPage);
	}
}
