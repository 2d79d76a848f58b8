/*
 * Keeps an ordered list of TaskInfo entries handled one after another, with a cursor
 * (mProgressIndex) and two byte figures: the summed size of files already passed and a cached
 * total of all file sizes. The cursor starts at -1; nextTask advances it, returns the task at the
 * new position and credits the previous file's size, while currentTask and hasNext only read it.
 * Directory entries are left out of both figures. addTask does not touch the cached total, so
 * callers refresh it with getTotalFileSize(true) or set it directly.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class TaskInfoGroup {
	private String mUuid;
	private Context mContext;
	private ArrayList<TaskInfo> mTaskInfos = new ArrayList<TaskInfo>();
	private int mProgressIndex;
	private long mProgressSize;
	private long mFilesTotalSize = 0;
	private String appName;
	private int appType;
	private int netType;
	private int thumbnailType;
	private String accountName;
	private int mStorageType;
	private boolean isShowNotificationBar;
	private boolean isExternalSdcard;

	public boolean isExternalSdcard() {
		return isExternalSdcard;
	}

	public void setExternalSdcard(boolean isExternalSdcard) {
		this.isExternalSdcard = isExternalSdcard;
	}

	public TaskInfoGroup(Context ctx, int storageType, String uuid) {
		mStorageType = storageType;
		mUuid = uuid;
		// -1 means no task has been started yet; the first nextTask moves it to 0.
		mProgressIndex = -1;
		mProgressSize = 0;
		mContext = ctx;
	}

	public Context getContext() {
		return mContext;
	}

	public String getUuid() {
		return mUuid;
	}

	public TaskInfo getChildAt(int index) {
		return mTaskInfos.get(index);
	}

	public int getCount() {
		return mTaskInfos.size();
	}

	/**
	 * Recomputes from scratch over non-directory tasks only, e.g. file 100, directory 40, file 50
	 * gives 150.
	 */
	public long refreshTotalFileSize() {
		mFilesTotalSize = 0;
		for (TaskInfo item : mTaskInfos) {
			if (item.isDirectory == false)
				mFilesTotalSize += item.size;
		}
		return mFilesTotalSize;
	}

	public long getTotalFileSize(boolean brefresh) {
		if (brefresh)
			return refreshTotalFileSize();

		return mFilesTotalSize;
	}
	
	public void setTotalFileSize(long size) {
		mFilesTotalSize = size;
	}

	public void addTask(TaskInfo info) {
		mTaskInfos.add(info);
	}

	public void setProgressIndex(int index) {
		mProgressIndex = index;
	}

	public int getProgressIndex() {
		return mProgressIndex;
	}

	public void setProgressSize(long size) {
		mProgressSize = size;
	}

	public long getProgressSize() {
		return mProgressSize;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String app) {
		this.appName = app;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int type) {
		this.appType = type;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int type) {
		this.netType = type;
	}

	public int getThumbnailType() {
		return thumbnailType;
	}

	public void setThumbnailType(int type) {
		this.thumbnailType = type;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public boolean isShowNotificationBar() {
		return isShowNotificationBar;
	}

	public void setShowNotificationBar(boolean isShowNotificationBar) {
		this.isShowNotificationBar = isShowNotificationBar;
	}

	/**
	 * Also resets the cursor and both byte figures so the group can be refilled from a clean
	 * state.
	 */
	public void removeAll() {
		mTaskInfos.clear();
		mProgressIndex = -1;
		mProgressSize = 0;
		mFilesTotalSize = 0;
	}

	/**
	 * Rewinds the cursor to the first task without changing mProgressSize; with no tasks it goes
	 * back to -1.
	 */
	public void moveToFrist() {
		if (getCount() > 0) {
			mProgressIndex = 0;
		} else {
			mProgressIndex = -1;
		}
	}

	public TaskInfo currentTask() {
		// Returns null both before the first nextTask (index -1) and after the cursor has run past
		// the end.
		if (getCount() > 0 && mProgressIndex >= 0 && mProgressIndex < getCount()) {
			return getChildAt(mProgressIndex);
		}
		return null;
	}

	/**
	 * True only when a started cursor is not yet on the last task; false at index -1 even if tasks
	 * exist.
	 */
	public boolean hasNext() {
		return getCount() > 0 && mProgressIndex >= 0 && mProgressIndex < getCount() - 1;
	}

	// advances to the next task, adding the size of the previous file to the progress size
	public TaskInfo nextTask() {
		// With file 100, directory, file 50: the first call moves -1 to 0 and adds nothing; the
		// second moves to 1 and adds 100; the third moves to 2 and skips the directory, so the
		// figure stays 100; a fourth returns null and parks the index at the count, leaving the
		// last file's 50 uncredited.
		TaskInfo info = null;
		if (getCount() > 0) {
			int oldindex = mProgressIndex;
		    mProgressIndex++;
			if ( mProgressIndex < getCount()) {
				if ((oldindex >= 0) && (getChildAt(oldindex).isDirectory() == false))
					mProgressSize = mProgressSize + getChildAt(oldindex).getSize();

				info = getChildAt(mProgressIndex);
			} else {
				mProgressIndex = getCount();
			}
		}
		return info;
	}

	/**
	 * Swaps the entry at idx and shifts the cached total by the size difference when the new task
	 * is a file, e.g. total 300, old 100, new 120 gives 320; a null task changes nothing, and an
	 * idx out of range throws from the list.
	 */
	public void replaceTask(int idx, TaskInfo task) {
		if (task != null) {
			TaskInfo old = mTaskInfos.get(idx);
			if (old != null && task.isDirectory() == false) {
				mFilesTotalSize = mFilesTotalSize - old.size;
				mFilesTotalSize = mFilesTotalSize + task.size;
			}
			mTaskInfos.set(idx, task);
		}
	}

	static String createGroupId() {
		return UUID.randomUUID().toString();
	}
}
