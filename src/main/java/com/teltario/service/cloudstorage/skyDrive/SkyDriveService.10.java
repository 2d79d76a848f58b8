package com.teltario.service.cloudstorage.skyDrive;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * Each inner task wraps one request type. It reads back the request and the reply messenger it was
 * built with and passes both to one operation. That operation, not the task, answers the caller.
 */
public class SkyDriveService extends CloudHandler {

	private class GetFolderAsyncTask extends CloudTask {
		
		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetFolderAsyncTask", false);
			// The request and messenger are the ones given to the constructor. The task holds no
			// other input, and the args passed here are ignored.
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			// No result travels back through the task itself. Any answer to the caller is sent by
			// the operation through replyTo.
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetFolderAsyncTask", false);
			// Keep the super call after logging so CloudTask still runs its own completion step
			// for this request.
			super.onPostExecute(result);
		}
	}

	private class GetFileInfoAsyncTask extends CloudTask {
		
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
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
	 * This is the one task whose work can be skipped. It either fetches the thumbnail or reports a
	 * duplicate, never both.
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
			// Only the thumbnail task checks for a duplicate. A duplicate still gets an error
			// reply instead of a second fetch, so the requester is never left waiting.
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
	 * Passes the request on unchanged to copyFilesUpdateRemote. Anything this task's log names
	 * call an update is decided there.
	 */
	private class CopyUpdateAsyncTask extends CloudTask {
		
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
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

	private class CreateFolderAsyncTask extends CloudTask {
		
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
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

	private class DeleteFilesAsyncTask extends CloudTask {
		
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start DeleteFilesAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end DeleteFilesAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class RenameFileAsyncTask extends CloudTask {
		
		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start RenameFileAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			renameFile(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end RenameFileAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class SearchFileAsyncTask extends CloudTask {
		
		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start SearchFileAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchFile(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end SearchFileAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	/**
	 * This task is kept separate from SearchFileAsyncTask and calls a different operation,
	 * searchAllMediaFile, with the same request and messenger.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask {

		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start SearchAllMediaFileAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end SearchAllMediaFileAsyncTask", false);
			super.onPostExecute(result);
		}
	}

	private class GetStorageUsageAsyncTask extends CloudTask {
		
		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetStorageUsageAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getStorageUsage(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetStorageUsageAsyncTask", false);
			super.onPostExecute(result);
		}
	}
	
	private class GetFileUriAsyncTask extends CloudTask {
		
		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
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
	}
	
	/**
	 * This task calls getIsTokenInvalidate like any other request. Its answer also goes only
	 * through the reply messenger.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask {
		
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			MyLog.d("SkyDriveService", "SkyDriveService : start GetIsTokenInvalidateAsyncTask", false);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyTo);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("SkyDriveService", "SkyDriveService : end GetIsTokenInvalidateAsyncTask", false);
			super.onPostExecute(result);
		}
	}

}
