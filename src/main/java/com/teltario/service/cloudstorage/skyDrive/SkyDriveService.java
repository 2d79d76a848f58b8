package com.teltario.service.cloudstorage.skyDrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for one cloud type: each request message is wrapped in a CloudTask and queued on the
 * base class; replies go back through mCloudStorageHandler.
 */
public class SkyDriveService extends CloudHandler {

	private static SkyDriveService mSkyDriveService;

	private final int PAGE_SIZE = 200;
	private final int TRY_COUNT = 5;

	private Context mContext;
	private Handler mCloudStorageHandler;

	static final String[] FILE_EXT_MUSIC = { ".mp3", ".m4a", ".mid", ".xmf",
			".ogg", ".wav", ".amr", ".flac" };
	static final String[] FILE_EXT_IMAGE = { ".jpg", ".gif", ".png", ".jpeg",
			".bmp", ".tif" };
	static final String[] FILE_EXT_VIDEO = { ".avi", ".mp4", ".mpeg", ".mpg",
			".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd", ".rm", ".rmvb",
			".divx", ".wmv", ".3gp", ".3gpp", ".flv" };

	public static final String[] SCOPES = { "wl.signin", "wl.basic",
			"wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	private SkyDriveService(Context context, Handler cloudStorageHandler,
			Looper looper) {

		super(looper);

		mContext = context;
		mCloudStorageHandler = cloudStorageHandler;

		this.setCloudType(4);
	}

	/**
	 * Lazy singleton without synchronization, so call it from one thread. Only the first call's
	 * context, handler and looper are kept; later arguments are ignored.
	 */
	public static SkyDriveService getInstance(Context context, Handler cloudStorageHandler,
			Looper looper) {
		if (mSkyDriveService == null) {
			mSkyDriveService = new SkyDriveService(context,
					cloudStorageHandler, looper);
		}
		return mSkyDriveService;
	}

	// *********Handler******************************************
	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
		// Every handled case casts msg.obj to MsgObj, so a message with another obj type throws
		// here. Codes not listed fall through to the base class.
		switch (msg.what) {
		case 6:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_FOLDER_LIST", false);
			GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(getFolderAsyncTask);
			break;

		case 8:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_FILE_INFO", false);
			GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(getFileInfoAsyncTask);
			break;

		case 9:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_FILE_THUMBNAIL", false);
			// Thumbnail and URI requests are split per file instead of going through
			// addCommonTask.
			splitThumbnailTask(msg.obj, msg.replyTo);
			break;

		case 17:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_STORAGE_USAGE", false);
			GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(getStorageUsageAsyncTask);
			break;

		case 18:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_SEARCH_FILES", false);
			SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(searchFileAsyncTask);
			break;

		case 24:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", false);
			SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(searchAllMediaFileAsyncTask);
			break;

		case 26:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_FILE_URI", false);
			splitUrlTask(msg.obj, msg.replyTo);
			break;

		case 14:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_CREATE_FOLDER", false);
			CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(createFolderAsyncTask);
			break;

		case 16:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_RENAME_FILE", false);
			RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(renameFileAsyncTask);
			break;

		case 15:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_DELETE_FILES", false);
			DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(deleteFilesAsyncTask);
			break;

		case 12:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", false);
			CopyUpdateAsyncTask copyFilesAsyncTask = new CopyUpdateAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(copyFilesAsyncTask);
			break;

		case 30:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", false);
			GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			this.addCommonTask(getIsTokenInvalidateAsyncTask);
			break;

		default:
			super.handleMessage(msg);
			break;
		}
	}

	// *******************AsyncTask***********************************
	private class RenameFileAsyncTask extends CloudTask {

		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start RenameFileAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			renameFile(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end RenameFileAsyncTask", false);
			// Calls super so the base class's post-execution handling still runs after logging.
			super.onPostExecute(result);
		}

	}

	private class DeleteFilesAsyncTask extends CloudTask {

		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start DeleteFilesAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			deleteFiles(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end DeleteFilesAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class SearchFileAsyncTask extends CloudTask {

		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start SearchFileAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			searchFile(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end SearchFileAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class SearchAllMediaFileAsyncTask extends CloudTask {

		public SearchAllMediaFileAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start SearchAllMediaFileAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			searchAllMediaFile(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end SearchAllMediaFileAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class GetStorageUsageAsyncTask extends CloudTask {

		public GetStorageUsageAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start GetStorageUsageAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			getStorageUsage(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end GetStorageUsageAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class GetIsTokenInvalidateAsyncTask extends CloudTask {

		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start GetIsTokenInvalidateAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			getIsTokenInvalidate(msgObj, msger);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end GetIsTokenInvalidateAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private void splitThumbnailTask(Object object, Messenger msger) {
		MsgObj msgObj = (MsgObj) object;
		// A single path takes precedence over the file list.
		MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
		MsgObj.FileObj[] fileObjs;
		if (fileObjPath != null) {
			fileObjs = new MsgObj.FileObj[] { fileObjPath };
		} else {
			fileObjs = msgObj.getFileObjFiles();
		}

		// Nothing to fetch: reply at once with code 107 and error 5 instead of queueing a task.
		if (null == fileObjs || 0 == fileObjs.length) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
			MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");
			sendErrMsg(msgObj, msger, 107, 5);

		} else if (1 == fileObjs.length) {
			// just one task
			GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
					msgObj, msger);
			this.addThumbnailTask(getFileThumbnailAsyncTask);

		} else {
			// one task per file

			ArrayList<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();

			// This branch is reached only when the path was null, so fileObjs is the same array as
			// getFileObjFiles() and the index matches.
			for (int i = 0; i < fileObjs.length; i++) {
				// Each file gets its own MsgObj that keeps the storage, argument, message id and
				// thumbnail type, so every partial reply can be matched to the original request by
				// message id.
				MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				newMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
				newMsgObj.setMsgId(msgObj.getMsgId());
				newMsgObj.setThumbnailType(msgObj.getThumbnailType());

				GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
						newMsgObj, msger);
				tasklistCloudTasks.add(getFileThumbnailAsyncTask);

			}

			// The whole batch is queued in one call, unlike the URI split, which queues tasks one
			// by one.
			this.addThumbnailTask(tasklistCloudTasks);

		}

	}

	private void splitUrlTask(Object object, Messenger msger) {
		MsgObj msgObj = (MsgObj) object;
		// Only the file list is read here; a path set on the request is ignored.
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();

		if (null == fileObjs || 0 == fileObjs.length) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");
			// Nothing to resolve: reply at once with code 126 and error 5.
			sendErrMsg(msgObj, msger, 126, 5);

		} else if (1 == fileObjs.length) {
			// just one task
			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(
					msgObj, msger);
			this.addUrlTask(getFileUriAsyncTask);

		} else {
			// one task per file

			for (int i = 0; i < fileObjs.length; i++) {
				MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				// Each split request carries a one-element file array, the same shape the
				// single-file branch passes on. Thumbnail type is not copied here.
				newMsgObj.setFileObjFiles(new MsgObj.FileObj[] { msgObj
						.getFileObjFiles()[i] });
				newMsgObj.setMsgId(msgObj.getMsgId());

				GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(
						newMsgObj, msger);
				this.addUrlTask(getFileUriAsyncTask);

			}

		}

	}

	/**
	 * Returns {token, expiry Date, refresh token}, or null when the input is null, is not valid
	 * JSON, or lacks any of the three keys. A non-String input is cast to Object[] as is and
	 * assumed to already have that shape; anything else throws ClassCastException.
	 */
	private Object[] createSkyDriveTokens(Object object) {

		Object[] results;
		if (object == null) {
			results = null;
		} else if (object instanceof String) {

			try {
				JSONObject jsonObject = new JSONObject((String) object);
				String tokenString = null;
				Date expireDate = null;
				String refreshTokenString = null;

				if (jsonObject.has("ASUS_SKYDRIVER_TOKEN")) {
					// Values must be JSON strings; the cast throws for numbers and only
					// JSONException is caught.
					tokenString = (String) jsonObject
							.get("ASUS_SKYDRIVER_TOKEN");
				}
				if (jsonObject.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
					String millsecond_expire_time = (String) jsonObject
							.get("ASUS_SKYDRIVER_EXPIRES_IN");
					// The expiry is taken as absolute epoch milliseconds, not a duration:
					// "86400000" becomes one day after the epoch. A non-numeric string throws
					// NumberFormatException, which is not caught.
					expireDate = new Date(Long.valueOf(millsecond_expire_time));
				}
				if (jsonObject.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
					refreshTokenString = (String) jsonObject
							.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				}

				// All three parts are required; a partial set yields null rather than an
				// incomplete array.
				if (tokenString == null || expireDate == null
						|| refreshTokenString == null) {
					results = null;
				} else {
					results = new Object[] { tokenString, expireDate,
							refreshTokenString };
				}

			} catch (JSONException e) {
				e.printStackTrace();
				results = null;
			}
		} else {
			results = (Object[]) object;

		}

		return results;
	}

	/**
	 * Mutates the caller's MsgObj (result -1 plus the error value) and posts it with replyTo set,
	 * so the response reaches the original requester.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger sourceMsenger,
			int responeWhat, int errMsgValue) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsgValue);
		Message msg = Message.obtain(null, responeWhat, msgObj);
		msg.replyTo = sourceMsenger;
		mCloudStorageHandler.sendMessage(msg);
	}

	/**
	 * Maps service error strings to internal error values by exact, case-sensitive match. Null
	 * gives 0 and any unrecognised string gives 999.
	 */
	public static int parseErrMsg(String skydriveService_errorCode) {
		int errorValue;

		if (null == skydriveService_errorCode) {
			errorValue = 0;
		} else if (skydriveService_errorCode.equals("request_url_invalid")) {
			errorValue = 5;

		} else if (skydriveService_errorCode.equals("resource_not_found")) {
			errorValue = 201;

		} else if (skydriveService_errorCode.equals("request_token_missing")) {
			errorValue = 2;

		} else if (skydriveService_errorCode.equals("resource_already_exists")) {
			errorValue = 105;

		} else if (skydriveService_errorCode
				.equals("request_parameter_invalid")
				|| skydriveService_errorCode
						.equals("Input parameter 'path' is invalid. 'path' cannot be null.")) {
			errorValue = 5;

		} else {
			errorValue = 999;

		}

		return errorValue;
	}

}
