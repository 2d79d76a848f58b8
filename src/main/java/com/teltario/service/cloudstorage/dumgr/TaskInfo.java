/*
 * Holds the state of one download or upload task: its identity, paths, reply channel and the
 * progress fields updated while it runs, and lets part of that state cross process boundaries as a
 * Parcelable. Each task gets a random UUID id when constructed and keeps a reference to the
 * TaskInfoGroup that orders it; isFirst asks that group whether this very instance sits at index
 * 0. The running fields are volatile, so a value written by the thread doing the transfer is
 * visible to threads that only read it. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.UUID;

public class TaskInfo implements Parcelable {
	protected int taskType;
	protected int storageType;

	protected String taskId;
	protected TaskInfoGroup group;

	protected String fileName = "";
	protected String srcPath = "";
	protected String tmpPath = "";
	protected String dstPath = "";
	protected String fileId = "";
	protected Messenger replyto;
	protected MsgObj msgObj;

	protected String lastModifidTime;

	public int getCounterForShowPermissionDialog() {
		return counterForShowPermissionDialog;
	}

	public void setCounterForShowPermissionDialog(int counterForShowPermissionDialog) {
		this.counterForShowPermissionDialog = counterForShowPermissionDialog;
	}

	protected int counterForShowPermissionDialog = 0;

	public Messenger getReplyto() {
		return replyto;
	}

	public void setReplyto(Messenger replyto) {
		this.replyto = replyto;
	}

	public MsgObj getMsgObj() {
		return msgObj;
	}

	public void setMsgObj(MsgObj msgObj) {
		this.msgObj = msgObj;
	}

	/**
	 * A fresh random UUID string on each call, so task ids are unique without any shared counter.
	 */
	static String createTaskId() {
		return UUID.randomUUID().toString();
	}

	protected MsgObj.FileObj copyDir;
	protected MsgObj.FileObj[] copyfile;

	// value setting when the task running
	protected volatile int status; // status: 0 ready, 1 running, 6 error
	/**
	 * size is what TaskInfoGroup adds up, for non-directory tasks only, into its total and its
	 * finished-progress figure.
	 */
	protected volatile long progress = 0;
	protected volatile long size = 0;
	protected volatile long offset = 0;
	protected volatile int tryCounter = 0;
	protected volatile long speed = 0;
	protected volatile boolean isNewTask = true;
	protected int errorCode;
	protected String errorMsg = "";
	protected boolean isDirectory;
	protected String msgId;

	/**
	 * Starts in status 0 with a new id; taskType is not checked here, and only 0 and 1 are
	 * recognised by isDownLoadType and isUpLoadingType.
	 */
	public TaskInfo(int taskType, int storageType, TaskInfoGroup taskInfoGroup) {
		this.taskId = createTaskId();
		this.taskType = taskType;
		this.storageType = storageType;
		this.status = 0;
		this.group = taskInfoGroup;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
	 * every later value. Fields not in the parcel, such as taskType, srcPath, group and replyto,
	 * keep their declared defaults (0, "", null), so a copy rebuilt here carries only display
	 * state.
	 */
	private TaskInfo(Parcel in) {
		storageType = in.readInt();
		taskId = in.readString();
		fileName = in.readString();
		dstPath = in.readString();
		progress = in.readLong();
		size = in.readLong();
		status = in.readInt();
		errorMsg = in.readString();
		errorCode = in.readInt();
		speed = in.readLong();
	}

	public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
		@Override
		public TaskInfo createFromParcel(Parcel in) {
			return new TaskInfo(in);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};

	public TaskInfoGroup getGroup() {
		return group;
	}

	/**
	 * Compares by identity, not equality: a copy rebuilt from a parcel has a null group and
	 * returns false, as does a task whose group is empty.
	 */
	public boolean isFirst() {
		return group != null && group.getCount() > 0 && group.getChildAt(0) == this;
	}

	public int getTaskType() {
		return taskType;
	}

	public int getStorageType() {
		return storageType;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String value) {
		this.srcPath = value;
	}

	public String getTmpPath() {
		return tmpPath;
	}

	public void setTmpPath(String value) {
		this.tmpPath = value;
	}

	public String getDstPath() {
		return dstPath;
	}

	public void setDstPath(String value) {
		this.dstPath = value;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String value) {
		this.fileId = value;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long value) {
		this.progress = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public long getOffset() {
		return offset;
	}

	public int getTryCounter() {
		return tryCounter;
	}

	public void setTryCounter(int value) {
		this.tryCounter = value;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long value) {
		this.speed = value;
	}

	public boolean isDirectory() {
		return this.isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public String getLastModifidTime() {
		return lastModifidTime;
	}

	public void setLastModifidTime(String lastModifidTime) {
		this.lastModifidTime = lastModifidTime;
	}

	public void setErrorMsg(String value) {
		this.errorMsg = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public void setErrorCode(int value) {
		this.errorCode = value;
	}

	public boolean isRunning() {
		return this.status == 1;
	}

	public boolean isError() {
		return this.status == 6;
	}

	/**
	 * Task type 0 means download and 1 means upload; any other value makes both checks false.
	 */
	public boolean isDownLoadType() {
		return getTaskType() == 0;
	}

	public boolean isUpLoadingType() {
		return getTaskType() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeInt(storageType);
		parcel.writeString(taskId);
		parcel.writeString(fileName);
		parcel.writeString(dstPath);
		parcel.writeLong(progress);
		parcel.writeLong(size);
		parcel.writeInt(status);
		parcel.writeString(errorMsg);
		parcel.writeInt(errorCode);
		parcel.writeLong(speed);
	}



	public MsgObj.FileObj getCopyDir() {
		return copyDir;
	}

	public void setCopyDir(MsgObj.FileObj value) {
		this.copyDir = value;
	}

	public MsgObj.FileObj[] getCopyfile() {
		return copyfile;
	}

	public void setCopyfile(MsgObj.FileObj[] value) {
		this.copyfile = value;
	}
	
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

}
