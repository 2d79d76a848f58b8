package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.utility.Base64;

public class AsusWebStorage extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private DBProvider mDBProvider;
	/**
	 * One worker thread, so queued status writes run one at a time in order.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Deletes the group rows with this uuid. Nothing happens without a provider.
	 */
	private void removeGroupFomeDbByUUID(String groupId){
		if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID for " + groupId);
		if(mDBProvider != null) {
			String where = "(group_uuid = ?)";
			String[] selectionArgs = new String[] { groupId };
			int lines = mDBProvider.delete("asuswebstorage_task_group_table", where,selectionArgs);
			if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID lines = " + lines);
		}
	}

	private void removeTaskByGroupUUId(String groupId){
		if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId for " + groupId);
		if(mDBProvider != null) {
			String where = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { groupId };
			int lines = mDBProvider.delete("asuswebstorage_task_table", where,selectionArgs);
			if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId lines = " + lines);
		}
	}


	/**
	 * Returns only groups with a uuid, a token and at least one task. Every other group row is
	 * deleted, along with its tasks when it has a uuid. Returns an empty list when there is no
	 * provider.
	 */
	private ArrayList<AsusWebStorageTaskInfoGroup> readTaskGroupFromDB(Context ctx) {
		ArrayList<AsusWebStorageTaskInfoGroup> taskInfoGroups = new ArrayList<AsusWebStorageTaskInfoGroup>();
		if(mDBProvider != null) {
			Cursor cur = mDBProvider.query("asuswebstorage_task_group_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP, null, null, null, null, null);
			ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
			if(cur != null) {
				while(cur.moveToNext()) {
					int id = cur.getInt(0);
					String uuid = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					int netType = cur.getInt(6);
					String accountName = cur.getString(7);
					int isExternalSdCard = cur.getInt(8);
					boolean externalSdcard = false;
					// Only the value 1 means external storage; any other value means internal.
					if (isExternalSdCard == 1) {
						externalSdcard = true;
					}

					// A group missing its uuid or token is queued for deletion instead of loaded.
					// Its uuid may be null or empty, and the task cleanup below skips such uuids.
					if((uuid == null) || (uuid.length() == 0)
							|| (token == null) || (token.length() == 0)) {
						Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(id);				 // for sql delete id
						invalidGroupsUUIDs.add(uuid); // for deleting the group's tasks by uuid
						continue;
					}

					AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(ctx, uuid, token);
					newGroup.setTotalFileSize(totalFileSize);
					newGroup.setAppName(appName);
					newGroup.setAppType(appType);
					newGroup.setNetType(netType);
					newGroup.setAccountName(accountName);
					newGroup.setExternalSdcard(externalSdcard);
					// A group with a canceled task comes back empty from here and is therefore
					// treated as invalid below.
					readTaskFromDB(newGroup);
					if(newGroup.getCount() > 0) {
						taskInfoGroups.add(newGroup);
					}else{
						invalidGroups.add(id);
						invalidGroupsUUIDs.add(uuid); // for deleting the group's tasks by uuid
						Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
					}
				}
			}
			// Reading finishes and the cursor is closed before any row is deleted.
			if(cur != null) {
				cur.close();
			}
			if(DBG) Log.d("AsusWebStorage.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			int irsql = 0;
			if(invalidGroups.size() > 0) {
				// Both lists are filled together, so the same index refers to the same group.
				for (irsql = 0; irsql < invalidGroups.size(); irsql++) {
					int id = invalidGroups.get(irsql);
					String uuid = invalidGroupsUUIDs.get(irsql);
					if(DBG) Log.d("AsusWebStorage.java", "invalidGroup " + irsql + " id=" + id + " uuid=" + uuid);

					removeGroupFomeDbByID(id);

					/* Remove tasks */
					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}
		return taskInfoGroups;
	}

	/**
	 * Loads the group's tasks, matched by uuid. The progress index counts finished tasks, and the
	 * progress size sums the sizes of finished non-directory tasks. For example, finished files of
	 * 100 and 250 bytes plus a finished directory give index 3 and size 350.
	 */
	private void readTaskFromDB(AsusWebStorageTaskInfoGroup taskGroup) {
		if(mDBProvider != null) {
			if(taskGroup != null && taskGroup.getUuid() != null && taskGroup.getUuid().length() > 0) {
				String where = "(task_group_uuid = ?)";
				String[] selectionArgs = new String[] { taskGroup.getUuid() };
				Cursor cur = mDBProvider.query("asuswebstorage_task_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK,where,selectionArgs,null, null, null);
				long progressSize = 0;
				int index = 0;
				if(cur != null) {
					while(cur.moveToNext()) {
						// The task type is read first because the constructor needs it. Columns 0
						// and 12 are not read.
						int tasktype = cur.getInt(3);
						AsusWebStorageTaskInfo taskinfo = new AsusWebStorageTaskInfo(tasktype, taskGroup);
						taskinfo.taskId = cur.getString(1);
						taskinfo.status = cur.getInt(2);
						taskinfo.isDirectory = cur.getInt(4) != 0;
						taskinfo.srcPath = cur.getString(5);
						taskinfo.tmpPath = cur.getString(6);
						taskinfo.parentPath = cur.getString(7);
						taskinfo.dstPath = cur.getString(8);
						taskinfo.size = cur.getLong(9);
						taskinfo.fileName = cur.getString(10);
						taskinfo.fileId = cur.getString(11);
						taskinfo.msgId = cur.getString(13);
						taskinfo.progress = cur.getLong(14);
						taskinfo.attribute = cur.getString(15);
						taskinfo.fileCheckSum = cur.getString(16);
						taskinfo.translationId = cur.getString(17);

						if(DBG) {
							Log.d("AsusWebStorage.java", "----- [readTaskFromDB]  start ------");
							Log.d("AsusWebStorage.java", "  fileName = " + taskinfo.getFileName());
							Log.d("AsusWebStorage.java", "  status = " + taskinfo.getStatus());
							Log.d("AsusWebStorage.java", "  fileCheckSum = " + taskinfo.getFileCheckSum());
							Log.d("AsusWebStorage.java", "  translationId = " + taskinfo.getTranslationId());
							Log.d("AsusWebStorage.java", "----- [readTaskFromDB]  end ------");
						}

						// status 2: the task was canceled
						if(taskinfo.status == 2) {
							if(DBG) Log.w("AsusWebStorage.java", "group is canceled");
							taskGroup.removeAll();
							cur.close();
							return;
						}

						// status 5: the task is finished
						if(taskinfo.status == 5) {
							index++;
							if(!taskinfo.isDirectory()) {
								progressSize += taskinfo.getSize();
							}
						}
						taskGroup.addTask(taskinfo);
					}

					// Progress is stored only when the group kept at least one task.
					if(taskGroup.getCount() > 0) {
						taskGroup.setProgressIndex(index);
						taskGroup.setProgressSize(progressSize);
					}
					if(DBG) Log.d("AsusWebStorage.java", "readTaskFromDB(), progressIndex=" + taskGroup.getProgressIndex()
							+ " ProgressSize=" + taskGroup.getProgressSize());
				}

				if(cur != null) {
					cur.close();
				}
			}
		}
	}

    /**
     * Opens an HTTPS POST with 60 s connect and read timeouts, chunked streaming, a signed
     * Authorization header and session cookies. The connection is returned already connected,
     * ready for the caller to write the body. Every failure is logged and rethrown.
     */
    public HttpsURLConnection ResumeUploadConnection(String apiSrv,String api) throws Exception {
    	StringBuilder msg = new StringBuilder();
        String urlStr = "https://" + apiSrv + api;
        URL url = new URL(urlStr);
        HttpsURLConnection conn;
        SSLContext sc;

        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
        } catch (Exception e) {
        	msg.delete(0, msg.length());
    		msg.append("Initial SSL error:").append(e.getMessage());
            Log.e("AsusWebStorage.java",msg.toString() ,e);
            throw e;
        }
        conn = (HttpsURLConnection)url.openConnection();
        conn.setSSLSocketFactory(sc.getSocketFactory());
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        // Chunked mode lets the body be sent without knowing its length. It has to be set before
        // connect().
        conn.setChunkedStreamingMode(8192);

        // Add the authorization in the request header.
        String authorization;
        try {
            authorization = composeAuthorizationHeader();
        } catch (Exception e) {
        	msg.delete(0, msg.length());
    		msg.append("Composing developer authorization string error:").append(e.getMessage());
            Log.e("AsusWebStorage.java",msg.toString(),e);
            throw e;
        }
        conn.addRequestProperty("Authorization", authorization);
        // Cookies
        StringBuilder cookie = new StringBuilder();
        // The cookie values are read from the static ApiCookies fields at call time. OS_VER is the
        // device SDK level.
        cookie.append("sid=").append(ApiCookies.sid).append(";")
                .append("c=").append(ApiCookies.c_ClientType).append(";")
                .append("v=").append(ApiCookies.v_ClientVersion).append(";")
                .append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";")
                .append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";")
                .append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
        conn.addRequestProperty("cookie", cookie.toString()
        	);
        // Both flags must be set before connect(); afterwards URLConnection throws
        // IllegalStateException.
        conn.setDoOutput(true);
	    conn.setDoInput(true);
	    try {
	    	conn.connect();
	    } catch (IOException ioe) {
	    	Log.e("AsusWebStorage.java", "Get Connection IOException:" + ioe.getMessage(), ioe);
	        throw ioe;
	    } catch (Exception e) {
	    	Log.e("AsusWebStorage.java", "Get Connection Exception:" + e.getMessage(), e);
	        throw e;
	    }
        return conn;
    }

    // Format the "Authorization" header of the request.
    public  String composeAuthorizationHeader() throws Exception {

        // The signed text is "nonce=…&signature_method=HMAC-SHA1&timestamp=…", with the fields in
        // alphabetical order. It is URL-encoded as a whole, so '=' and '&' become %3D and %26
        // before signing. The nonce is a random UUID without its four dashes (32 hex chars), and
        // the timestamp is in epoch milliseconds.
        final String signature_method = "HMAC-SHA1";
        StringBuilder authorization = new StringBuilder();
        // Generate the nonce.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        final String timestamp = String.valueOf( Calendar.getInstance().getTimeInMillis());

        StringBuilder signaturePre = new StringBuilder();
        signaturePre.append("nonce=").append(nonce)
                .append("&")
                .append("signature_method=").append(signature_method)
                .append("&")
                .append("timestamp=").append(timestamp);
        // URL Encoding
        String signatureURLEn = java.net.URLEncoder.encode(signaturePre.toString(),"UTF-8");
        // "HMAC-SHA1" becomes "HMACSHA1", which the JCA accepts as the HmacSHA1 name because its
        // algorithm lookup ignores case.
        String HMACSHA1 = signature_method.replaceAll("-","");
        SecretKey sk = new SecretKeySpec("YOUR_DEVELOPER_KEY".getBytes("UTF-8"), HMACSHA1);
        Mac m = Mac.getInstance(HMACSHA1);
        m.init(sk);
        byte[] mac = m.doFinal(signatureURLEn.getBytes("UTF-8"));
        // The 20-byte MAC encodes to 28 Base64 chars. URL-encoding then turns '+', '/' and '='
        // into %2B, %2F and %3D so the value fits inside a quoted header field.
        final String signature = java.net.URLEncoder.encode(new String(Base64.encodeToByte(mac),"UTF-8"), "UTF-8");

        // The nonce and timestamp sent must be the same values that were signed above, or the
        // signature will not match.
        authorization.append("signature_method=\"").append(signature_method).append("\",")
                .append("timestamp=\"").append(timestamp).append("\",")
                .append("nonce=\"").append(nonce).append("\",")
                .append("signature=\"").append(signature).append("\"");
        return authorization.toString();
    }

	// Maps a web storage error code to the manager's error code.
	public int awsErrorConvert(int errcode) {
		// Any code not listed maps to 999.
		int result = 999;
		Log.d("AsusWebStorage.java", "in awsErrorConvert,errcode=" + errcode);
		switch (errcode) {
			case 0:
				result = 0;
				break;
			case 1:
			case 3:
			case 12:
			case 404:
			case 417:
				result = 5;
				break;
			case 2:
				result = 2;
				break;
			case 5:
				result = 209;
				break;
			case 30:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 215:
				result = 6009;
				break;
			case 200:
				result = 6011;
				break;
			case 216:
			case 218:
			case 223:
				result = 103;
				break;
			case 219:
				result = 104;
				break;
			case 221:
				result = 6013;
				break;
			case 224:
			case 242:
				result = 3;
				break;
			case 225:
			case 227:
			case 233:
			case 234:
			case 235:
			case 236:
			case 243:
			case 249:
			case 251:
			case 252:
			case 259:
			case 260:
			case 416:
				result = 6007;
				break;
			case 226:
			case 245:
				result = 6010;
				break;
			case 229:
				result = 6012;
				break;
			case 250:
				result = 6006;
				break;
			case 403:
				result = 4;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Takes codes already converted by awsErrorConvert, for example 6010 and 6007, not raw server
	 * codes.
	 */
	private boolean isFatalError(int errcode){
		return (errcode == 2)
				|| (errcode == 3)
				|| (errcode == 6010)
				|| (errcode == 4)
				|| (errcode == 5)
				|| (errcode == 6007);
	}

	final class  AsusWebStorageTaskInfo extends TaskInfo implements Cloneable {
		private String parentPath = null;
		private String attribute = null;
		private String fileCheckSum = null;
		private String translationId = null;

		public AsusWebStorageTaskInfo(int taskType, TaskInfoGroup parent) {
			super(taskType, AsusWebStorage.this.getCloudType(), parent);
		}

		public String getTranslationId() {
			return translationId;
		}

		public String getFileCheckSum() {
			return fileCheckSum;
		}

		public void setAttribute (String attr) {
			attribute = attr;
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}

		/**
		 * Builds a new instance instead of calling super.clone(), so any field added later must
		 * also be copied here. Object fields such as msgObj and replyto are shared, not
		 * duplicated. The copy stays in the same group.
		 */
		@Override
		protected Object clone() {
			AsusWebStorageTaskInfo taskinfo = new AsusWebStorageTaskInfo(this.getTaskType(), this.getGroup());

			taskinfo.taskId = this.taskId;
			taskinfo.fileName = this.fileName;
			taskinfo.srcPath = this.srcPath;
			taskinfo.tmpPath = this.tmpPath;
			taskinfo.dstPath = this.dstPath;
			taskinfo.progress = this.progress;
			taskinfo.size = this.size;
			taskinfo.isDirectory = this.isDirectory;
			taskinfo.lastModifidTime = this.lastModifidTime;
			taskinfo.status = this.status;
			taskinfo.errorMsg = this.errorMsg;
			taskinfo.parentPath = this.parentPath;
			taskinfo.fileId = this.fileId;
			taskinfo.msgObj = this.msgObj;
			taskinfo.replyto = this.replyto;
			taskinfo.copyDir = this.copyDir;
			taskinfo.copyfile = this.copyfile;
			taskinfo.msgId = this.msgId;
			taskinfo.attribute = this.attribute;
			taskinfo.fileCheckSum = this.fileCheckSum;
			taskinfo.translationId = this.translationId;
			return taskinfo;
		}
	}

	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public AsusWebStorageTaskInfoGroup(Context ctx, String groupId, String token ) {
			super(ctx, AsusWebStorage.this.getCloudType(), groupId );
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}
	}

	class AsusWebStorageIOTask {
		Context context;
		AsusWebStorageTaskInfo taskInfo;
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> uploadOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;
		AsyncTask <Void, Long, Boolean> executeDownloadOperation;
		AsyncTask <Void, Long, Boolean> executeCheckDownloadOperation;

		AsusWebStorageIOTask(Context ctx, AsusWebStorageTaskInfo task) {
			this.context = ctx;
			this.taskInfo = task;
		}

		public AsusWebStorageTaskInfoGroup getGroup() {
			return (AsusWebStorageTaskInfoGroup)taskInfo.getGroup();
		}

		public String getGroupToken() {
			return getGroup().getToken();
		}

		/**
		 * Does nothing once the task is canceled, so later pause or resume calls cannot revive it.
		 * Repeating the current status only re-notifies when the task is paused.
		 */
		void setStatus(int newState, boolean doNotify) {
			if(DBG) {
					Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] setStatus start ------");
					Log.d("AsusWebStorage.java", "  fileName    = " + taskInfo.getFileName());
					Log.d("AsusWebStorage.java", "  last status = " + taskInfo.getStatus());
					Log.d("AsusWebStorage.java", "  new  status = " + newState);
					Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] setStatus end ------");
			}
			if(isCancel()) {
				return;
			}
			if(taskInfo.getStatus() != newState) {
				taskInfo.setStatus(newState);
				// The single-thread executor keeps the stored status updates in call order without
				// blocking the caller.
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskStatus(AsusWebStorageIOTask.this, newState);
					}
				});
				if(doNotify) {
					sendOnTaskStateChanged(taskInfo, newState);
				}
			} else {
				// status 3: paused, notify again
				if(taskInfo.getStatus() == 3) {
					if(doNotify) {
						sendOnTaskStateChanged(taskInfo, newState);
					}
				}
			}
		}

		boolean isCancel() {
			return (taskInfo.getStatus() == 2);
		}

		boolean isPause() {
			return (taskInfo.getStatus() == 3);
		}

		boolean isGetPermission() {
			return (taskInfo.getStatus() == 8);
		}

		boolean isRunning() {
			return taskInfo.isRunning();
		}

		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}

		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}

		/**
		 * Stops only the operations matching the task's direction. Status 2 is set even when the
		 * task was not running.
		 */
		void cancel() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] cancel start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] cancel end ------");
			}
			if(isRunning()) {
				if(isDownLoadTask()) {
					if(getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if(downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if(copyOperation !=null){
						copyOperation.cancel(true);
						copyOperation=null;
					}
					if(executeDownloadOperation!=null){
						executeDownloadOperation.cancel(true);
						executeDownloadOperation=null;
					}
					if(executeCheckDownloadOperation!=null){
						executeCheckDownloadOperation.cancel(true);
						executeCheckDownloadOperation=null;
					}
				} else if(isUpLoadTask()){
					if(uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
			}
			this.setStatus(2, true);
		}
		void pause() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] pause start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask()+ " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] pause end ------");
			}
			// A task with status 0 is paused as well as a running one.
			if(isRunning() || taskInfo.getStatus() == 0) {
				if(isDownLoadTask()) {
					if(getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if(downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if(copyOperation !=null){
						copyOperation.cancel(true);
						copyOperation=null;
					}
					if(executeDownloadOperation!=null){
						executeDownloadOperation.cancel(true);
						executeDownloadOperation=null;
					}
					if(executeCheckDownloadOperation!=null){
						executeCheckDownloadOperation.cancel(true);
						executeCheckDownloadOperation=null;
					}
				} else if(isUpLoadTask()){
					if(uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
				this.setStatus(3, true);
			}
		}
		void resume() {
			if(DBG) {
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] resume start ------");
				Log.d("AsusWebStorage.java", "  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java", "  fileCHeckSum = " + taskInfo.getFileCheckSum());
				Log.d("AsusWebStorage.java", "  translationId = " + taskInfo.getTranslationId());
				Log.d("AsusWebStorage.java", "  isRunning() = " + isRunning());
				Log.d("AsusWebStorage.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
				Log.d("AsusWebStorage.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
				Log.d("AsusWebStorage.java", "----- [AsusWebStorageIOTask] resume end ------");
			}
			// Resume is ignored after cancel.
			if(!isCancel()) {
				this.setStatus(4, true);
			}
		}
	}
}
