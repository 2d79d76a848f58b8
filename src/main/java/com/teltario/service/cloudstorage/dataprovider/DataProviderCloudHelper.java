/*
 * Translates a numeric cloud type and numeric command codes into the request and reply shapes each
 * storage helper expects. Command codes from 10001 to 10018 map to media-type codes for searching,
 * to 200xx reply codes and to mime flags. The cloud type picks which *MsgObjHelper builds or reads
 * the MsgObj, and a few types are built inline here instead. No switch has a default, so an
 * unlisted cloud type yields null and an unlisted command yields -1; callers must handle both.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.DropBoxMsgObjHelper;
import com.teltario.service.cloudstorage.common.GoogleDriveMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.SkyDriveMsgObjHelper;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

public class DataProviderCloudHelper {
	
	/**
	 * Maps a command to a search media type. For example, 10001 gives 102, which the AWS helper
	 * turns into the image extensions "jpg gif png jpeg bmp"; 10002 gives 103 and 10003 gives 101.
	 */
	public static int getMediaType(final int cmdtype){

		switch(cmdtype){
		case 	10001:
			return 102;
		case 	10002:
			return 103;
		case 10003:
			return 101;
		}
		return -1;
	}
	
	public static MsgObj createSearchAllMediaFileMsgObj(int  cloudtype, StorageObj storageObj,final int fileMediaType){
		
		MsgObj msgObj = null;
    	switch(cloudtype){
    		// Type 2 builds the request inline and passes the media type as its decimal string,
    		// for example "102".
    		case 2:
    			msgObj = new MsgObj(storageObj);	
    	       	msgObj.setArgument(String.valueOf(fileMediaType));
    			break;
    		case 3:
    		case 7:
        		msgObj = DropBoxMsgObjHelper.createSearchAllMediaFileMsgObj(storageObj,fileMediaType);	
        		break;
    		case 4:
    			msgObj = SkyDriveMsgObjHelper.createSearchAllMediaFileMsgObj(storageObj,fileMediaType);	
    			break;
    		case 6:
    			msgObj = AWSMsgObjHelper.createSearchAllMediaFileMsgObj(storageObj,fileMediaType);	
    			break;
    		case 8:
    			Log.v("DataProviderCloudHelper","createSearchAllMediaFileMsgObj: TYPE_AUCLOUD_STORAGE");
    			// Type 8 ignores fileMediaType and always asks its helper for 104.
    			int searchMediaType = 104;
				msgObj = AuCloudMsgObjHelper.createSearchAllMediaFileMsgObj(storageObj,searchMediaType);	
				break;
    		case 5:
    			msgObj = AWSMsgObjHelper.createSearchAllMediaFileMsgObj(storageObj,fileMediaType);	
    			break;
    	}  
		return msgObj;
	}

	/**
	 * Call this with the same cloud type that built the request, since each helper reads its own
	 * reply shape.
	 */
	public static FileObj[] getSearchFileResponse(int  cloudtype, MsgObj msgObj){
		FileObj[] files = null;
    	switch(cloudtype){
    	case 2:
    		files = GoogleDriveMsgObjHelper.getSearchFileResponse(msgObj);
    		break;
    	case 3:
    	case 7:
    		files = DropBoxMsgObjHelper.getSearchFileResponse(msgObj);
    		break;
    	case 4:
    		files = SkyDriveMsgObjHelper.getSearchFileResponse(msgObj);
    		break;	
    	case 5:
    	case 6:
    		files = AWSMsgObjHelper.getSearchFileResponse(msgObj);
    		break;
    	case 8:
    		Log.v("DataProviderCloudHelper","getSearchFileResponse: TYPE_AUCLOUD_STORAGE");
    		files = AuCloudMsgObjHelper.getSearchFileResponse(msgObj);
    		break;
    	}
		return files;
	}
	
	public static MsgObj createGetFileUriMsgObj(int  cloudtype, StorageObj storageObj,final  FileObj[] files ){
		MsgObj msgObj = null;
    	switch(cloudtype){
    		// Types 2 and 8 need no helper: the files array is put into a new MsgObj as it is.
    		case 2:
    		case 8:
    			msgObj = new MsgObj(storageObj);
        		msgObj.setFileObjFiles(files);
        		break;
    		case 3:
    		case 7:
        		msgObj = DropBoxMsgObjHelper.createGetFileUriMsgObj(storageObj, files);	
        		break;
    		case 4:
    			msgObj = SkyDriveMsgObjHelper.createGetFileUriMsgObj(storageObj, files);	
    			break;
    		case 5:
    		case 6:
    			msgObj = AWSMsgObjHelper.createGetFileUriMsgObj(storageObj, files);	
    			break;
    	}
    	Log.v("DataProviderCloudHelper","createGetFileUriMsgObj:"+cloudtype);
		return msgObj;
	}
	
	public static MsgObj  createGetMutipleThumbnailMsgObj(int  cloudtype,StorageObj  storageObj,final FileObj[] files){

		MsgObj  msgObj =null;
		// Each type passes its own size string to its helper. Type 2 sets no size at all. Type 7
		// goes to the AWS helper with "640x640", although the other methods group it with type 3.
		switch(cloudtype){
		case 2:
			msgObj = new MsgObj(storageObj);
	       	msgObj.setFileObjFiles(files);
	       	break;
		case 3:
			msgObj = DropBoxMsgObjHelper.createGetMutipleThumbnailMsgObj(storageObj,files,"BESTFIT_640x480");
			break;
		case 4:
			msgObj = SkyDriveMsgObjHelper.createGetMutipleThumbnailMsgObj(storageObj,files,"NORMAL_800x800");
			break;
		case 5:
		case 7:
			msgObj = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(storageObj,files,"640x640");
			break;
		case 6:
			msgObj = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(storageObj,files,"3");
			break;
		case 8:
			msgObj = AuCloudMsgObjHelper.createGetMutipleThumbnailMsgObj(storageObj,files,"media item");
			Log.v("DataProviderCloudHelper","createGetMutipleThumbnailMsgObj:"+cloudtype);
			break;
		}
		return msgObj;
	}
	
	public static FileObj createFileObjForGetRawFile(int  cloudtype, final FileModel filemodel){
		FileObj fileObj = null;
		
		// Types 3 and 7 address the file by name, parent path and id. The other listed types use
		// only the id and parent id, taken from filemodel's cloud_id and folder_cloud_id.
		switch(cloudtype){
    	case 2:
    		fileObj = new FileObj("","",false,0,0,"",true);
    		fileObj.setFileId(filemodel.cloud_id);
    		fileObj.setParentId(filemodel.folder_cloud_id);
			break;
    	case 3:
    	case 7:
    		fileObj = new FileObj("","",false,0,0,"",true);
    		fileObj.setFileName(filemodel.name);
    		fileObj.setFileParentPath(filemodel.folder_cloud_id);
    		fileObj.setFileId(filemodel.cloud_id);
    		break;	
    	case 4:
    	case 5:
    	case 6:
    	case 8:
    		fileObj = new FileObj("","",false,0,0,"",true);
    		fileObj.setFileId(filemodel.cloud_id);
    		fileObj.setParentId(filemodel.folder_cloud_id);
			break;
		}
		
		Log.v("DataProviderCloudHelper","createFileObjForGetRawFile:"+cloudtype);
		return fileObj;
	}
	
	public static FileObj createFileObjForGetThumbnailAndUri(int  cloudtype, final FileModel fileModel){
		FileObj fileObj =null;
		String fileid = fileModel.cloud_id;
		Log.d("DataProviderCloudHelper","createFileObjForGetThumbnailAndUri, cloud_id = "+fileid);
		switch(cloudtype){
    	case 2:
    		fileObj = new FileObj("","",false,0,0,"",true);
    		fileObj.setFileId(fileid);
    		break;
    	case 3:
    	case 7:
    		// Here the id is treated as a slash path, so cloud_id must not be null.
    		// "/Photos/a.jpg" gives the folder "/Photos", while "/a.jpg" (slash at index 0) and
    		// "a.jpg" (no slash) both keep "/".
    		int len = fileid.lastIndexOf('/');
    		String folderpath = "/";
    		if(len!=0&&len!=-1){
    			folderpath = fileid.substring(0,fileid.lastIndexOf('/'));
    		}
        	fileObj = new FileObj(DataProviderUtils.getFileNameFromPath(fileid),folderpath ,false,0,0,"",true);
        	fileObj.setFileId(fileid);
    		break;	
    	case 4:
    	case 5:
    	case 6:
    	case 8:
    		fileObj = new FileObj("","",false,0,0,"",true);
    		fileObj.setFileId(fileid);
    		break;
    	}
		Log.v("DataProviderCloudHelper","createFileObjForGetThumbnailAndUri:"+cloudtype);
		return fileObj;
	}
	
	public static MsgObj createCopyFromCloudMsgObj(int  cloudtype, StorageObj storageObj,final FileObj[] files,
			final String path,final String appname){
		MsgObj msgObj = null;
		// The target path object is built before the switch, so it is also created for an unknown
		// type, which then returns null.
		FileObj targetFolder = new FileObj("",path,false,0,0,"",true);
		switch(cloudtype){
    	case 2:
    	case 3:
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    	case 8:
    		msgObj = new MsgObj(storageObj);
			msgObj.setFileObjFiles(files);
			msgObj.setFileObjPath(targetFolder);
			msgObj.setAppName(appname);
			break;
		}
		
		Log.v("DataProviderCloudHelper","createCopyFromCloudMsgObj:"+cloudtype);
		return msgObj;
	}

	
	/**
	 * Each listed request code maps to itself plus 10000, for example 10005 to 20005. 10004 and
	 * any code outside 10001-10018 give -1.
	 */
	public static int getRespondCmdType(int requestcmdtype){
		int rpnCmdType = -1;
		switch(requestcmdtype){
			case 10001:
				rpnCmdType = 20001;
				break;
			case 10002:
				rpnCmdType = 20002;
				break;
			case 10003:
				rpnCmdType = 20003;
				break;
			case 10005:
				rpnCmdType = 20005;
				break;
			case 10006:
				rpnCmdType = 20006;
				break;
			case 10007:
				rpnCmdType = 20007;
				break;
			case 10008:
				rpnCmdType = 20008;
				break;
			case 10009:
				rpnCmdType = 20009;
				break;
			case 10010:
				rpnCmdType = 20010;
				break;
			case 10011: 
				rpnCmdType = 20011;
				break;
			case 10012: 
				rpnCmdType = 20012;
				break;
			case 10013: 
				rpnCmdType = 20013;
				break;
			case 10014: 
				rpnCmdType = 20014;
				break;	
			case 10015: 
				rpnCmdType = 20015;
				break;
			case 10016: 
				rpnCmdType = 20016;
				break;	
			case 10017: 
				rpnCmdType = 20017;
				break;	
			case 10018: 
				rpnCmdType = 20018;
				break;	
		}
		return rpnCmdType;
	}
	
	/**
	 * The codes form three groups of three with flag values 1, 2 and 4; for example, 10008 gives 1
	 * and 10013 gives 4, and any other code gives -1.
	 */
	public static  int getMimeTypeFomeCmdType(int cmdtype){
		int mimeType = -1;
		switch(cmdtype){
			case 10001:
			case 10008:
			case 10011:
				mimeType =  1;
				break;
			case 10002:
			case 10009:
			case 10012:
				mimeType =  2;
				break;
			case 10003:
			case 10010:
			case 10013:
				mimeType =  4;
				break;
		}
		return mimeType;
	}
}
