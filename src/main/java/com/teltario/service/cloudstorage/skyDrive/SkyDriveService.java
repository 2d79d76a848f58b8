/*
 * Serves cloud-storage requests against the SkyDrive (Live Connect) REST API and answers each one
 * with Android messages. handleMessage turns each request Message into a CloudTask and queues it
 * through the CloudHandler base. Thumbnail and URI requests are first split into one task per file
 * and go to their own queues. Each task's doInBackground calls one private worker. The worker
 * rebuilds a Live session from the tokens stored in the request's account, makes one or more REST
 * calls, converts the JSON into MsgObj file descriptions and posts replies to
 * mCloudStorageHandler, with replyTo set to the requester. Listings and searches reply once per
 * page of 200 items, copy and move send progress replies before a final one, and failures carry
 * result -1 with an error value from parseErrMsg.
 */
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
import com.teltario.service.cloudstorage.FileUtility;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import org.json.JSONArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Instances come only from getInstance. The queues that the request cases feed (addCommonTask,
 * addThumbnailTask, addUrlTask) are inherited from CloudHandler, and the private task classes at
 * the end of the class wrap the workers defined here.
 */
public class SkyDriveService extends CloudHandler {

	/**
	 * Holds the single instance. It is set by the first getInstance call and is not reset anywhere
	 * in this class.
	 */
	private static SkyDriveService mSkyDriveService;

	private final int PAGE_SIZE = 200;
	private final int TRY_COUNT = 5;

	/**
	 * Context passed to every LiveAuthClient that a worker builds. It is kept from the first
	 * getInstance call for the life of the singleton.
	 */
	private Context mContext;
	/**
	 * Every reply, success or error, is posted to this handler. The requester's Messenger travels
	 * as the Message's replyTo field rather than being messaged directly, so this handler is what
	 * forwards results.
	 */
	private Handler mCloudStorageHandler;

	/**
	 * Extensions searched one after another by searchAllMediaFile when the argument is 101. The
	 * order of the entries is the order in which reply pages are produced, and the last entry's
	 * final page is the one flagged end-page when every search succeeds.
	 */
	static final String[] FILE_EXT_MUSIC = { ".mp3", ".m4a", ".mid", ".xmf",
			".ogg", ".wav", ".amr", ".flac" };
	/**
	 * Image extensions used by searchAllMediaFile for argument 102. Each one is a separate service
	 * search, so six entries mean at least six requests per call.
	 */
	static final String[] FILE_EXT_IMAGE = { ".jpg", ".gif", ".png", ".jpeg",
			".bmp", ".tif" };
	/**
	 * Video extensions used by searchAllMediaFile for argument 103. With seventeen entries, a
	 * search for videos makes at least seventeen requests before its final end-page reply.
	 */
	static final String[] FILE_EXT_VIDEO = { ".avi", ".mp4", ".mpeg", ".mpg",
			".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd", ".rm", ".rmvb",
			".divx", ".wmv", ".3gp", ".3gpp", ".flv" };

	/** The Live client id of this app (a placeholder: no id is registered). */
	public static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";

	/**
	 * Scopes set on every rebuilt session before the stored tokens are applied. All workers use
	 * this same list, whatever the operation.
	 */
	public static final String[] SCOPES = { "wl.signin", "wl.basic",
			"wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	/**
	 * Private, so that only getInstance creates objects. The looper is handed straight to the
	 * CloudHandler base, and the context and reply handler are kept for the workers.
	 */
	private SkyDriveService(Context context, Handler cloudStorageHandler,
			Looper looper) {

		super(looper);

		mContext = context;
		mCloudStorageHandler = cloudStorageHandler;

		this.setCloudType(4);
	}

	/**
	 * Creates the singleton on the first call, using that caller's context, handler and looper.
	 * Later calls return the same object and ignore their arguments, so a later caller cannot
	 * point replies at a different handler or rebuild the service on another looper.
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
		// Dispatches request codes, whose names appear in the log lines, to tasks. Most requests
		// are wrapped and queued on the common queue. File-thumbnail (9) and file-URI (26)
		// requests go through a splitter that makes one task per file for separate queues. Every
		// listed case casts msg.obj to MsgObj, so requests with these codes must carry one. Any
		// other code is passed to the base class.
		switch (msg.what) {
		case 6:
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_REQUEST_FOLDER_LIST", false);
			// The request object and its replyTo are captured in the task now. The work and the
			// reply happen later, when the common queue runs the task.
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
			// A thumbnail request may name one file in its path or several in its file list.
			// splitThumbnailTask reduces both forms to one task per file.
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
			// URI requests are split in the same way, but by splitUrlTask, which keeps each file
			// in a one-element file list instead of the path.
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
			// Copy and move share this single request code. copyFilesUpdateRemote reads the
			// request's argument to choose which one to do.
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
			// Codes not listed above are handled by CloudHandler.handleMessage.
			super.handleMessage(msg);
			break;
		}
	}

	// *******************AsyncTask***********************************
	private class RenameFileAsyncTask extends CloudTask {

		/**
		 * Stores the request and the reply messenger in CloudTask, from which doInBackground reads
		 * them back through getMsgObj and getReplyToMessenger.
		 */
		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Calls renameFile with the stored request and messenger. The worker posts its own reply,
		 * so the task returns null and has no result to hand over.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : start RenameFileAsyncTask", false);
			MsgObj msgObj = this.getMsgObj();
			Messenger msger = this.getReplyToMessenger();
			renameFile(msgObj, msger);

			return null;
		}

		/**
		 * Only logs the end of the task and defers to CloudTask. The reply to the requester has
		 * already been sent by the worker.
		 */
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : end RenameFileAsyncTask", false);
			super.onPostExecute(result);
		}

	}

	/**
	 * Queued for delete requests (15). All network work and the single batch reply happen in
	 * deleteFiles.
	 */
	private class DeleteFilesAsyncTask extends CloudTask {

		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Runs deleteFiles. That worker deletes the listed files one after another and posts one
		 * reply for the whole batch.
		 */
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

	/**
	 * Queued for search requests (18). Its worker may post several replies, one per page of
	 * results.
	 */
	private class SearchFileAsyncTask extends CloudTask {

		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Runs searchFile, which loops over result pages inside this single task. The task ends
		 * only after the last page has been posted.
		 */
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

	/**
	 * Queued for media-search requests (24). One task covers every extension search for the chosen
	 * media type.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask {

		public SearchAllMediaFileAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Runs searchAllMediaFile. Parent-folder lookups are cached only for the length of this
		 * one call, so separate tasks do not share that cache.
		 */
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

	/**
	 * Queued for storage-usage requests (17). The answer is written into the request's storage
	 * object.
	 */
	private class GetStorageUsageAsyncTask extends CloudTask {

		public GetStorageUsageAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Runs getStorageUsage, which sends exactly one reply whether the quota call succeeds or
		 * fails.
		 */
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

	/**
	 * Queued for token checks (30). The outcome is reported as a flag on the storage object, not
	 * only as an error value.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask {

		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		/**
		 * Runs getIsTokenInvalidate. That worker probes the quota endpoint and sets the flag that
		 * the requester reads.
		 */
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

	/**
	 * Turns a thumbnail request into one task per file. A non-null path wins and is treated as the
	 * only file; otherwise the file list is used, and an empty or missing list gets error 5 on
	 * reply code 107. A single file keeps the original MsgObj. Several files each get a new MsgObj
	 * carrying the shared storage object, argument, message id and thumbnail type, with that file
	 * set as its path. Example: files [a, b, c] give three tasks whose paths are a, b and c.
	 */
	private void splitThumbnailTask(Object object, Messenger msger) {
		MsgObj msgObj = (MsgObj) object;
		MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
		MsgObj.FileObj[] fileObjs;
		if (fileObjPath != null) {
			fileObjs = new MsgObj.FileObj[] { fileObjPath };
		} else {
			fileObjs = msgObj.getFileObjFiles();
		}

		// Reached when there is neither a path nor any listed file. The request itself is returned
		// as the error reply.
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

			for (int i = 0; i < fileObjs.length; i++) {
				// Each per-file request gets a fresh MsgObj, so the tasks do not share path fields
				// while they run.
				MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				// Indexing the request's file list directly gives the same entry as fileObjs[i].
				// This branch is reached only when the path was null, and in that case fileObjs is
				// that list.
				newMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
				newMsgObj.setMsgId(msgObj.getMsgId());
				newMsgObj.setThumbnailType(msgObj.getThumbnailType());

				GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
						newMsgObj, msger);
				tasklistCloudTasks.add(getFileThumbnailAsyncTask);

			}

			// The whole batch is handed to addThumbnailTask in one call as a list. splitUrlTask,
			// by contrast, queues each of its tasks separately.
			this.addThumbnailTask(tasklistCloudTasks);

		}

	}

	/**
	 * Splits URI requests like splitThumbnailTask, except that the file stays in the file list.
	 * Each per-file copy gets a one-element list, which is where getFileUri reads index 0. The
	 * request's path is not consulted here. A null or empty list is answered with error 5 on code
	 * 126.
	 */
	private void splitUrlTask(Object object, Messenger msger) {
		MsgObj msgObj = (MsgObj) object;
		MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();

		// No files to resolve: the request is sent back as a failure without queuing any task.
		if (null == fileObjs || 0 == fileObjs.length) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");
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
				// A one-element list per task, carrying the argument and message id, so every
				// reply can be matched to the original request.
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
	 * Returns [access token, expiry Date, refresh token] or null. A String is parsed as JSON with
	 * three keys, and the expiry key holds epoch milliseconds written as text. Malformed JSON or a
	 * missing key gives null, which every worker answers with error 4. Any other non-null value is
	 * cast to Object[] and used as it is, so it must already have this layout: the workers cast
	 * its elements to String, Date and String.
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
					// Each value must be a JSON string. These casts sit inside the try, but only
					// JSONException is caught there, so a ClassCastException from a non-string
					// value leaves the method.
					tokenString = (String) jsonObject
							.get("ASUS_SKYDRIVER_TOKEN");
				}
				if (jsonObject.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
					String millsecond_expire_time = (String) jsonObject
							.get("ASUS_SKYDRIVER_EXPIRES_IN");
					// Long.valueOf accepts only a decimal string. A NumberFormatException from any
					// other text is not caught by the JSONException handler either.
					expireDate = new Date(Long.valueOf(millsecond_expire_time));
				}
				if (jsonObject.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
					refreshTokenString = (String) jsonObject
							.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				}

				// All three parts are required. Returning null for a partial set makes the calling
				// worker refuse the request instead of building a session with missing fields.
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
			// Any other non-null account value is assumed to already be the three-element token
			// array.
			results = (Object[]) object;

		}

		return results;
	}

	/**
	 * Marks the request as failed in place, with result -1 and the given error value, and posts
	 * that same object back under the given reply code. Fields the caller set beforehand still
	 * reach the requester, such as the file path that getFileThumbnail sets before calling this.
	 * Example: sendErrMsg(m, r, 104, 4) leaves m with result -1 and error 4 and sends a message
	 * with what 104.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger sourceMsenger,
			int responeWhat, int errMsgValue) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsgValue);
		// Message.obtain takes a message from the framework's pool. The handler argument is null
		// because the message is sent through mCloudStorageHandler below.
		Message msg = Message.obtain(null, responeWhat, msgObj);
		msg.replyTo = sourceMsenger;
		mCloudStorageHandler.sendMessage(msg);
	}

	/**
	 * Maps a service error code, or one of the local labels the workers set for exceptions, to the
	 * numeric error sent to the requester. null means no error and gives 0. The recognised service
	 * codes give 5, 201, 2 or 105. Every other string, including "Exception",
	 * "LiveOperationException" and the thumbnail failure texts, gives 999. The retry loops in
	 * getFileThumbnail and getFileUri treat 999 as the signal to try again. Example:
	 * "resource_already_exists" gives 105.
	 */
	public static int parseErrMsg(String skydriveService_errorCode) {
		int errorValue;

		// A null code means the operation succeeded. Callers set errMsg only when something went
		// wrong, so the reply then carries 0.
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
			// A literal message text is matched as well as the parameter code, and both give the
			// same value as an invalid request URL.
			errorValue = 5;

		} else {
			// Anything unrecognised becomes 999, which also covers the local labels set in the
			// catch blocks.
			errorValue = 999;

		}

		return errorValue;
	}
	
	/**
	 * Lists a folder in pages of 200 and sends one reply with code 104 per page. It first checks
	 * the tokens (error 4), then the path object and its file id (error 5), then builds a session.
	 * The argument chooses the endpoint: files by default, shared items for "3" and recent
	 * documents for "4". A file id of "root" is rewritten to me/skydrive. The loop continues only
	 * after a page of exactly 200 items.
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
		
		// The account value stored with the request supplies the tokens. No session is cached
		// between calls, so each request pays for rebuilding one.
		Object[] oTokens = createSkyDriveTokens(inputMsg.getStorageObj().getAccount());
		if (oTokens == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 4 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 4);
			return;
		}
		
		// The path names the folder to list. Its full path is copied into every listed item below.
		MsgObj.FileObj fileObjPath = inputMsg.getFileObjPath();
		if (fileObjPath == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 5);
			return;
		}
		
		// A new auth client and session are built from the stored tokens for this one call. The
		// access token, expiry and refresh token are set in that order after the scopes.
		LiveAuthClient lclient = new LiveAuthClient(mContext, CLIENT_ID);
		lclient.getSession().setScopes(Arrays.asList(SCOPES));
		lclient.getSession().setAccessToken((String) oTokens[0]);
		lclient.getSession().setExpiresIn((Date) oTokens[1]);
		lclient.getSession().setRefreshToken((String) oTokens[2]);
		LiveConnectSession session = lclient.getSession();
		LiveConnectClient client = new LiveConnectClient(session);
		
		// A missing or empty argument falls back to "0", which selects the plain file listing
		// further down.
		String argument = "";
		if (inputMsg.getArgument() != null && !inputMsg.getArgument().equals("")) {
			argument = inputMsg.getArgument();
		} else {
			argument = "0";
		}
		String path = fileObjPath.getFullPath();
		String folderId = fileObjPath.getFileId();
		// A path object without an id cannot be addressed, so the request is refused with error 5
		// before any network call.
		if (folderId == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(inputMsg, replyTo, 104, 5);
			return;
		}
		String parentId = null;
		MyLog.d("SkyDriveService", "FOLDER ID: " + folderId, false);
		// For the root, parentId starts as the alias me/skydrive. While it still holds the alias,
		// the first listed item's parent id replaces it and is written into the reply's path
		// object, so the requester learns the root's real id. For other folders parentId stays
		// null and this step is skipped.
		if ("root".equals(folderId)) {
			folderId = "me/skydrive";
			parentId = "me/skydrive" ;
		}
		
		// Any argument other than "3" or "4", including the default "0", lists the folder's files.
		String request = folderId + "/files";
	
		if ("3".equals(argument)) { // shared to me
			request = folderId + "/shared";
		} else if ("4".equals(argument)) { // recent files
			request = folderId + "/recent_docs";
		}
		
		// Example: a folder of 450 items is read at offsets 0, 200 and 400. The pages hold 200,
		// 200 and 50 items, so the first two replies are marked not-end and the third is marked
		// end. With exactly 400 items, a third request returns no data, and that reply has result
		// 1, no file list and end-page true.
		do {
			isEndPage = false;
			String errMsg = null;
			returnCode = -1;
			// A new reply object is made per page, so pages already posted are not changed when
			// later pages are filled in.
			msgObj = new MsgObj(inputMsg.getStorageObj());
			msgObj.setMsgId(inputMsg.getMsgId());
			msgObj.setFileObjPath(inputMsg.getFileObjPath());
			try {
				// The page size 200 and the running offset are written into the query string of
				// each request.
				String pageRequest = request + "?limit=" + 200 + "&offset=" + offset;
				LiveOperation operation = client.get(pageRequest);
				result = operation.getResult();

				// The service reports failures as an error object in the body. Its code is kept
				// for parseErrMsg, and the page goes out with result -1, which also stops the
				// loop.
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message2 = error.optString("message");
					errMsg = error.optString("code");
					MyLog.e("SkyDriveService", errMsg + ": " + message2);
				} else {
					data = result.optJSONArray("data");
					if (data != null && data.length() == 200) {
						isEndPage = true;
					}
					if (data != null && data.length() > 0) {
						MyLog.d("SkyDriveService", "data.length(): " + data.length(), false);
						MsgObj.FileObj[] files = new MsgObj.FileObj[data.length()];
						for (int i = 0; i < data.length(); i++) {
							// Each JSON entry becomes a FileObj whose full path is the listed
							// folder's path, not a path of its own.
							SkyDriveFile skyDriveObj = SkyDriveFile.create(data.optJSONObject(i));
							boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveObj);
							
							String modifyTime = skyDriveObj.getUpdatedTime();
							// Timestamps are parsed with a zone field (Z), so the stored
							// milliseconds are epoch values. A ParseException leaves the item loop
							// and fails the whole page through the handler below.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date modifyDate = sdf.parse(modifyTime);
							long modifyTimeMillis = 0;
							if (modifyDate != null) {
								modifyTimeMillis = modifyDate.getTime();
							}
							
							String createTime = skyDriveObj.getCreatedTime();
							
							// "DWR" marks folders and "-WR" marks files. Every conversion in this
							// class uses the same two strings.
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
							if (parentId != null &&  parentId.equals("me/skydrive")) {
								parentId = skyDriveObj.getParentId();
								msgObj.getFileObjPath().setFileId(parentId);
							}
							
							// hasThumbnail depends on whether a thumbnail source exists. The URI
							// stored, however, is the normal-size source for photos and the
							// service thumbnail URL for everything else.
							files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveObj) != null);
							String thumbnailUri = skyDriveObj.getType().equals("photo")? 
									SkyDriveFileUtility.getNormalSource(skyDriveObj) : skyDriveObj.getThumbnailUrl();
							files[i].setThumbnailUri(thumbnailUri);
							
							if (skyDriveObj.getType().equals("photo")) {
								MsgObj.ImageObj image = new MsgObj.ImageObj(
										skyDriveObj.getWidth(),
										skyDriveObj.getHeight());
								image.setCameraMake(skyDriveObj.getCameraMake());
								image.setCameraModel(skyDriveObj.getCameraModel());
								// Location fields are copied only when the raw JSON entry has a
								// location object. Photos without one keep the image's location
								// fields unset.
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
							
							// The created time is parsed with the same formatter after the
							// type-specific data is attached. A parse failure here also fails the
							// whole page.
							Date createDate = sdf.parse(createTime);
							long createTimeMillis = 0;
							if (createDate != null) {
								createTimeMillis = createDate.getTime();
							}
							files[i].setCreateTime(createTimeMillis);
							// The mime type is derived from the file name alone, through
							// FileUtility.
							files[i].setMimeType(FileUtility.getMimeType(skyDriveObj.getName()));
						}
						// Files are attached only when the page has data. An empty page still
						// counts as a success, with result 1 and no file list.
						msgObj.setFileObjFiles(files);
					}
					
					// Success is set only after every entry has been converted. Any exception
					// above leaves returnCode at -1.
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
				// The reply is built and posted in finally, so exactly one message goes out for
				// each attempted page, whether it succeeded or failed. Page numbers start at 1 and
				// count every page sent.
				pageNumber++;
				msgObj.setPageNum(pageNumber);
				// End-page is the inverse of the full-page flag. An error body leaves the flag
				// false, so that reply is marked end and the loop stops.
				if (!isEndPage)
					msgObj.setEndPage(true);
				else
					msgObj.setEndPage(false);
				// The error value is 0 on success, because errMsg is still null then.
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

			// The offset advances by one page after every request. The loop condition then decides
			// whether the next offset is used.
			offset += 200;
		} while (isEndPage);
	}

    /**
     * Fetches one item's metadata by the id in the request path and replies with code 106. On
     * success the path is replaced with a full FileObj built from the response. Token and path
     * checks send errors 4 and 5 before any call. Unlike the listing, it also sets the source URI
     * and a URL expiry, and makes a second request for the parent's name.
     */
    private void getFileInfo(MsgObj msgObj, Messenger messenger) {
        String errMsg = null;
        short resultCode = (short) -1;
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(4).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 4);
            return;
        }
        MsgObj.FileObj parentObj = msgObj.getFileObjPath();
        if (parentObj == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 5);
            return;
        }
        LiveAuthClient auth = new LiveAuthClient(this.mContext, CLIENT_ID);
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = auth.getSession();
        // The request's full path is reused as the path of the rebuilt FileObj.
        String currentParentPath = parentObj.getFullPath();
        String currentParentId = parentObj.getFileId();
        if (currentParentId == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 5);
            return;
        }
        // The "root" alias lets callers ask about the root folder without knowing its real id.
        if ("root".equals(currentParentId)) {
            currentParentId = "me/skydrive";
        }
        LiveConnectClient client = new LiveConnectClient(session);
        try {
            // A single GET by id returns the item's JSON, or an error object in the body.
            JSONObject retJson = client.get(currentParentId).getResult();
            if (retJson.has("error")) {
                JSONObject error = retJson.optJSONObject("error");
                String result = error.optString("message");
                errMsg = error.optString("code");
                MyLog.e("SkyDriveService", new StringBuilder(String.valueOf(errMsg)).append(": ").append(result).toString());
            } else {
                SkyDriveFile meta = SkyDriveFile.create(retJson);
                boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(meta);
                String date_s = meta.getUpdatedTime();
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date temp_date = dateformat.parse(date_s);
                // A null parse result is stored as 0.
                long modifyTime = temp_date == null ? 0 : temp_date.getTime();
                String createDate = meta.getCreatedTime();
                MsgObj.FileObj parentFileObj = new MsgObj.FileObj(meta.getName(), currentParentPath, isFolder, meta.getSize(), modifyTime, isFolder ? "DWR" : "-WR", false);
                parentFileObj.setFileId(meta.getId());
                parentFileObj.setParentId(meta.getParentId());
                parentFileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(meta) != null);
                parentFileObj.setSourceUri(meta.getSource());
                parentFileObj.setThumbnailUri(meta.getType().equals("photo") ? SkyDriveFileUtility.getNormalSource(meta) : meta.getThumbnailUrl());
                // URLs are stamped to expire 3,300,000 ms (55 minutes) after now. getFileUri uses
                // the same window.
                parentFileObj.setUrlExpiresIn(System.currentTimeMillis() + 3300000);
                if (meta.getType().equals("photo")) {
                    MsgObj.ImageObj imageObj = new MsgObj.ImageObj(meta.getWidth(), meta.getHeight());
                    imageObj.setCameraMake(meta.getCameraMake());
                    imageObj.setCameraModel(meta.getCameraModel());
                    if (retJson.optJSONObject("location") != null) {
                        SkyDriveFile.Location location = meta.getLocation();
                        imageObj.setLocationAltitude(location.getAltitude());
                        imageObj.setLocationLatitude(location.getLatitude());
                        imageObj.setLocationLongitude(location.getLongitude());
                    }
                    parentFileObj.setImage(imageObj);
                } else if (meta.getType().equals("audio")) {
                    MsgObj.AudioObj audioObj = new MsgObj.AudioObj(meta.getTitle(), meta.getAlbum(), meta.getArtist(), meta.getDuration());
                    parentFileObj.setAudio(audioObj);
                }
                // A missing created time becomes 0 instead of being parsed.
                if (createDate == null) {
                    parentFileObj.setCreateTime(0);
                } else {
                    Date date = dateformat.parse(createDate);
                    parentFileObj.setCreateTime(date == null ? 0 : date.getTime());
                }
                // A second request fetches the parent's name; the root has no parent to ask for.
                // An error here is only logged and does not fail the call.
                JSONObject parentJson = meta.getParentId() == null ? null : client.get(meta.getParentId()).getResult();
                if (parentJson == null || parentJson.has("error")) {
                    MyLog.e("SkyDriveService", "error when get parent name");
                } else {
                    parentFileObj.setParentName(parentJson.optString("name"));
                }
                // The path is replaced only on success. On failure the requester gets back the
                // path it sent.
                msgObj.setFileObjPath(parentFileObj);
                resultCode = (short) 1;
            }
        } catch (LiveOperationException e) {
            MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
            e.printStackTrace();
            errMsg = "LiveOperationException";
        } catch (ParseException e2) {
            MyLog.e("SkyDriveService", "ParseException: " + e2.getMessage());
            e2.printStackTrace();
            errMsg = "ParseException";
        } catch (Exception e3) {
            MyLog.e("SkyDriveService", "Exception: " + e3.getMessage());
            e3.printStackTrace();
            errMsg = "Exception";
        } finally {
            // The finally block answers every outcome, success, error body or exception, with one
            // message on code 106.
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(parseErrMsg(errMsg));
            Message response = Message.obtain(null, 106, msgObj);
            response.replyTo = messenger;
            if (resultCode != (short) 1) {
                MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
                MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObj.getErrMsg()).append(" ---------").toString());
            } else {
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", false);
                MyLog.d("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObj.getErrMsg()).append(" ---------").toString(), false);
            }
            this.mCloudStorageHandler.sendMessage(response);
        }
    }

    /**
     * Downloads one item's image and replies with code 107. The target is the request path, or the
     * first listed file when the path is null. A null target or id returns error 5 with that
     * target set as the path, so the requester can tell which file failed. The bitmap is set on
     * the object returned by MsgObj.FileObj.clone. Metadata and download are retried while the
     * failure is unrecognised.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger messenger) {
        short resultCode;
        String errMsg = null;
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(4).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 107, 4);
            return;
        }
        LiveAuthClient auth = new LiveAuthClient(this.mContext, CLIENT_ID);
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = auth.getSession();
        // The argument picks the photo size. Null, empty or one character gives the thumbnail
        // source. FULL_2048x2048, NORMAL_800x800 and ALBUM_176x176 pick the matching source, and
        // any other text falls back to the thumbnail.
        String sizeString = msgObj.getArgument();
        MyLog.d("SkyDriveService", new StringBuilder("sizeString: ").append(sizeString).toString(), false);
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null) {
            // In the single-file case splitThumbnailTask passes the request on unchanged, so a
            // request with no path and a one-element list is read here.
            fileObj = msgObj.getFileObjFiles()[0];
        }
        // The target is stored as the path even when it is null, so the error reply says which
        // entry was missing its id.
        if (fileObj == null || fileObj.getFileId() == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, messenger, 107, 5);
            return;
        }
        // The image is set on this cloned object, and the reply's path is this object too.
        MsgObj.FileObj file_new = MsgObj.FileObj.clone(fileObj);
        String currentFileId = file_new.getFileId();
        LiveConnectClient client = new LiveConnectClient(session);
        boolean isNeedTry = false;
        int try_num = 1;
        // Attempt n is retried only while n < 5 and the error maps to 999, so there are at most
        // five attempts. Success (null, which maps to 0) or a recognised code such as
        // resource_not_found (201) ends the loop at once. Every attempt, the last included, is
        // followed by a 500 ms sleep, so five failures spend about 2.5 s asleep.
        do {
            MyLog.d("SkyDriveService", new StringBuilder("try_num in get thumbnail: ").append(try_num).toString(), false);
            resultCode = (short) -1;
            errMsg = null;
            try {
                LiveOperation operation = client.get(currentFileId);
                JSONObject response = operation.getResult();
                if (response.has("error")) {
                    JSONObject error = response.optJSONObject("error");
                    String result = error.optString("message");
                    errMsg = error.optString("code");
                    MyLog.e("SkyDriveService", new StringBuilder(String.valueOf(errMsg)).append(": ").append(result).toString());
                } else {
                    String source;
                    // The metadata is rebuilt from the operation's result, which is the same JSON
                    // just checked for an error.
                    SkyDriveFile meta = SkyDriveFile.create(operation.getResult());
                    if (meta.getType().equals("photo")) {
                        if (sizeString == null || sizeString.length() <= 1) {
                            source = SkyDriveFileUtility.getThumbnailSource(meta);
                        } else if (sizeString.equals("FULL_2048x2048")) {
                            source = SkyDriveFileUtility.getFullSource(meta);
                        } else if (sizeString.equals("NORMAL_800x800")) {
                            source = SkyDriveFileUtility.getNormalSource(meta);
                        } else if (sizeString.equals("ALBUM_176x176")) {
                            source = SkyDriveFileUtility.getAlbumSource(meta);
                        } else {
                            source = SkyDriveFileUtility.getThumbnailSource(meta);
                        }
                    } else {
                        // Non-photo items ignore the size argument and use the service's thumbnail
                        // URL.
                        source = meta.getThumbnailUrl();
                    }
                    // The literal text "null" is treated like a missing URL. Both end the attempt
                    // with a message that maps to 999, so they are retried.
                    if (source == null || source.equals("null")) {
                        MyLog.d("SkyDriveService", new StringBuilder(String.valueOf(meta.getName())).append("source url is null").toString());
                        errMsg = "source url is null";
                    } else {
                        // The image is downloaded through the same client and decoded by
                        // BitmapFactory. A stream that does not decode gives a null bitmap and a
                        // retried error instead of an exception.
                        InputStream is = client.download(source).getStream();
                        Bitmap temp = BitmapFactory.decodeStream(is);
                        if (temp != null) {
                            MyLog.d("SkyDriveService", new StringBuilder(String.valueOf(meta.getName())).append(" - setThumbnail : ").append(temp.getWidth()).append(" x ").append(temp.getHeight()).toString(), false);
                            file_new.setThumbnail(temp);
                            resultCode = (short) 1;
                        } else {
                            errMsg = "can't get bitmap";
                        }
                    }
                }
            } catch (LiveOperationException e) {
                MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "LiveOperationException";
            } catch (Exception e2) {
                MyLog.e("SkyDriveService", "Exception: " + e2.getMessage());
                e2.printStackTrace();
                errMsg = "Exception";
            }
            // The retry decision uses only this attempt's error. resultCode and errMsg are reset
            // at the start of the next attempt.
            if (try_num < 5 && parseErrMsg(errMsg) == 999) {
                isNeedTry = true;
            } else {
                isNeedTry = false;
            }
            try_num++;
            // The pause runs after the last attempt as well, before the reply is built.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e22) {
                e22.printStackTrace();
            }
        } while (isNeedTry);
        // Carries only the storage object, argument, message id, thumbnail type and the copied
        // file object.
        MsgObj msgObjTemp = new MsgObj(msgObj.getStorageObj());
        msgObjTemp.setArgument(msgObj.getArgument());
        msgObjTemp.setMsgId(msgObj.getMsgId());
        msgObjTemp.setThumbnailType(msgObj.getThumbnailType());
        msgObjTemp.setFileObjPath(file_new);
        // The result and error in the reply describe only the final attempt.
        msgObjTemp.setResultCode(resultCode);
        msgObjTemp.setErrMsg(parseErrMsg(errMsg));
        Message msg = Message.obtain(null, 107, msgObjTemp);
        msg.replyTo = messenger;
        if (resultCode != (short) 1) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObjTemp.getErrMsg()).append(" ---------").toString());
        } else {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
            MyLog.d("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObjTemp.getErrMsg()).append(" ---------").toString(), false);
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrCodeString: ").append(errMsg).append(" ---------").toString(), false);
        }
        this.mCloudStorageHandler.sendMessage(msg);
    }

	// Moves (argument "1") or copies the given files into the target folder, reporting progress
	// through message 110 (MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD).
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		// count is the per-step outcome: -1 before a step and after any failure, 1 after a step
		// succeeded. It chooses each step's reply code and decides whether the completion reply is
		// sent.
		int count = -1;

		String errCodeStr = null;
		// The account value supplies the tokens, as in every worker. A null token result stops
		// here with error 4.
		Object accountMsg = msgObj.getStorageObj().getAccount();

		Object[] accessTokens = createSkyDriveTokens(accountMsg);

		if (accessTokens == null) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 4 ---------");
			sendErrMsg(msgObj, replyTo, 110, 4);
			return;
		}

		MsgObj.FileObj copyPathObj = msgObj.getFileObjPath();
		MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();
		// A target folder and at least one source entry are both required before any request is
		// made.
		if (copyPathObj == null || copyFileObjs == null || copyFileObjs.length == 0) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}

		LiveAuthClient authClient = new LiveAuthClient(mContext, CLIENT_ID);
		authClient.getSession().setScopes(Arrays.asList(SCOPES));
		authClient.getSession().setAccessToken((String) accessTokens[0]);
		authClient.getSession().setExpiresIn((Date) accessTokens[1]);
		authClient.getSession().setRefreshToken((String) accessTokens[2]);

		LiveConnectSession session = authClient.getSession();
		String copyMethod = msgObj.getArgument();

		String targetFileId = copyPathObj.getFileId();
		// A null argument is refused here, before equals is called on it. Any value other than "1"
		// means copy.
		if (targetFileId == null || copyMethod == null) {
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
			MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
			sendErrMsg(msgObj, replyTo, 110, 5);
			return;
		}
		MyLog.d("SkyDriveService", "target folder id: " + targetFileId, false);
		// The root alias lets a move or copy target the top folder by the name "root".
		if ("root".equals(targetFileId)) {
			targetFileId = "me/skydrive";
		}

		LiveConnectClient skyDriveClient = new LiveConnectClient(session);

		// Each file is moved with one request, in list order. After each success a progress reply
		// with result 2 carries i+1 of max files. Example: three files give 1/3, 2/3 and 3/3, then
		// a final reply with result 1. The first failure sends result -1 with its error and stops,
		// and files already moved stay moved.
		if (copyMethod.equals("1")) {
			// move
			int max = copyFileObjs.length;
			for (int i = 0; i < max; i++) {
				String moveFileId = copyFileObjs[i].getFileId();
				// A file without an id stops the batch with error 5. Earlier files have already
				// been moved, and no completion reply follows.
				if (moveFileId == null) {
					MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");
					MyLog.w("SkyDriveService", "---------	errMsg: 5 ---------");
					sendErrMsg(msgObj, replyTo, 110, 5);
					return;
				}
				count = -1;
				errCodeStr = null;

				// Each step's reply is a new MsgObj repeating the request's files, path, argument
				// and message id, so every progress message names the whole batch.
				MsgObj result = new MsgObj(msgObj.getStorageObj());
				result.setFileObjFiles(msgObj.getFileObjFiles());
				result.setFileObjPath(msgObj.getFileObjPath());
				result.setArgument(msgObj.getArgument());
				result.setMsgId(msgObj.getMsgId());
				try {
					MyLog.d("SkyDriveService", "Befor move---target folder id: " + targetFileId, false);
					LiveOperation op = skyDriveClient.move(moveFileId, targetFileId);
					JSONObject resultObj = op.getResult();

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

				// Result 2 is a progress report. The requester sees the final result 1 only in the
				// completion reply further down.
				if (count == 1) {
					// 2: progress update
					result.setResultCode(2);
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
				// A failure ends the method here. The message just sent already carries result -1.
				if (count == -1)
					return;
			}

			// Reached only when every move succeeded. Result 1 tells the requester the batch is
			// finished.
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
			// SkyDriveFileUtility.expandFiles turns the selection into a flat list of entries with
			// a total size. If it throws, count stays -1 and the failure is reported by the block
			// at the end of the method.
			try {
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

			// Only a successful expansion gets here. count is 1 at this point, so a list with no
			// entries skips the loop and goes straight to the completion reply.
			if (count != -1) {
				long copySize = 0;
				// totalSize and each entry's mSize drive the progress numbers. Example: a folder
				// of size 0 followed by files of 300 and 700, with a total of 1000, reports
				// 0/1000, 300/1000 and 1000/1000.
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

						// Folders are not copied as a whole. A new folder with the same name is
						// created by a POST under the mapped parent, and its new id is recorded in
						// idMap under the source folder's id.
						if (copyFile.mIsDirectory) {
							JSONObject newName = new JSONObject();
							newName.put("name", copyFile.mFileName);

							// An entry whose parent id is not in idMap, such as a top-level
							// selection, goes straight into the target folder. Nested entries keep
							// their place under the new folder only if that folder appears earlier
							// in the list and was created successfully.
							String tmpTargetFileId = idMap.get(copyFile.mParentId);
							if (tmpTargetFileId == null) {
								tmpTargetFileId = targetFileId;
							}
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
								idMap.put(copyFile.mFileId, resultObj.optString("id"));
							}
						} else {
							String tmpTargetFileId = idMap.get(copyFile.mParentId);
							if (tmpTargetFileId == null) {
								tmpTargetFileId = targetFileId;
							}
							// Files are copied on the server with the COPY call into the mapped
							// parent. No file data passes through the device.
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

						// The size is added once the request returns, even when the body holds an
						// error. The failure reply then carries this progress as well.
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

					// A successful step is reported as progress with result 2. A failed step's
					// reply carries -1, and the method returns right after sending it.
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
					// The first failure ends the copy. Folders and files created before it stay in
					// the target.
					if (count == -1)
						return;
				}

				// Reached after every entry succeeded, or when the expansion produced no entries.
				// Result 1 closes the batch.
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

		// Reached only when expandFiles threw: count is still -1 and errCodeStr holds the
		// exception label. The request object itself carries this failure reply.
		msgObj.setResultCode(count);
		msgObj.setErrMsg(parseErrMsg(errCodeStr));

		Message errMess = Message.obtain(null, 110, msgObj);

		errMess.replyTo = replyTo;

		MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", false);
		MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", false);

		mCloudStorageHandler.sendMessage(errMess);

	}

    /**
     * Creates one folder, named by the first file-list entry, inside the folder given by the path,
     * and replies with code 111. Token, path and name checks come first and answer with errors 4
     * and 5. Only the first list entry is read.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
	final String className = "SkyDriveService";
	short resultCode = -1;
	String errCodeString = null;

	// tokens: access token, expiry date, refresh token
	final Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

	if (tokens == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 4 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 4);
	    return;
	}

	final MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
	final MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();

	// A parent path and a non-null first entry are both required. The entry's name is checked
	// further down.
	if (fileObjPath == null || fileObjFiles == null || fileObjFiles.length == 0 || fileObjFiles[0] == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 5);
	    return;
	}

	final LiveAuthClient authClient = new LiveAuthClient(mContext, CLIENT_ID);
	authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
	authClient.getSession().setAccessToken((String) tokens[0]);
	authClient.getSession().setExpiresIn((Date) tokens[1]);
	authClient.getSession().setRefreshToken((String) tokens[2]);

	final LiveConnectSession session = authClient.getSession();

	String targetId = fileObjPath.getFileId();
	// The folder name comes from the first list entry's file name. Any later entries are not read.
	final String targetFolderName = fileObjFiles[0].getFileName();

	if (targetId == null || targetFolderName == null) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 111, 5);
	    return;
	}

	// The "root" alias is rewritten only in this local copy of the id. The path object keeps
	// whatever id the requester sent.
	if ("root".equals(targetId))
	    targetId = "me/skydrive";

	try {
	    final LiveConnectClient connectClient = new LiveConnectClient(session);

	    JSONObject jsonObject = new JSONObject();
	    jsonObject.put("name", targetFolderName);

	    // A POST of {"name": ...} to the parent id creates the folder.
	    final LiveOperation operation = connectClient.post(targetId, jsonObject);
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
		// The first entry's parent id is set from the path's id as sent, so a request made with
		// "root" records "root" rather than me/skydrive. The new folder's own id from the response
		// is not stored on the entry here.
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
	    // The single reply goes out in finally, whatever the outcome of the POST.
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
     * Deletes every listed file, one request at a time, and sends a single reply with code 112 for
     * the batch. The first error body stops the loop with result -1 and that error. Earlier
     * deletions are not undone. Result 1 means every listed file was deleted.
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

	// The file list, not the path, holds the items to delete. An empty or missing list is refused
	// with error 5.
	final MsgObj.FileObj[] deleteFile = msgObj.getFileObjFiles();

	if (deleteFile == null || deleteFile.length == 0) {
	    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
	    MyLog.w(className, "---------\terrMsg: 5 ---------");
	    sendErrMsg(msgObj, replyTo, 112, 5);
	    return;
	}

	final LiveAuthClient authClient = new LiveAuthClient(mContext, CLIENT_ID);
	authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
	authClient.getSession().setAccessToken((String) tokens[0]);
	authClient.getSession().setExpiresIn((Date) tokens[1]);
	authClient.getSession().setRefreshToken((String) tokens[2]);

	final LiveConnectSession session = authClient.getSession();

	try {
	    final LiveConnectClient connectClient = new LiveConnectClient(session);

	    for (MsgObj.FileObj fileObj: deleteFile) {
		// A null entry or id in the middle of the list sends error 5 and returns. Any earlier
		// entries have already been deleted by then.
		if (fileObj == null || fileObj.getFileId() == null) {
		    MyLog.w(className, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES");
		    MyLog.w(className, "---------\terrMsg: 5 ---------");
		    sendErrMsg(msgObj, replyTo, 112, 5);
		    return;
		}

		final String fileId = fileObj.getFileId();

		// A DELETE by id. The result is checked for an error object before the next file is tried.
		final LiveOperation operation = connectClient.delete(fileId);
		final JSONObject result = operation.getResult();

		// check errors
		if (result.has("error")) {
		    JSONObject error = result.optJSONObject("error");
		    String message = error.optString("message");
		    String code = error.optString("code");
		    errCodeString = code;
		    MyLog.e(className, code + ": " + message);
		    // resultCode goes back to -1 even if earlier files succeeded, so the reply reports the
		    // batch as failed.
		    resultCode = -1;
		    break;
		} else {
		    resultCode = 1;
		}
	    }
	} catch (LiveOperationException e) {
	    MyLog.e(className, "LiveOperationException: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "LiveOperationException";
	    resultCode = -1;
	} catch (Exception e) {
	    MyLog.e(className, "Exception: " + e.getMessage());
	    e.printStackTrace();
	    errCodeString = "Exception";
	    resultCode = -1;
	}

	// The reply is sent after the loop rather than in finally. The catch blocks take every
	// exception, so a thrown error still reaches this point.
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

	/*
	 * Renames the file given by the message path to the name of the first entry in its file list
	 * and replies with the updated file description (message 113).
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		short resultCode = -1;
		String errCode = null;

		Object[] objTokens = this.createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (objTokens == null)
		{
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
			MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + 4 + " ---------");
			sendErrMsg(msgObj, replyTo, 113, 4);
			return;
		}

		// The path names the item to rename and the first file-list entry supplies the new name.
		// Both must be present.
		MsgObj.FileObj filePath = msgObj.getFileObjPath();
		MsgObj.FileObj[] newFileName = msgObj.getFileObjFiles();
		if (filePath == null || newFileName == null || newFileName.length == 0 || newFileName[0] == null)
		{
			MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_" + "RENAME_FILE");
			MyLog.w("SkyDriveService", "---------" + "\terrMsg: " + 5 + " ---------");
			sendErrMsg(msgObj, replyTo, 113, 5);
			return;
		}

		LiveAuthClient liveAuthClient = new LiveAuthClient(mContext, CLIENT_ID);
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
			// A PUT with the new name renames the item in place. The response body is the updated
			// item, which is converted below.
			LiveOperation op = client.put(oldFileId, jsonObj);
			JSONObject result_obj = op.getResult();

			if (result_obj.has("error"))
			{
				JSONObject error = result_obj.optJSONObject("error");
				String message = error.optString("message");
				errCode = error.optString("code");
				MyLog.e("SkyDriveService", errCode + ": " + message);
			}
			else
			{
				// The returned JSON is turned into the same kind of FileObj the other workers
				// build.
				SkyDriveFile file = SkyDriveFile.create(result_obj);
				boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(file);

				String dateString = file.getUpdatedTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date_c = sdf.parse(dateString);

				long modifyTime = 0;
				if (date_c == null)
					modifyTime = 0;
				else
					modifyTime = date_c.getTime();

				String dateString2 = file.getCreatedTime();

				// The rebuilt FileObj has an empty full path. On success it replaces the request's
				// path, so the requester receives the item under its new name with its id, parent
				// and URIs.
				MsgObj.FileObj fileObj = new MsgObj.FileObj(file.getName(), "", isFolder, file.getSize(), modifyTime, (isFolder ? "DWR" : "-WR"), false);
				fileObj.setFileId(file.getId());
				fileObj.setParentId(file.getParentId());
				fileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(file) != null);
				fileObj.setSourceUri(file.getSource());
				fileObj.setThumbnailUri(file.getThumbnailUrl());

				if (file.getType().equals("photo"))
				{
					// Only the dimensions are copied for photos. Camera and location data are not
					// set in the rename reply.
					MsgObj.ImageObj image = new MsgObj.ImageObj(file.getWidth(), file.getHeight());
					fileObj.setImage(image);
				}
				else if (file.getType().equals("audio"))
				{
					MsgObj.AudioObj audio = new MsgObj.AudioObj(file.getTitle(), file.getAlbum(), file.getArtist(), file.getDuration());
					fileObj.setAudio(audio);
				}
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
				
				// A second request reads the parent's name. An error body is only logged, while a
				// thrown exception is caught below and reported with result -1, although the name
				// change has already been made.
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
			// The reply is sent in finally with error 0 on success, because errCode is still null
			// then.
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

	/**
	 * Log tag for searchFile. The other methods pass the same text inline.
	 */
	private static final String TAG = "SkyDriveService";

	/**
	 * Runs a service search for the argument text and sends one reply with code 115 per page of up
	 * to 200 results, using the same paging rule as getFolderList. The query is inserted into the
	 * URL as it is given. Results have empty full paths, and each reply carries the query as its
	 * argument. A null query is refused with error 5.
	 */
	private void searchFile (MsgObj msgObj, Messenger replyTo) {
		
		Object[] tokenObj = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		
		if (tokenObj == null) {
			int errMsg = 4;
			MyLog.w(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES");
			MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
			sendErrMsg(msgObj, replyTo, 115, errMsg);
			return;
		}
		
		// The query text is the argument. An empty string is not refused here, only null.
		String q = msgObj.getArgument();
		if (q == null) {
			int errMsg = 5;
			MyLog.w(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES");
			MyLog.w(TAG, "---------\terrMsg: " + errMsg + " ---------");
			sendErrMsg(msgObj, replyTo, 115, errMsg);
			return;
		}
		
		LiveAuthClient auth = new LiveAuthClient(mContext, CLIENT_ID);
		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) tokenObj[0]);
		auth.getSession().setExpiresIn((Date) tokenObj[1]); // token expire time
		auth.getSession().setRefreshToken((String) tokenObj[2]); // refresh token
		LiveConnectSession session1 = auth.getSession();
		LiveConnectClient client = new LiveConnectClient(session1);
		// The offset is appended at each request, so this prefix ends with "&offset=".
		String path = "me/skydrive/search?q=" + q + "&limit=200" + "&offset=";
		
		// true while a full page of 200 results came back, i.e. another page may follow
		boolean isEndPage;
		int offset = 0;
		int pageNumber = 0;
		
		// Example: 230 matches give two requests, at offsets 0 and 200. The first reply holds 200
		// files and is marked not-end, and the second holds 30 and is marked end.
		do {
			isEndPage = false;
			String errMsg = null;
			short resultCode = -1;
			// A fresh reply per page, carrying the query back, so the requester can match pages to
			// the search.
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
							Date date = simpleDateFormat.parse(modifyTime);
							modifiedTime = date == null ? 0 : date.getTime();

							files[i] = new MsgObj.FileObj(skyDriveObj.getName(),
											"", isDirectory, skyDriveObj.getSize(), modifiedTime, 
											isDirectory ? "DWR" : "-WR", false);
							files[i].setFileId(skyDriveObj.getId());
							files[i].setParentId(skyDriveObj.getParentId());
							files[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveObj) != null);
							// Unlike the folder listing, photos here keep the service thumbnail
							// URL rather than the normal-size source, and no mime type is set.
							files[i].setThumbnailUri(skyDriveObj.getThumbnailUrl());
							
							// extra metadata for photos and audio files
							if (skyDriveObj.getType().equals("photo")) {
								
								MsgObj.ImageObj image = new MsgObj.ImageObj(skyDriveObj.getWidth(), skyDriveObj.getHeight());
								image.setCameraMake(skyDriveObj.getCameraMake());
								image.setCameraModel(skyDriveObj.getCameraModel());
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
							// The array is attached again on every item. The reply ends up with
							// the full page either way.
							responseMsgObj.setFileObjFiles(files);

						}
					}
					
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
				if (!isEndPage) {
					responseMsgObj.setEndPage(true);
				} else {
					responseMsgObj.setEndPage(false);
				}
				// The error value is 0 on success, 999 for the local exception labels, and the
				// mapped value for service codes.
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
				mCloudStorageHandler.sendMessage(res);
			}
			
			// Same paging rule as the folder listing: only a page of exactly 200 results leads to
			// another request.
			offset += 200;

		} while (isEndPage);
		
	}

    /**
     * Gathers all music, image or video files by running one service search per extension in the
     * chosen list and paging each search in steps of 200. Results are filtered by name and given
     * parent-folder data from a cache kept for this call. They are sent as code 119 replies that
     * share one running page number across all extensions. Only the last extension's final page,
     * or the first failure, is marked end-page.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger msg) {
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("SkyDriveService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, msg, 119, 4);
            return;
        }
        LiveAuthClient aClient = new LiveAuthClient(mContext, CLIENT_ID);
        aClient.getSession().setScopes(Arrays.asList(SCOPES));
        aClient.getSession().setAccessToken((String) tokens[0]);
        aClient.getSession().setExpiresIn((Date) tokens[1]);
        aClient.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = aClient.getSession();
        LiveConnectClient client = new LiveConnectClient(session);

        // The argument must be a decimal string. Integer.valueOf throws NumberFormatException for
        // null or other text, and nothing in this method catches it there, so no reply is sent in
        // that case.
        int type = Integer.valueOf(msgObj.getArgument());

        String path = "me/skydrive/search?limit=200&q=";

        String[] FILE_EXT = null;
        // 101, 102 and 103 choose music, image and video. Any other number is answered with error
        // 5 before any search.
        switch (type) {
            case 101:
                FILE_EXT = FILE_EXT_MUSIC;
                break;
            case 102:
                FILE_EXT = FILE_EXT_IMAGE;
                break;
            case 103:
                FILE_EXT = FILE_EXT_VIDEO;
                break;
            default:
                break;
        }
        // An unknown media type is refused here, after the session has been built but before any
        // request is made.
        if(FILE_EXT == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, msg, 119, 5);
            return;
        }
        int pageNum = 0;
        
        // Maps a parent id to {name, modified time, created time}. It lives for this call only, so
        // each parent is fetched once as long as its lookup succeeds.
        HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
        // When the service reports an item's parent id as not found, these two fields remember
        // that id and the parent id read from the item itself. Later items reporting the same
        // unreachable id get the real id before the cache lookup.
        String realRootParentId = null;
        String errorRootParentId = null;
        // The outer loop walks the extensions in array order. The page number keeps counting
        // across them and is not reset per extension.
        for (int j = 0; j < FILE_EXT.length; ++j) {
            String searchPath = path + FILE_EXT[j];
            int offset = 0;            
            boolean hasNewPage;
            // Each page of one extension's search. Variables declared inside are per page, so an
            // error on one page does not leak into the next.
            do {    
                MyLog.d("SkyDriveService", "start---j: "+ j, false);   
                boolean dataNull = false;
                hasNewPage = false;
                String errMsg = null;
                short resultCode = -1;
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setArgument(msgObj.getArgument());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                int tempnum = 0;
                try {
                    String searchPathForPage = searchPath + "&offset=" + offset;
                    MyLog.d("SkyDriveService", "j: "+ j + "; searchPathForPage: " + searchPathForPage, false);            

                    // Example: for images the first request is
                    // me/skydrive/search?limit=200&q=.jpg&offset=0.
                    JSONObject jobj = client.get(searchPathForPage).getResult();
                    if (jobj.has("error")) { // error!
                        JSONObject errorObj = jobj.optJSONObject("error");
                        String msgStr = errorObj.optString("message");
                        String code = errorObj.optString("code");
                        errMsg = code;
                        MyLog.e("SkyDriveService", code + ": " + msgStr);
                    } else {
                        JSONObject paging = jobj.optJSONObject("paging");
                        JSONArray dataArray = jobj.optJSONArray("data");
                        // a full page of 200 results means another page may follow
                        if(dataArray != null && dataArray.length() == 200){
                            hasNewPage = true;
                        }
                        if(dataArray != null && dataArray.length()>0){
                            MyLog.d("SkyDriveService", "size: "+dataArray.length(), false);
                            List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
                            for(int i=0; i<dataArray.length(); ++i){
                                SkyDriveFile sobj = SkyDriveFile.create(dataArray.optJSONObject(i));

                                // Names are checked against the extension with contains, which is
                                // case-sensitive. A name such as a.jpg.txt passes for .jpg, while
                                // PHOTO.JPG does not.
                                if(sobj.getName().contains(FILE_EXT[j])){
                                    boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(sobj);
                                    String lastModifiedTime = sobj.getUpdatedTime();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    long lastModiTimeLong = 0;
                                    String createTime = sobj.getCreatedTime();
                                    long createTimeLong = 0;
                                    // A time that fails to parse is logged and left at 0. The item
                                    // is still added.
                                    try {
                                        Date lastDate = dateFormat.parse(lastModifiedTime);
                                        if(lastDate == null) {
                                            lastModiTimeLong = 0;
                                        } else {
                                            lastModiTimeLong = lastDate.getTime();
                                        }
                                        
                                        Date createDate = null;
                                        createDate =  dateFormat.parse(createTime);
                                        if(createDate == null) {
                                            createTimeLong = 0;
                                        } else {
                                            createTimeLong = createDate.getTime();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    MsgObj.FileObj addFile = new MsgObj.FileObj(sobj.getName(), "", isDir, sobj.getSize(), lastModiTimeLong, isDir ? "DWR" : "-WR", false);
                                    addFile.setFileId(sobj.getId());
                                    String parentId = sobj.getParentId();
                                    // errorRootParentId starts null, and equals(null) is false, so
                                    // no item is rewritten until a not-found parent has been seen.
                                    if(parentId.equals(errorRootParentId))
                                        parentId = realRootParentId;
                                    addFile.setParentId(parentId);
                                    addFile.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(sobj) != null);
                                    addFile.setMimeType(FileUtility.getMimeType(sobj.getName()));
                                    String thumbnailUri;
                                    if (sobj.getType().equals("photo")) {
                                        thumbnailUri = SkyDriveFileUtility.getNormalSource(sobj);
                                    } else {
                                        thumbnailUri = sobj.getThumbnailUrl();
                                    }
                                    addFile.setThumbnailUri(thumbnailUri);
                                    if (sobj.getType().equals("photo")) {
                                        MsgObj.ImageObj image = new MsgObj.ImageObj(sobj.getWidth(), sobj.getHeight());
                                        image.setCameraMake(sobj.getCameraMake());
                                        image.setCameraModel(sobj.getCameraModel());

                                        JSONObject locationObj = dataArray.optJSONObject(i).optJSONObject("location");
                                        if (null != locationObj) {
                                            SkyDriveFile.Location skyDriveLocation = sobj.getLocation();
                                            image.setLocationAltitude(skyDriveLocation.getAltitude());
                                            image.setLocationLatitude(skyDriveLocation.getLatitude());
                                            image.setLocationLongitude(skyDriveLocation.getLongitude());
                                        }

                                        addFile.setImage(image);
                                    } else if (sobj.getType().equals("audio")) {
                                        MsgObj.AudioObj audio = new MsgObj.AudioObj(sobj.getTitle(),sobj.getAlbum(),sobj.getArtist(),sobj.getDuration());
                                        addFile.setAudio(audio);
                                    }

                                    addFile.setCreateTime(createTimeLong);
                                    // On a cache miss the parent is fetched. tempnum counts these
                                    // lookups per page for the log line.
                                    Object[] parentInfo = parentInfoHashMap.get(parentId);
                                    if(parentInfo == null){
                                        tempnum++;
                                        try {
                                            JSONObject parentObject = client.get(parentId).getResult();
                                            if(parentObject.has("error")) {
                                                MyLog.e("SkyDriveService","error when get parent name");
                                                JSONObject errorObj = parentObject.optJSONObject("error");
                                                String errorCode = errorObj.optString("code");
                                                // Only resource_not_found starts the fallback. Any
                                                // other parent error leaves parentInfo null, so the
                                                // item goes out without parent data and that parent
                                                // is asked for again for the next item.
                                                if(errorCode!= null && errorCode.equals("resource_not_found")) {
                                                    // parent not reachable: look up the file's actual parent and remember the mapping
                                                    try {
                                                        String fileId = addFile.getFileId();   
                                                        JSONObject fobj = client.get(fileId).getResult();
                                                        if(!fobj.has("error")){
                                                            String fparentId = fobj.optString("parent_id");
                                                            // The mapping is stored only if the item's own
                                                            // parent_id differs. The real parent's data is then
                                                            // cached under the real id, which the rewrite near
                                                            // the top of the item loop uses for later items.
                                                            if(!fparentId.equals(parentId)){
                                                                errorRootParentId = parentId;
                                                                realRootParentId = fparentId;
                                                                addFile.setParentId(realRootParentId);
                                                                fobj = client.get(realRootParentId).getResult();
                                                                if(!fobj.has("error")) {
                                                                    String parentName = fobj.optString("name");
                                                                    String lastModifiedTime1 = sobj.getUpdatedTime();
                                                                    String createTime1 = sobj.getCreatedTime();
                                                                    long lastModiTimeLong1 = 0;
                                                                    long createTimeLong1 = 0;
                                                                    
                                                                    try {
                                                                        Date lastDate = dateFormat.parse(lastModifiedTime1);
                                                                        if(lastDate == null) {
                                                                            lastModiTimeLong1 = 0;
                                                                        } else {
                                                                            lastModiTimeLong1 = lastDate.getTime();
                                                                        }
                                                                        
                                                                        if(createTime1 != null) {
                                                                            Date createDate = null;
                                                                            createDate =  dateFormat.parse(createTime1);
                                                                            if(createDate == null) {
                                                                                createTimeLong1 = 0;
                                                                            } else {
                                                                                createTimeLong1 = createDate.getTime();
                                                                            }
                                                                        }
                                                                    } catch (ParseException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // The cached times are parsed from the item being
                                                                    // processed (sobj), not from the parent's response.
                                                                    // Only the name comes from the parent.
                                                                    parentInfo = new Object[]{parentName, lastModiTimeLong1, createTimeLong1};
                                                                    parentInfoHashMap.put(realRootParentId, parentInfo);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                String parentName = parentObject.optString("name");
                                                String lastModifiedTime1 = sobj.getUpdatedTime();
                                                String createTime1 = sobj.getCreatedTime();
                                                long lastModiTimeLong1 = 0;
                                                long createTimeLong1 = 0;
                                                
                                                try {
                                                    Date lastDate = dateFormat.parse(lastModifiedTime1);
                                                    if(lastDate == null) {
                                                        lastModiTimeLong1 = 0;
                                                    } else {
                                                        lastModiTimeLong1 = lastDate.getTime();
                                                    }
                                                    
                                                    if(createTime1 != null) {
                                                        Date createDate = null;
                                                        createDate =  dateFormat.parse(createTime1);
                                                        if(createDate == null) {
                                                            createTimeLong1 = 0;
                                                        } else {
                                                            createTimeLong1 = createDate.getTime();
                                                        }
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                parentInfo = new Object[]{parentName, lastModiTimeLong1, createTimeLong1};
                                                // Cached under the id the item reported, so later
                                                // items with the same parent skip the request.
                                                parentInfoHashMap.put(parentId, parentInfo);
                                            }
                                        } 
                                        catch(LiveOperationException ex) {
                                            ex.printStackTrace();
                                        }
                                        catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } 
                                    // Either branch above may leave parentInfo null, and then the
                                    // parent fields of this item stay unset.
                                    if(parentInfo != null){
                                        addFile.setParentName((String)parentInfo[0]);
                                        addFile.setParentLastModified((Long)parentInfo[1]);
                                        addFile.setParentCreateTime((Long)parentInfo[2]);
                                    }
                                    
                                    files.add(addFile);
                                }
                            }
                            // A page with no matching names still counts as a success, but is
                            // marked dataNull so that it can be held back below.
                            int size = files.size();
                            if(size > 0){
                                MsgObj.FileObj[] returnfiles = files.toArray(new MsgObj.FileObj[size]);
                                responseMsgObj.setFileObjFiles(returnfiles);
                            } else {    
                                MyLog.d("SkyDriveService", "size: 0", false);
                                dataNull = true;
                            }
                            resultCode = 1;
                        } else {
                            MyLog.d("SkyDriveService", "size: 0", false);
                            dataNull = true; 
                            resultCode = 1;
                        }  
                    }  
                } catch (LiveOperationException e) { 
                    MyLog.e("SkyDriveService", "LiveOperationException: "+e.getMessage());
                    e.printStackTrace();
                    errMsg = "LiveOperationException";
                } catch (Exception e) {
                    MyLog.e("SkyDriveService", "Exception: "+e.getMessage());
                    e.printStackTrace();
                    errMsg = "Exception";
                    
                } finally {
                    // A page is marked not-end when it succeeded and either more extensions remain
                    // or this search has another page. Anything else, including every failure, is
                    // marked end.
                    if (resultCode != -1
                            && (j != (FILE_EXT.length - 1) || hasNewPage)) {
                        responseMsgObj.setEndPage(false);
                    } else {
                        responseMsgObj.setEndPage(true);
                    }
                    // Pages without matches are sent only for the last extension, so the requester
                    // always gets a final end-page reply but no empty replies in between. Example
                    // with images: .jpg returns 200 and then 50 matches and the other extensions
                    // return nothing. The replies are page 1 and page 2 (not end), then page 3
                    // from .tif with no files and end-page true.
                    if(!dataNull || j == FILE_EXT.length - 1) {
                        MyLog.d("SkyDriveService", "TEMPNUM: " + tempnum, false);
                        // The page number goes up only when a reply is actually sent, so held-back
                        // empty pages leave no gaps.
                        responseMsgObj.setPageNum(++pageNum);
                        responseMsgObj.setResultCode(resultCode);
                        responseMsgObj.setErrMsg(parseErrMsg(errMsg));
                        Message message = Message.obtain(null,
                                119, responseMsgObj);
                        message.replyTo = msg;
                        if (resultCode != 1) {
                            MyLog.w("SkyDriveService",
                                    "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
                            MyLog.w("SkyDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
                        } else {
                            MyLog.d("SkyDriveService",
                                    "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
                            MyLog.d("SkyDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
                            MyLog.d("SkyDriveService", "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", false);
                            MyLog.d("SkyDriveService", "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", false);
                        }
                        mCloudStorageHandler.sendMessage(message);
                    }
                    // Any failure ends the whole search after its reply. The remaining extensions
                    // are not searched.
                    if (resultCode == -1) {
                        return;
                    }
                }  
                
                // The offset moves within the current extension's search and starts again at 0 for
                // the next extension.
                offset +=200;
                
                MyLog.d("SkyDriveService", "end---j: "+ j, false);                     
            }while(hasNewPage);
        }
    }

	/**
	 * Reads the quota endpoint, stores the total and the used space on the request's storage
	 * object, and replies with code 103. Used space is quota minus available: a quota of 1000 with
	 * 250 available stores 1000 and 750.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {

		Object[] obj = createSkyDriveTokens(msgObj.getStorageObj()
				.getAccount());

		short resultCode = -1;
		String errCode = null;

		if (obj == null) {
			// user do not login

			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE");
			MyLog.w("SkyDriveService", "---------\terrMsg: 4 ---------");

			sendErrMsg(msgObj, replyTo, 103, 4);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, CLIENT_ID);

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();
		try {

			LiveConnectClient client = new LiveConnectClient(session);

			// One GET of the quota resource. Its JSON is read through SkyDriveFile for the quota
			// and available values.
			LiveOperation operation = client.get("/me/skydrive/quota");

			JSONObject json = operation.getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String message = error.optString("message");
				errCode = error.optString("code");
				MyLog.e("SkyDriveService", errCode + ": " + message);
			} else {

				SkyDriveFile sdObj = SkyDriveFile.create(json);

				// The storage object travels back inside the reply, carrying these two values.
				msgObj.getStorageObj().setStorageQuota(sdObj.getQuota());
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

	/**
	 * Fetches fresh source and thumbnail URIs for the first file-list entry and replies with code
	 * 126. Requests routed through splitUrlTask have at least one entry, so index 0 exists for
	 * them. Missing tokens give error 4, and an entry without an id gives error 5.
	 */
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

		// Only index 0 is read. splitUrlTask gives each task a one-element list.
		MsgObj.FileObj fileObj = msgObj.getFileObjFiles()[0];

		if (fileObj == null || fileObj.getFileId() == null) {
			MyLog.w("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI");
			MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");

			msgObj.setFileObjPath(fileObj);

			sendErrMsg(msgObj, replyTo, 126, 5);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, CLIENT_ID);

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();

		String strId = fileObj.getFileId();
		// "root" is rewritten only for the request. The entry keeps the id it was sent with.
		if ("root".equals(strId))
			strId = "me/skydrive";

		short resultCode = -1;
		String errCode = null;
		
		int try_num = 1;
		
		LiveConnectClient client = new LiveConnectClient(session);
		
		// retry up to five attempts while the error maps to the generic error code
		do {
			MyLog.d("SkyDriveService", "try_num in get uri: " + try_num, false);
			
			resultCode = -1;

			try {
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
					// The entry from the request is updated in place and then sent back as the
					// reply's path.
					fileObj.setSourceUri(sdObj.getSource());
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
			
			// With try_num starting at 1, this allows retries after attempts 1 to 4, giving at
			// most five requests, each followed by a 500 ms sleep, the last included.
			boolean isNeedTry = try_num < 5 && parseErrMsg(errCode) == 999 ? true : false;
			try_num ++;
			
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The loop is left on success, on any recognised error, or after the fifth attempt.
			if(!isNeedTry)
				break;

		} while (true);
		
		// The reply is a fresh MsgObj that carries the storage object, the message id, the result
		// and the one file.
		MsgObj mMsgObj = new MsgObj(msgObj.getStorageObj());
		mMsgObj.setMsgId(msgObj.getMsgId());
		mMsgObj.setResultCode(resultCode);
		mMsgObj.setErrMsg(parseErrMsg(errCode));
		
		// On failure the URIs and the expiry are cleared, so values the entry arrived with are not
		// returned as current.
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

	/**
	 * Checks the stored tokens by reading the quota endpoint and reports, through the storage
	 * object, whether the token is invalid, replying with code 127. With no error the flag is
	 * cleared and the result is 1. request_token_missing sets the flag, also with result 1 and
	 * error 0, so the requester treats it as a completed check. Any other error clears the flag
	 * and sends result -1 with the mapped error, for example 999 for "LiveOperationException".
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo) {

		short resultCode = -1;
		String errCode = null;

		Object[] obj = createSkyDriveTokens(msgObj.getStorageObj()
				.getAccount());
		// Missing tokens are logged at debug level here, unlike in the other workers, and answered
		// with error 4.
		if (obj == null) {
			MyLog.d("SkyDriveService",
					"SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", false);
			MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", false);
			sendErrMsg(msgObj, replyTo, 127, 4);
			return;
		}

		LiveAuthClient auth = new LiveAuthClient(mContext, CLIENT_ID);

		auth.getSession().setScopes(Arrays.asList(SCOPES));
		auth.getSession().setAccessToken((String) obj[0]);
		auth.getSession().setExpiresIn((Date) obj[1]);
		auth.getSession().setRefreshToken((String) obj[2]);

		LiveConnectSession session = auth.getSession();

		try {

			LiveConnectClient client = new LiveConnectClient(session);

			// The quota call is used only as a probe. Its values are not stored.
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

			errCode = e.getMessage();
		} finally {
			// The flag and the result code are decided here for every outcome, before the single
			// reply is sent.
			if (errCode == null) {
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else if (errCode.equals("request_token_missing")) {
				msgObj.getStorageObj().setIsTokenInvalidate(true);
				resultCode = 1;
				msgObj.setErrMsg(0);
			} else {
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

	/**
	 * Queued for folder-list requests (6). Its worker may post several replies, one per page.
	 */
	private class GetFolderAsyncTask extends CloudTask {
		
		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		/**
		 * Runs getFolderList, which loops over every page inside this one task before returning.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFolderAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFolderAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Queued for file-info requests (8). One reply replaces the request's path with the item's
	 * full description.
	 */
	private class GetFileInfoAsyncTask extends CloudTask {
		
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		/**
		 * Runs getFileInfo with the stored request and messenger. The worker sends the single
		 * reply itself.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileInfoAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileInfo(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileInfoAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Created by splitThumbnailTask, one per file, and queued on the thumbnail queue rather than
	 * the common one.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask {
		
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileThumbnailAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			// getIsDuplicateTask comes from CloudTask. When it is set, no network call is made,
			// but the requester still gets an answer for that file.
			if(getIsDuplicateTask()) {
				// 107: thumbnail command, 8: duplicate task error
				sendErrMsg(msgObj, replyTo, 107, 8);
			} else {
				getFileThumbnail(msgObj, replyTo);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileThumbnailAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Queued for copy or move requests (12). Its worker sends progress replies before the final
	 * result.
	 */
	private class CopyUpdateAsyncTask extends CloudTask {
		
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		/**
		 * Runs copyFilesUpdateRemote. Every reply of the batch is posted from inside this one
		 * task.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start CopyUpdateAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end CopyUpdateAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Queued for create-folder requests (14). One reply on code 111.
	 */
	private class CreateFolderAsyncTask extends CloudTask {
		
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		/**
		 * Runs createFolder, which names the new folder after the first file-list entry.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start CreateFolderAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			createFolder(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end CreateFolderAsyncTask", false);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Created by splitUrlTask, one per file, and queued on the URI queue.
	 */
	private class GetFileUriAsyncTask extends CloudTask {
		
		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		/**
		 * Runs getFileUri, which may retry the metadata request up to five times before replying.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFileUriAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileUri(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFileUriAsyncTask", false);
			super.onPostExecute(result);
		}
	}}
