package com.teltario.service.cloudstorage.dumgr;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.aws.api.helper.GetMySyncFolderHelper;

public class AsusWebStorage extends CloudBase {

	private static final boolean DBG = MgrLog.DBG;
	private AsusWebStorageIOTask mCurTask;

	private DBProvider mDBProvider;

	private InputStream fi = null;

	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {

		private String token = null;

		public AsusWebStorageTaskInfoGroup(Context ctx, String session, String ajaxToken) {
			super(ctx, AsusWebStorage.this.getCloudType(), session);
			token = ajaxToken;
		}

		public String getToken() {
			return token;
		}


	}

	/**
	 * Runs tasks of a group one at a time. When the group is exhausted, it is removed and the next
	 * group starts.
	 */
	private void startNewTask(AsusWebStorageIOTask parent) {
		if (parent.getGroup().hasNext()) {// same group, but only executing one task at a time
			TaskInfo taskInfo = parent.taskInfo.getGroup().nextTask();
			mCurTask = new AsusWebStorageIOTask(parent.context, (AsusWebStorageTaskInfo) taskInfo);
			executeTask(mCurTask, true);
		} else {// no more task in this group, remove it and get next group
			removeGroupAndStartNewOne(parent.getGroup());
		}
	}

	/**
	 * After a folder task yields a remote fileId, every later task whose parent path equals this
	 * task's source path gets that id as its destination. The change is made in memory at once,
	 * while the database write goes to the single-thread executor.
	 */
	private void updateDirectory(final AsusWebStorageIOTask task, final String fileId) {
		if (DBG) Log.d("AsusWebStorage.java", "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getSrcPath());
		if (DBG) Log.d("AsusWebStorage.java", "updateDirectory fileId =" + fileId);
		// Starts just past the current task, so earlier tasks are never rewritten.
		int count = task.taskInfo.getGroup().getProgressIndex() + 1;

		for (int i = count; i < task.getGroup().getCount(); i++) {
			AsusWebStorageTaskInfo item = (AsusWebStorageTaskInfo) task.getGroup().getChildAt(i);
			if (DBG) Log.d("AsusWebStorage.java", "updateDirectory item.getParentPath() =" + item.getParentPath());
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				final AsusWebStorageTaskInfo info = item;
				item.setDstPath(fileId);
				mAddTaskExecutor.execute(new Runnable() {

					@Override
					public void run() {
						updateTaskDstPath(info, fileId);

					}
				});

			}
		}

	}

	private void updateTaskDstPath(AsusWebStorageTaskInfo taskInfo, String dstPath) {
		int id = 0;
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = new String[] { taskInfo.getTaskId() };
			ContentValues values = new ContentValues();
			values.put("task_file_dst_path", dstPath);
			id = mDBProvider.update("asuswebstorage_task_table", values, selection, selectionArgs);
			// update returns the number of rows changed, so 0 means no row has this task_id. This
			// is only logged, and the in-memory path stays updated.
			if (id == 0) {
				Log.e("AsusWebStorage.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = "
					+ dstPath);
			}

		}

	}

	/**
	 * With a single thread, destination-path updates reach the database in the order they were
	 * queued, off the caller's thread.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Only task types 1 and 0 are handled. A wifi-only task with no wifi connection is not run and
	 * not requeued, and the toast is shown only when bStartNewTask is set. Any exception is
	 * swallowed.
	 */
	private void executeTask(AsusWebStorageIOTask task, boolean bStartNewTask) {
		if (DBG) {
			Log.d("AsusWebStorage.java", "----- [executeTask] start ------");
			Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.d("AsusWebStorage.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
			Log.d("AsusWebStorage.java", "  translationId = " + task.taskInfo.getTranslationId());
			Log.d("AsusWebStorage.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("AsusWebStorage.java", "  netType = " + task.getGroup().getNetType());
			Log.d("AsusWebStorage.java", "----- [executeTask] end ------");
		}

		try {
			Log.d("AsusWebStorage.java", "executeTask fileName = " + task.taskInfo.getFileName());

			// task type 1 = upload, 0 = download; net type 1 = wifi only
			if (task.taskInfo.getTaskType() == 1) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeUploadTask(task);
					} else {
						if (bStartNewTask) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {// WIFI and 3G
					executeUploadTask(task);
				}

			} else if (task.taskInfo.getTaskType() == 0) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeDownLoadTask(task);
					} else {
						if (bStartNewTask) {
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {// WIFI and 3G
					executeDownLoadTask(task);
				}

			}
		} catch (Exception e) {

		}

	}

	public ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj,
		AsusWebStorageTaskInfoGroup group) throws IOException {
		int result = 0;
		ArrayList<AsusWebStorageTaskInfo> taskInfos = new ArrayList<AsusWebStorageTaskInfo>();
		List<FsInfo> tmp = new LinkedList<FsInfo>();
		if (DBG) {
			Log.d("AsusWebStorage.java", "jdoe expandFiles apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
		}

		// Null parent ids collapse into one marker entry, so the sync-folder lookup runs at most
		// once, and each distinct parent folder is browsed only once.
		ArrayList<String> parentIdList = new ArrayList<String>();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (fileObj.getParentId() == null) {
				if (!parentIdList.contains("parentIdIsNull")) {
					parentIdList.add("parentIdIsNull");
				}
			} else {
				String parentId = fileObj.getParentId();
				if (!parentIdList.contains(parentId)) {
					parentIdList.add(parentId);
				}
			}
		}
		Log.d("AsusWebStorage.java", "expandFiles parentIdList.size: " + parentIdList.size());

		for (int j = 0, pid = parentIdList.size(); j < pid; j++) {
			if (parentIdList.get(j).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0)) {
				GetMySyncFolderHelper gh = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) gh.process(apiCfg);
					// A non-zero status here or from the browse call aborts the whole expansion
					// with null. A thrown exception in the browse below is only logged, and the
					// loop goes on to the next parent.
					if (rsp.getStatus() != 0) {
						result = awsErrorConvert(rsp.getStatus());
						Log.e("AsusWebStorage.java", "jdoe call getFolderList function and the response error code: " + result);
						return null;
					}
					apiCfg.currentFolderId = rsp.getId();
					if (DBG) {
						Log.d("AsusWebStorage.java", "jdoe GetMySyncFolderHelper apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
					}
				} catch (APIException e) {
					result = awsErrorConvert(e.status);
					Log.e("AsusWebStorage.java", "APIException error code: " + result);
					return null;
				} catch (Exception e) {
					Log.e("AsusWebStorage.java", "Exception error code: " + result);
					return null;
				}
			} else {
				apiCfg.currentFolderId = parentIdList.get(j);
			}

			Log.d("AsusWebStorage.java", "ExpandAsusWebStorageFilesInfo file id: " + apiCfg.currentFolderId);

			BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 0, 0);
			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
				if (fbRsp.getStatus() != 0) {
					result = awsErrorConvert(fbRsp.getStatus());
					Log.e("AsusWebStorage.java", " expandFiles function and the response error code: " + result);
					return null;
				}
				if (DBG) {
					Log.d("AsusWebStorage.java", " expandFiles  fbRsp.getTotalcount():" + fbRsp.getTotalcount());
				}
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				if (DBG) {
					Log.d("AsusWebStorage.java", " expandFiles  apiCfg.parentName:" + apiCfg.parentName + " apiCfg.parentFolderId:" + apiCfg.parentFolderId);
				}

				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						B_FolderInfo fo = foIter.next();
						tmp.add(new FsInfo(fo));
						if (DBG) {
							Log.d("AsusWebStorage.java", " foIter  fo.display:" + fo.getDisplay() + " tmpList.size():" + tmp.size() + " fileid:" + fo.getId());
						}
					}
					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						B_FileInfo fi = fiIter.next();
						tmp.add(new FsInfo(fi));
						if (DBG) {
							Log.d("AsusWebStorage.java", " fiIter  fi.display:" + fi.getDisplay() + " tmpList.size():" + tmp.size() + " fileid:" + fi.getId());
						}
					}
				}

			} catch (APIException e) {
				result = awsErrorConvert(e.status);
				e.printStackTrace();
				Log.e("AsusWebStorage.java", "APIException call getFolderList function and the response error code: " + result);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AsusWebStorage.java", "Exception call getFolderList function and the response error code: " + result);
			}
		}

		// Keeps browsed entries that match a requested object by both type (1 = folder, 0 = file)
		// and id. Duplicate ids are added once, so a file requested twice yields one task.
		ArrayList<FsInfo> tmpFileObjs = new ArrayList<FsInfo>();
		for (int i = 0, size = tmp.size(); i < size; i++) {
			for (MsgObj.FileObj fileObj : copyFileObj) {
				if ((fileObj.getIsDirectory() && tmp.get(i).entryType == 1) || (!fileObj.getIsDirectory() && tmp.get(i).entryType == 0)) {
					if (tmp.get(i).entryId.equals(fileObj.getFileId())) {
						boolean isAdd = true;
						for (int di = 0; di < tmpFileObjs.size(); di++) {
							if (tmpFileObjs.get(di).entryId.equals(fileObj.getFileId())) {
								isAdd = false;
								break;
							}
						}
						if (isAdd) {
							tmpFileObjs.add(tmp.get(i));
						}

						if (DBG) {
							Log.d("AsusWebStorage.java", "jdoe fsInfos add display:" + tmp.get(i).display + " isAdd:" + isAdd);
						}
					}
				}

			}
		}

		// When no entry was browsed or the first one has no parent, paths start from "". For
		// example, "a.jpg" then becomes "/a.jpg".
		String parentPath = "";
		if (tmp != null && tmp.size() > 0 && tmp.get(0).parent != null) {
			parentPath = tmp.get(0).parent;
		}

		return expandFiles(apiCfg, tmpFileObjs, taskInfos, parentPath, group);
	}

	/**
	 * Depth-first walk in which each folder's task is added before its children's tasks.
	 * updateDirectory depends on this order, since it only scans tasks after the current one.
	 */
	private ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, ArrayList<FsInfo> fsInfos,
		ArrayList<AsusWebStorageTaskInfo> taskInfos, String parentPath, AsusWebStorageTaskInfoGroup group)
			throws IOException {

		if (fsInfos != null && fsInfos.size() > 0) {
			for (FsInfo file : fsInfos) {

				// Skipping a rejected folder also skips its whole subtree, because the recursion
				// below is never reached for it.
				if (!isPlainFileName(file.display)) {
					Log.e("AsusWebStorage.java", "expandFiles skip entry with invalid name, fileid: " + file.entryId);
					continue;
				}
				// For example, parentPath "Photos" and display "a.jpg" give "Photos/a.jpg" on
				// Android.
				String path = parentPath + File.separator + file.display;
				boolean isDirectory = file.entryType == 1;
				if (DBG) {
					Log.d("AsusWebStorage.java", "expandFiles path: " + path);
				}
				if (DBG) {
					Log.d("AsusWebStorage.java", "expandFiles isDirectory: " + isDirectory);
				}
				AsusWebStorageTaskInfo newTaskInfo = new AsusWebStorageTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(file.attribute.getLastwritetime());
				newTaskInfo.setFileName(file.display);
				newTaskInfo.setFileId(file.entryId);
				newTaskInfo.setDstPath(path);// file folder location in local
				newTaskInfo.setDirectory(isDirectory);
				// The source is a direct-download URL built from the relay host, the session token
				// and the entry id.
				newTaskInfo.setSrcPath("https://" + apiCfg.webRelay + "/webrelay/directdownload/" + apiCfg.token + "/?fi=" + file.entryId);
				
				// Folders carry no attribute XML and no size.
				if (!isDirectory) {
					newTaskInfo.setAttribute(file.attribute.toXml());
					newTaskInfo.setSize(file.size);
				}
				taskInfos.add(newTaskInfo);
				if (isDirectory) {
					// childList returns an empty list on any error, so a folder that cannot be
					// browsed still gets its own task but no child tasks, and no error is
					// reported.
					expandFiles(apiCfg, childList(apiCfg, file.entryId), taskInfos, path, group);
				}
			}
		}

		return taskInfos;

	}

	/**
	 * Rejects null, empty, "." and "..", and any name holding '/' or the platform separator, so
	 * that joining the name to parentPath always adds exactly one path level.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
			&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String fileID) throws IOException {
		ArrayList<FsInfo> result = new ArrayList<FsInfo>();
		int retVal = 0;

		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1, 0, 0, 0);
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			if (fbRsp.getStatus() != 0) {
				retVal = awsErrorConvert(fbRsp.getStatus());
				Log.e("AsusWebStorage.java", "childList call expandFiles function and the response error code: " + retVal);
			} else {

				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();

				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						B_FolderInfo fo = foIter.next();
						result.add(new FsInfo(fo));
					}

					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						B_FileInfo fi = fiIter.next();
						result.add(new FsInfo(fi));
					}
				}
			}

		} catch (APIException e) {
			retVal = awsErrorConvert(e.status);
			Log.e("AsusWebStorage.java", "childList APIException, the response error code: " + retVal);
		} catch (Exception e) {
			Log.e("AsusWebStorage.java", "childList Exception, the response error code: " + retVal);
		}
		return result;
	}

	/**
	 * Tests write access by creating a probe subfolder. A probe that already exists is only
	 * checked and left in place. A newly created probe is deleted only when it is writable. If
	 * mkdirs fails, canWrite is false and the result is false. Any exception also yields false.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean isWritable = false;
		try {
			if (DBG) {
				Log.d("AsusWebStorage.java", "download fullPath:" + fullPath);
			}
			// probe folder used to test write access
			final String path = fullPath + File.separator + "jdoe";
			if (DBG) {
				Log.d("AsusWebStorage.java", "download path:" + path);
			}
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();

				if (!folder.canWrite()) {
					Log.e("AsusWebStorage.java", "download file.canWrite():" + folder.canWrite());
					return isWritable;
				} else {
					Log.d("AsusWebStorage.java", "download file.canWrite()");
					folder.delete();
				}
			} else {
				if (!folder.canWrite()) {
					Log.e("AsusWebStorage.java", "download !file.canWrite():");
					return isWritable;
				}
			}

			isWritable = true;

		} catch (Exception e) {
			Log.e("AsusWebStorage.java", "download exception");
		}
		return isWritable;
	}

}
