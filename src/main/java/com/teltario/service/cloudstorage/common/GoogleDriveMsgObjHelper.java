/*
 * Reads the found files of a Google Drive answer out of its MsgObj.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/**
 * Reads Google Drive responses in the shape of AWSMsgObjHelper; its requests are built in
 * DataProviderCloudHelper.
 */
public class GoogleDriveMsgObjHelper {

	public static FileObj[] getSearchFileResponse(MsgObj msgObj){
		return msgObj.getFileObjFiles();
	}
}
