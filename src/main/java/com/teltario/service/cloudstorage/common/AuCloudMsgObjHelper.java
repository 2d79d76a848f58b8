/*
 * Packs a search or a multi-thumbnail request for this cloud into a MsgObj built on the account's
 * StorageObj, and reads the found files back out of the answer.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

/**
 * Builds request MsgObj instances and reads responses for this cloud, in the shape of
 * AWSMsgObjHelper; the service reads the media type of a search as a decimal string.
 */
public class AuCloudMsgObjHelper {

	public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj, int fileMediaType){
		MsgObj msgObj = new MsgObj(storageObj);
		msgObj.setArgument(String.valueOf(fileMediaType));
		return msgObj;
	}

	public static FileObj[] getSearchFileResponse(MsgObj msgObj){
		return msgObj.getFileObjFiles();
	}

	public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storageObj, FileObj[] files, String size){
		MsgObj msgObj = new MsgObj(storageObj);
		// The size goes in the argument slot and the files in the file list.
		msgObj.setArgument(size);
		msgObj.setFileObjFiles(files);
		return msgObj;
	}
}
