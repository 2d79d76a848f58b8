package com.teltario.service.cloudstorage.dumgr;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Yandex backend. Groups are held in two lists, wifi-only and regular, and group and task state is
 * persisted in yandex_task_group_table and yandex_resume_table.
 */
public class Yandex extends CloudBase {
	private static final boolean 		DBG 		= MgrLog.DBG;
	private DBProvider 					mDBProvider;

	private ArrayList<YandexTaskInfoGroup>mOnlyWifiGroupsList 			= new ArrayList<YandexTaskInfoGroup>();
	private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList  		= new ArrayList<YandexTaskInfoGroup>();
	private YandexIOTask 				mCurTask;
	/**
	 * A single thread keeps queued database updates in order.
	 */
	private ExecutorService 			mAddTaskExecutor = Executors.newSingleThreadExecutor();
	/**
	 * A task group that also carries the token used for its transfers.
	 */
	final class YandexTaskInfoGroup extends TaskInfoGroup {

		private String token = null;

		public YandexTaskInfoGroup(Context context, String uid, String token) {
			super(context, getCloudType(), uid);
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}
	}

	@Override
	void resume(String taskId) {
		if (DBG) {
			Log.d("Yandex.java", "----- [resume] start ------");
			Log.d("Yandex.java", "  taskId = " + taskId);
			if (null != mCurTask) {
				Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d("Yandex.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("Yandex.java", "  mCurTask = null");
			}
		}

		// The current task is resumed in place only when the ids match and it is neither cancelled
		// nor already running. Anything else falls through to the search of the group lists.
		boolean bIsResumeCurrTask = mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && ! mCurTask.isCancel() && ! mCurTask.isRunning();

		if (bIsResumeCurrTask) {
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {
			boolean bFound = false;
			TaskInfoGroup curGroup = null;

			// A null or empty taskId skips both searches, so nothing is resumed.
			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					curGroup = mTaskInfoGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {

						if (DBG) {
							Log.d("Yandex.java","taskId=" + taskId
									+ " curGroup.getCount():" + curGroup.getCount()
									+ " curGroup.getUuid:" + curGroup.getUuid());
						}
						if (DBG) {
							Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
									+ " name:" + curGroup.getChildAt(j).getFileName());
						}

						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}

					if (bFound) {
						if (DBG) {
							Log.d("Yandex.java"," bFound == true " + "mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());
						}
						// The new task wraps the group's currentTask(), which need not be the
						// child whose id matched.
						YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
						mTask.setStatus(4,false);
						break;
					} else {
						if (DBG) {
							Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
						}
					}
				}
			}

			// The wifi-only groups are searched only when the regular list had no match, so the
			// regular list wins on duplicate ids.
			if (!bFound) {
				if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
					for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
						curGroup = mOnlyWifiGroupsList.get(i);

						for (int j = 0; j < curGroup.getCount(); j++) {

							if (DBG) {
								Log.d("Yandex.java","mOnlyWifiGroupsList taskId=" + taskId
										+ " curGroup.getCount():" + curGroup.getCount()
										+ " curGroup.getUuid:" + curGroup.getUuid());
							}

							if (DBG) {
								Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
										+ " name:" + curGroup.getChildAt(j).getFileName());
							}

							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}

						if (bFound) {
							if (DBG) {
								Log.d("Yandex.java"," bFound == true " + "mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());
							}
							YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
							mTask.setStatus(4,false);
							break;
						} else {
							if (DBG) {
								Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
							}
						}
					}
				}
			}
		}

		if (DBG) {
			Log.d("Yandex.java", "----- [resume] end ------");
		}
	}

	/**
	 * The stored state is read from task.taskInfo.status; newStatus appears only in the failure
	 * log. Zero updated rows means no row has this task_id.
	 */
	private void updateTaskStatus(YandexIOTask task, int newStatus) {
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = { task.taskInfo.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);
			if (DBG) {
				Log.d("Yandex.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
			}

			// Progress and upload url are persisted only for statuses 6 and 3. Other statuses
			// leave the stored values unchanged.
			if (task.taskInfo.status == 6
					|| task.taskInfo.status == 3) {
				if (DBG) {
					Log.d("Yandex.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
				}

				values.put("task_progress", task.taskInfo.progress);
				values.put("task_upload_url", task.taskInfo.uploadUrl);
			}

			int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);
			if (d == 0) {
				Log.e("Yandex.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}

	/**
	 * Runs on the single-thread executor, so these writes happen off the caller's thread and in
	 * submission order. tmpPath is read when the runnable runs, not when it is queued.
	 */
	private void updateTaskInfo(final YandexIOTask task) {

		mAddTaskExecutor.execute (new Runnable() {
			public void run() {
				if (mDBProvider != null) {
					String selection = "(task_id = ?)";
					String[] selectionArgs = { task.taskInfo.getTaskId() };

					ContentValues values = new ContentValues();
					values.put("file_tmp_path", task.taskInfo.tmpPath);

					int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);

					if (d == 0) {
						Log.e("Yandex.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
					}
				}
			}});
	}

	/**
	 * Inserts or updates the group row keyed by group_uuid. The cursor is closed before writing,
	 * and a failed insert or update returns early, skipping the end log.
	 */
	private void writeGroupToDB(final YandexTaskInfoGroup group) {

		if (DBG) {
			Log.d("Yandex.java", "---- writeGroupToDB() start ----");
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			Cursor cur = mDBProvider.query("yandex_task_group_table", ConstantValue.COLS_YANDEX_TASK_GROUP, selection, selectionArgs, null, null, null);
			boolean hasExit = false;

			if (cur != null) {
				if (cur.moveToNext()) {
					hasExit = true;
				}

				if (cur != null) {
					cur.close();
				}
			}

			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			values.put("group_file_size", group.getTotalFileSize(false));
			values.put("group_app_name", group.getAppName());
			values.put("group_app_type", group.getAppType());
			values.put("group_net_type", group.getNetType());
			values.put("group_account_name", group.getAccountName());
			values.put("group_externa_sdcard", group.isExternalSdcard() ? 1 : 0);

			if (DBG) {
				Log.d("Yandex.java", "  group.getId()    =" + group.getUuid());
				Log.d("Yandex.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
				Log.d("Yandex.java", "  group.getAppName() =" + group.getAppName());
				Log.d("Yandex.java", "  group.getAppType() =" + group.getAppType());
				Log.d("Yandex.java", "  group.getNetType() =" + group.getNetType());
				Log.d("Yandex.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

			}
			if (!hasExit) {
				long l = mDBProvider.insert("yandex_task_group_table", values);
				if (l < 0) {
					Log.e("Yandex.java", "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				int d = mDBProvider.update("yandex_task_group_table", values, selection, selectionArgs);
				if (d == 0) {
					Log.e("Yandex.java", "writeGroupToDB, update db fail");
					return;
				}
			}
		}

		if (DBG) {
			Log.d("Yandex.java", "---- writeGroupToDB() end ----");
		}
	}

	/**
	 * All children are inserted through one writable database. The first failed insert stops the
	 * loop, and rows inserted before it stay in the table.
	 */
	private void writeTaskToDB(final YandexTaskInfoGroup group) {
		if (mDBProvider != null) {
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			if (db != null) {
				for (int i = 0; i < group.getCount(); i++) {
					YandexTaskInfo taskInfo = ((YandexTaskInfo) group.getChildAt(i));
					ContentValues values = new ContentValues();

					values.put("task_id", taskInfo.taskId);
					values.put("task_state", taskInfo.status);
					values.put("task_type", taskInfo.taskType);
					values.put("directory", taskInfo.isDirectory ? 1 : 0);

					values.put("file_scr_path", taskInfo.srcPath);
					values.put("file_tmp_path", taskInfo.tmpPath);
					values.put("file_parent_path", taskInfo.parentPath);
					values.put("file_size", taskInfo.size);
					values.put("file_name", taskInfo.fileName);
					values.put("file_id", taskInfo.fileId);


					values.put("task_group_uuid", taskInfo.getGroup().getUuid());
					values.put("task_msg_id", taskInfo.msgId);
					values.put("task_progress", taskInfo.progress);
					values.put("task_upload_url", taskInfo.uploadUrl);

					values.put("file_dst_path", taskInfo.dstPath);

					long l = mDBProvider.insert(db, "yandex_resume_table", values);
					if (l < 0) {
						Log.e("Yandex.java", "insert db fail");
						return;
					}
				}
			}
		}
	}

	/**
	 * Matches the row's _id column, not the group uuid.
	 */
	private void removeGroupFomeDbByID(int groupID) {
		if (DBG) {
			Log.d("Yandex.java", "removeGroupFomeDbByID for " + groupID);
		}

		if (mDBProvider != null) {
			String selection = "(_id = ?)";
			String[] selectionArgs = { "" + groupID };

			int lines = mDBProvider.delete("yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeGroupFomeDbByID lines = " + lines);
			}
		}
	}

	private void removeGroupFomeDbByUUID(String uuid) {
		if (DBG) {
			Log.d("Yandex.java", "removeGroupFomeDbByUUID for " + uuid);
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { uuid };

			int lines = mDBProvider.delete("yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeGroupFomeDbByUUID lines = " + lines);
			}
		}
	}

	private void removeTaskByGroupUUId(String uuid) {
		if (DBG) {
			Log.d("Yandex.java", "removeTaskByGroupId for " + uuid);
		}

		if (mDBProvider != null) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = { uuid };

			int lines = mDBProvider.delete("yandex_resume_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeTaskByGroupId lines = " + lines);
			}
		}
	}

	/**
	 * Builds groups from every stored group row. A row without a uuid or token, or whose tasks
	 * load as empty, is deleted together with its task rows.
	 */
	private ArrayList<YandexTaskInfoGroup> readTaskGroupFromDB(Context context) {
		ArrayList<YandexTaskInfoGroup> taskInfoGroups = new ArrayList<YandexTaskInfoGroup>();

		if (mDBProvider != null) {
			Cursor cur = mDBProvider.query("yandex_task_group_table", ConstantValue.COLS_YANDEX_TASK_GROUP, null, null, null, null, null);
			YandexTaskInfoGroup newGroup;
			ArrayList<Integer> invalidGroups 	= new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					// Indexes follow the order of ConstantValue.COLS_YANDEX_TASK_GROUP.
					int id 				= cur.getInt(0);
					String uuid         = cur.getString(1);
					String token        = cur.getString(2);
					long totalFileSize  = cur.getLong(3);

					String appName      = cur.getString(4);
					int appType         = cur.getInt(5);
					int netType         = cur.getInt(6);
					String accountName  = cur.getString(7);
					// Only a stored value of exactly 1 counts as external sdcard.
					boolean isExternalSdcard = cur.getInt(8) == 1 ? true : false;

					// group is valid only with a uuid and a token
					if (null != uuid && uuid.length() != 0 && null != token && token.length() != 0) {
						newGroup = new YandexTaskInfoGroup(context, uuid, token);

						newGroup.setTotalFileSize(totalFileSize);
						newGroup.setAppName(appName);
						newGroup.setAppType(appType);
						newGroup.setNetType(netType);
						newGroup.setAccountName(accountName);
						newGroup.setExternalSdcard(isExternalSdcard);

						// read group task
						readTaskFromDB(newGroup);

						if (newGroup.getCount() > 0) {
							taskInfoGroups.add(newGroup);
						} else {
							invalidGroups.add(id);
							invalidGroupsUUIDs.add(uuid);
							Log.e("Yandex.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
						}
					} else {
						Log.e("Yandex.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(id);
						invalidGroupsUUIDs.add(uuid);
					}
				}
			}

			if (cur != null) {
				cur.close();
			}

			if (DBG) {
				Log.d("Yandex.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			}
			// Deletion waits until the cursor is closed, so rows are never removed while they are
			// being iterated.
			if (invalidGroups.size() > 0) {
				for (int i = 0; i < invalidGroups.size(); i++) {
					int id = invalidGroups.get(i);
					String uuid = invalidGroupsUUIDs.get(i);
					if (DBG) {
						Log.d("Yandex.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
					}
					removeGroupFomeDbByID(id);
					// Task rows are keyed by group uuid, so for a group with no uuid only the
					// group row is removed.
					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}

		return taskInfoGroups;
	}

	private void readTaskFromDB(YandexTaskInfoGroup group) {
		if (mDBProvider != null && group != null 
		        && group.getUuid() != null && group.getUuid().length() > 0) {
			// only read the tasks of this group
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = {group.getUuid()};
			Cursor cur = mDBProvider.query("yandex_resume_table", ConstantValue.COLS_YANDEX, selection, selectionArgs, null, null, null);

			if (cur != null) {
				YandexTaskInfo taskInfo;
				boolean isDir;
				int progressIndex = 0;
				long progressSize = 0;

				while (cur.moveToNext()) {
					int tasktype = cur.getInt(3);

					taskInfo = new YandexTaskInfo(tasktype, group);
					taskInfo.taskId 	= cur.getString(1);
					taskInfo.status 	= cur.getInt(2);
					isDir 				= cur.getInt(4) != 0;
					taskInfo.isDirectory = isDir;

					taskInfo.srcPath 	= cur.getString(5);
					taskInfo.tmpPath 	= cur.getString(6);
					taskInfo.parentPath = cur.getString(7);
					taskInfo.dstPath 	= cur.getString(8);
					taskInfo.size 		= cur.getLong(9);
					taskInfo.fileName 	= cur.getString(10);
					taskInfo.fileId 	= cur.getString(11);

					// Column 12 is not read. The indexes follow the order of
					// ConstantValue.COLS_YANDEX, so a change there must be mirrored here.
					taskInfo.msgId      = cur.getString(13);
					taskInfo.progress	= cur.getLong(14);
					taskInfo.uploadUrl  = cur.getString(15);


					if (DBG) {
						Log.d("Yandex.java", "----- [readTaskFromDB]  start ------");
						Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
						Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
						Log.d("Yandex.java", "----- [readTaskFromDB]  end ------");
					}

					// One task with status 2 drops the whole group, including tasks already added.
					// The caller then sees a count of 0 and deletes the group and its task rows.
					if (taskInfo.status == 2) {
						if (DBG) {
							Log.w("Yandex.java", "group is canceled");
						}

						group.removeAll();
						// Closed here because the early return skips the close at the end of the
						// method.
						cur.close();
						return;
					}

					// count progress size
					if (taskInfo.status == 5) {
						progressIndex++;
						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}

					group.addTask(taskInfo);
				}

				// An empty group keeps whatever progress values it already had.
				if (group.getCount() > 0) {
					// set progress index and progress size
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}

				if (DBG) {
					Log.d("Yandex.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex()
							+ " ProgressSize=" + group.getProgressSize());
				}
			}

			if (cur != null) {
				cur.close();
			}
		}
	}
}
