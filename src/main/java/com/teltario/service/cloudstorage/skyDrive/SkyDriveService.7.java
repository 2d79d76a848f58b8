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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves cloud storage requests against SkyDrive through the Live Connect client, posting every
 * reply to mCloudStorageHandler.
 */
public class SkyDriveService extends CloudHandler {

	private static final String TAG = "SkyDriveService";
	
	public static final String[] SCOPES = {
		"wl.signin",
		"wl.basic",
		"wl.offline_access", // offline_access will let the live auth client to request a refresh token too
		"wl.skydrive_update", // support skydrive read/write
		"wl.contacts_create"
	};

	private Context mContext;
	private Handler mCloudStorageHandler;

	/**
	 * Runs a search and sends one reply per result page of up to 200 items. Each reply carries
	 * pageNum counting from 1, and end page is set on the last one. For example, 450 hits give
	 * pages of 200, 200 and 50, so three replies, with the third as the end page.
	 */
	private void searchFile (MsgObj msgObj, Messenger replyTo) {
		
		// Index 0 holds the access token, 1 the expiry Date and 2 the refresh token, as read
		// below.
		Object[] tokenObj = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		
		if (tokenObj == null) {
			int errMsg = 4;
			MyLog.w(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES");
			MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
			sendErrMsg(msgObj, replyTo, 115, errMsg);
			return;
		}
		
		String q = msgObj.getArgument();
		if (q == null) {
			int errMsg = 5;
			MyLog.w(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES");
			MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
			sendErrMsg(msgObj, replyTo, 115, errMsg);
			return;
		}
		
		LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) tokenObj[0]);
		auth.getSession().setExpiresIn((Date) tokenObj[1]); // token expire time
		auth.getSession().setRefreshToken((String) tokenObj[2]); // refresh token
		LiveConnectSession session1 = auth.getSession();
		LiveConnectClient client = new LiveConnectClient(session1);
		String path = "me/skydrive/search?q=" + q + "&limit=200" + "&offset=";
		
		// true while a full page of 200 results came back, i.e. another page may follow
		boolean isEndPage;
		int offset = 0;
		int pageNumber = 0;
		
		do {
			// Reset on each pass so that an error or exception ends the loop after its reply is
			// sent.
			isEndPage = false;
			String errMsg = null;
			short resultCode = -1;
			MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
			responseMsgObj.setArgument(q);
			responseMsgObj.setMsgId(msgObj.getMsgId());
			
			try {
				
				LiveOperation operation = client.get(path + offset);
				JSONObject response = operation.getResult();
				
				if (response.has("error")) {
					
					JSONObject error = response.optJSONObject("error");
					String message = error.optString("message");
					String code = error.optString("code");
					MyLog.e(TAG, code + ": " + message);
					errMsg = code;
					
				} else {
					
					JSONArray data = response.optJSONArray("data");
					// Exactly 200 means another request follows. If the total is a multiple of
					// 200, the last reply is an empty end page.
					if (data != null && data.length() == 200) {
						isEndPage = true;
					}
					if (data != null && data.length() > 0) {
						MsgObj.FileObj[] files = new MsgObj.FileObj[data.length()];
						for (int i = 0; i < data.length(); i++) {
							
							SkyDriveFile skyDriveObj = SkyDriveFile.create(data.optJSONObject(i));
							boolean isDirectory = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveObj);
							long modifiedTime = 0;
							String modifyTime = skyDriveObj.getUpdatedTime();
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							// A date that does not match this pattern throws ParseException, which
							// fails the whole page and stops paging.
							Date date = simpleDateFormat.parse(modifyTime);
							modifiedTime = date == null ? 0 : date.getTime();

							files[i] = new MsgObj.FileObj(skyDriveObj.getName(),
											"", isDirectory, skyDriveObj.getSize(), modifiedTime, 
											isDirectory ? "DWR" : "-WR", false);
							files[i].setFileId(skyDriveObj.getId());
							files[i].setParentId(skyDriveObj.getParentId());
							files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveObj) != null);
							files[i].setThumbnailUri(skyDriveObj.getThumbnailUrl());
							
							// extra metadata for photos and audio files
							if (skyDriveObj.getType().equals("photo")) {
								
								MsgObj.ImageObj image = new MsgObj.ImageObj(skyDriveObj.getWidth(), skyDriveObj.getHeight());
								image.setCameraMake(skyDriveObj.getCameraMake());
								image.setCameraModel(skyDriveObj.getCameraModel());
								// Checked on the raw JSON so getLocation is only read when the
								// item has a location.
								if (data.optJSONObject(i).optJSONObject("location") != null) {
										
									SkyDriveFile.Location location = skyDriveObj.getLocation();
									image.setLocationAltitude(location.getAltitude());
									image.setLocationLatitude(location.getLatitude());
									image.setLocationLongitude(location.getLongitude());
									
								}
								files[i].setImage(image);
								
							} else if (skyDriveObj.getType().equals("audio")) {
								
								MsgObj.AudioObj audio = new MsgObj.AudioObj(skyDriveObj.getTitle(), skyDriveObj.getAlbum(), skyDriveObj.getArtist(), skyDriveObj.getDuration());
								files[i].setAudio(audio);
								
							}
							
							Date createDate = simpleDateFormat.parse(skyDriveObj.getCreatedTime());
							long time = createDate == null ? 0 : createDate.getTime();
							files[i].setCreateTime(time);
							responseMsgObj.setFileObjFiles(files);

						}
					}
					
					// Stays -1 unless the page was parsed with no error.
					resultCode = 1;
					
				}
				
			} catch (LiveOperationException e) {
				MyLog.e(TAG, "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				errMsg = "LiveOperationException";
			} catch (ParseException e) {
				MyLog.e(TAG, "ParseException: " + e.getMessage());
				e.printStackTrace();
				errMsg = "ParseException";
			} catch (Exception e) {
				MyLog.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
				errMsg = "Exception";
			} finally {
				pageNumber++;
				responseMsgObj.setPageNum(pageNumber);
				// The flag is inverted for the receiver: end page is true when fewer than 200
				// items came back.
				if (!isEndPage) {
					responseMsgObj.setEndPage(true);
				} else {
					responseMsgObj.setEndPage(false);
				}
				responseMsgObj.setErrMsg(parseErrMsg(errMsg));
				responseMsgObj.setResultCode(resultCode);
				
				Message res = Message.obtain(null, 115, responseMsgObj);
				res.replyTo = replyTo;
				
				if (resultCode != 1) {
					MyLog.w(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES");
					MyLog.w(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
				} else {
					MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", false);
					MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
					MyLog.d(TAG, "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", false);
					MyLog.d(TAG, "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", false);
				}
				// Sent from finally, so every page, failed or not, yields exactly one reply.
				mCloudStorageHandler.sendMessage(res);
			}
			
			// Advances by the page size so the next request starts after the items already sent.
			offset += 200;

		} while (isEndPage);
		
	}


}
