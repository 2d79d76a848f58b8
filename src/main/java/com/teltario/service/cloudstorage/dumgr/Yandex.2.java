package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.WebdavException;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class Yandex extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	private YandexIOTask mCurTask; // current task

	private Context mContext = null;

	private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>(); // Normal Group
	private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<Yandex.YandexTaskInfoGroup>(); // Only net Wifi Group

	/**
	 * Single threads keep jobs in submission order: add work and DB deletes run one at a time, and
	 * so does the IO.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	final class YandexTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public YandexTaskInfoGroup(Context context, String groupId, String token) {
			super(context, Yandex.this.getCloudType(), groupId);
			this.token = token;
		}
		public String getToken() {
			return token;
		}
	}

	@Override
	void upload(final Context context, Message msg) {
		Log.d("Yandex.java", "upload");
		mContext = context;

		Bundle bundle = msg.getData();
		// Must be set before getParcelable, or the Bundle cannot unmarshal MsgObj.
		bundle.setClassLoader(MsgObj.class.getClassLoader());

		MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		if (msgObj == null) {
			Log.e("Yandex.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999,
					"Invalid MsgObj");
			return;
		}

		final String token = createYandexTokens(msgObj.getStorageObj()
				.getAccount());
		if (token == null) {
			Log.e("Yandex.java", "token == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999,
					"Invalid token");
			return;
		}

		// doInBackground reads the parent of the first expanded file, so an empty list is rejected
		// here.
		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("Yandex.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1,
					999, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		// Groups are built and written on mAddTaskExecutor. onPostExecute runs on the main thread,
		// the only place the group lists are changed here.
		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {

			@Override
			protected YandexTaskInfoGroup doInBackground(Void... arg0) {
				YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());

				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				if (DBG) Log.d("Yandex.java", "upload appName:" + msgObj.getAppName() +
						", appType:" + newGroup.getAppType() +
						", isShowNotification:" +
						msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());

				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				String topDstDir = targetfile.getFileId();
				String msgId = msgObj.getMsgId();

				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
				// Only entries whose parent matches the first expanded file's parent get
				// topDstDir. If that first entry is /sdcard/A, /sdcard/A/b.txt has parent
				// /sdcard/A and gets no destination here.
				String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
				Log.d("Yandex.java", "upload topFileParentPath:" + topFileParentPath);

				for (File file : expandFilesInfo.expandfiles) {
					YandexTaskInfo taskInfo = new YandexTaskInfo(1, newGroup);
					taskInfo.setFileName(file.getName());
					taskInfo.setSrcPath(file.getAbsolutePath());
					taskInfo.setDirectory(file.isDirectory());
					taskInfo.setParentPath(file.getParent());

					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setReplyto(replyto);

					if (DBG) Log.d("Yandex.java", "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());
					if (DBG) Log.d("Yandex.java", "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);

					if (taskInfo.getParentPath().equals(topFileParentPath)) {
						taskInfo.setDstPath(topDstDir);
					}

					if (!file.isDirectory()) {
						taskInfo.setSize(file.length());
					}

					if (DBG) Log.d("Yandex.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() +
							" taskInfo.getDstPath():" + taskInfo.getDstPath());

					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());

					newGroup.addTask(taskInfo);
				} // end for loop

				// Only the first task's source is checked for a removed sdcard. A null group is
				// reported as "empty group".
				if (newGroup.getCount() <= 0) {
					newGroup = null;
				} else if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
					Log.e("Yandex.java", "upload, external sdcard is Removed!");
					newGroup = null;
				} else {
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);

					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
				}
				return newGroup;
			}

			@Override
			protected void onPostExecute(YandexTaskInfoGroup result) {
				if (result == null) {
					Log.e("Yandex.java", "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1, 999,
							"empty group");
					return;
				}
				// The group's rows were already written on mAddTaskExecutor. Queuing the deletes
				// on that same single thread makes them run after those writes.
				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});

					sendOnAddTaskError(msgObj, replyto, 1, 999,
							"account is removed");

					return;
				}

				// Taken before the new group is added. An empty list means nothing of that kind
				// was running, so this group starts now; otherwise it waits and only state 7 is
				// sent.
				boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
				boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
				Log.d("Yandex.java", "upload bShouldRun:" + bShouldRun +
						", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				// removeGroup picks the list with the same net type test, so the two must match.
				if (result.getNetType() == 1) {
					mOnlyWifiGroupsList.add(result);
				} else {
					mTaskInfoGroupsList.add(result);
				}

				// The normal list starts only on a connected Wi-Fi; otherwise a toast is shown and
				// the task is not run. The Wi-Fi-only branch below runs it without this test.
				if (bShouldRun && mTaskInfoGroupsList.size() > 0) { // ex:upload file1 file2..
					mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());

					Log.d("Yandex.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
					if (!mCurTask.isPause()) {
						if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
							executeUploadTask(mCurTask);
						} else {
							DownloadAndUploadManager.getInstance().showToast();
						}
					} else {
						mCurTask.setStatus(3, true);
					}

				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) { // ex:upload(only wifi) file1 file2..
					mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
					Log.d("Yandex.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

					if (!mCurTask.isPause()) {
						executeUploadTask(mCurTask);
					} else {
						mCurTask.setStatus(3, true);
					}
				} else { // new task
					Log.d("Yandex.java", "upload add new task");
					sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(),
							7);
					// A waiting add retries a current task that has failed, and resends status 3
					// for a paused one.
					if (mCurTask != null && mCurTask.taskInfo.isError()) {
						executeTask(mCurTask, true);
					} else if (mCurTask != null
							&& mCurTask.taskInfo.status == 3) {
						mCurTask.setStatus(3, true);
					}
				}
			}
		};
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	private void executeUploadTask(final YandexIOTask task) {
		String desPath = task.taskInfo.getDstPath();
		Log.d("Yandex.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath() +
				",fileName:"+ task.taskInfo.getFileName());

		File file = new File(task.taskInfo.getSrcPath());
		// Fails when the source is gone or now shorter than the bytes already reported; for
		// example, 2000 bytes sent from a file since cut to 1000. The task takes error 104 and
		// status 6, and its whole group is dropped.
		if (file == null || !file.exists() || file.length() < task.taskInfo.progress) {
			Log.e("Yandex.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("Yandex.java", "  fileName = "+ task.taskInfo.getFileName());
			Log.e("Yandex.java", "  status = "+ task.taskInfo.getStatus());
			Log.e("Yandex.java", "  desPath= "+ desPath);
			Log.e("Yandex.java", "  file.exists() = "+ file.exists());
			Log.e("Yandex.java", "----- [executeUploadTask] checkerror end ------");

			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		} else if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
			Log.e("Yandex.java", "executeUploadTask, external sdcard is Removed!");

			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		} else {
			task.setStatus(1, true);
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				// Written on the worker thread and read in onPostExecute on the main thread.
				private volatile int errorCode;
				private volatile String errorString;
				private volatile String folderId;
				private long lastProcess = 0;

				@Override
				protected Boolean doInBackground(final Void... arg0) {
					boolean result = true;
					YandexTransportClient client = null;
					try {
						Log.d("Yandex.java", "task.getGroup().getAccountName():" + task.getGroup().getAccountName());

						Credentials credentials = new Credentials(
								task.getGroup().getAccountName(), task.getGroupToken());
						client = YandexTransportClient.getUploadInstance(mContext, credentials);

						if (task.taskInfo.isDirectory) {
							// Avoids a double slash: "/" + "a" gives "/a", and "/x" + "/" + "a"
							// gives "/x/a".
							if (task.taskInfo.getDstPath().equals("/")){
								folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is root folderId:"+ folderId);
							}else{
								folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is other folderId:"+ folderId);
							}
							client.makeFolder(folderId);
						} else {
							try {
								SSLContext sc = SSLContext.getInstance("SSL");
								sc.init(null, null, new SecureRandom());
							} catch (Exception e) {
								throw new IOException(e);
							}

							// upload file
							if (task.taskInfo.getDstPath().equals("/")){
								folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is root fileId:"+ folderId);
							}else{
								folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is other fileId:"+ folderId);
							}
							client.uploadFile(task.taskInfo.getSrcPath(), task.taskInfo.getDstPath(), new ProgressListener() {
								@Override
								public boolean hasCancelled() {
									// Pause and cancel both stop the transfer through this
									// callback.
									boolean cancel = task.isCancel() || task.isPause();

									if (cancel) {
										Log.d("Yandex.java",
												"executeUploadTask hasCancelled");
									}
									return cancel;
								}

								@Override
								public void updateProgress(long loaded, long total) {
									// Stored on every callback, even when no update is sent; the
									// length check before a later run compares against this value.
									task.taskInfo.progress = loaded;
									/**
									 * Send a progress update only
									 * every 1% or 512K.
									 */
									if ((((double) loaded - (double) lastProcess) > ((double) total * 0.01)) ||
										((loaded - lastProcess) > 524288L)) {
										sendOnTaskProcess(task.taskInfo, total, loaded);
										lastProcess = loaded;
									}
								}
							});
						}
					} catch (final CancelledUploadingException e) {
						Log.d("Yandex.java", "CancelledUploadingException:"+ e.toString());
						result = false;
						errorCode = transformErrorCode(e);
					} catch (final IOException e) {
						Log.d("Yandex.java", "IOException:"+ e.toString());
						result = false;
						errorCode = 206;
					} catch (WebdavException e) {
						Log.d("Yandex.java", "WebdavException:"+ e.toString());
						// An already existing folder counts as success, so uploading a tree again
						// goes on past folders created before.
						if (e instanceof DuplicateFolderException) {
							// an already existing folder counts as success
						} else {
							result = false;
							errorCode =transformErrorCode(e);
						}
					} catch (Exception e) {
						Log.d("Yandex.java", "Exception:"+ e.toString());
						result = false;
						errorCode = 999;
					} finally {
						YandexTransportClient.shutdown(client);
					}
					return result;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					if (DBG) {
						Log.d("Yandex.java", "----- [uploadOperation] onPostExecute start ------");
						Log.d("Yandex.java", "  result:" + result);
						Log.d("Yandex.java", "  fileName = "+ task.taskInfo.getFileName());
						Log.d("Yandex.java", "  status = "+ task.taskInfo.getStatus());
						Log.d("Yandex.java", "  dstFilePath = "+ task.taskInfo.getDstPath());
						Log.d("Yandex.java", "  errorCode   = "+ errorCode);
						Log.d("Yandex.java", "  errorString = "+ errorString);
						Log.d("Yandex.java", "----- [uploadOperation] onPostExecute end ------");
					}

					task.uploadOperation = null;
					// Pause and cancel leave the status to whoever set them. The operation is
					// cleared first, so the task never keeps a finished one.
					if (task.isCancel() || task.isPause()) {
						return;
					}

					if (result) {
						task.taskInfo.setFileId(folderId);
						// Reports size of size, so completion shows even when the last callback
						// was held back.
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						task.setStatus(5, true);

						if(task.taskInfo.isDirectory()) updateDirectory(task, folderId);

						startNewTask(task);
					} else {
						// Results 0 and 2 drop the group and go on to the next one. Any other
						// result leaves the group in its list with status 6 and starts nothing.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);

							removeGroupAndStartNewOne(task.getGroup());
						} else if (isRemovedByErrorCode(errorCode) == 2){
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						}else {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
						}
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}

	/**
	 * Runs the next task of the same group, or drops the group when none is left.
	 */
	private void startNewTask(YandexIOTask task) {
		if (task.getGroup().hasNext()) { // has next task
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new YandexIOTask(task.context,
					(YandexTaskInfo) nextTaskInfo);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}

	/**
	 * The DB deletes are queued behind any pending add writes on mAddTaskExecutor.
	 */
	private void removeGroup(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d("Yandex.java", "----- [removeGroup] start ------");
			Log.d("Yandex.java", "before mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d("Yandex.java", "  group.getId() = " + group.getUuid() +
					", group.getNetType():" + group.getNetType());
		}

		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}

		mAddTaskExecutor.execute(new Runnable() { // remove group from db and remove task from db
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});

		if (DBG) {
			Log.d("Yandex.java", "after mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d("Yandex.java", "----- [removeGroup] end ------");
		}
	}
}
