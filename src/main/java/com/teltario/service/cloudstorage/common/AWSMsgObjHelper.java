/*
 * Builds MsgObj request objects for folder listing, folder creation, media search, thumbnails,
 * copying and URI lookup, and reads FileObj arrays back out of replies. Each create method wraps
 * the given StorageObj in a new MsgObj. It then fills one or more of three parts: a path FileObj,
 * a files array or a string argument. The two get methods only return the files array held by the
 * MsgObj. DataProviderCloudHelper sends cloud types 5 and 6 here, and type 7 as well for
 * thumbnails.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSMsgObjHelper {

	public static MsgObj createGetRootFolderMsgObj(StorageObj storageObj){
		MsgObj msgObj =  new MsgObj(storageObj);
		// The root request sets no file id; only the second constructor argument, "/", marks it.
		FileObj fileobj = new FileObj("","/",true,0,0,"",true);
		msgObj.setFileObjPath(fileobj);
		return msgObj;
	}
	
	public static MsgObj createGetChildFolderMsgObj(StorageObj storageObj,String parentPath){
		return createGetChildFolderMsgObj(storageObj,parentPath,"","");
	}
	
	public static MsgObj createGetChildFolderMsgObj(StorageObj storageObj,String parentPath,
			String fileName,String fileParentPath){
		MsgObj msgObj = new MsgObj(storageObj);
		FileObj fileobj = new FileObj(fileName,fileParentPath,true,0,0,"",true);
		// The parentPath parameter is stored as the file id, not as a path. The two-argument
		// overload leaves the other two strings empty.
		fileobj.setFileId(parentPath);
		msgObj.setFileObjPath(fileobj);
		return msgObj;
	}
	
	public static FileObj[] getGetFolderResponse(MsgObj msgObj){
		FileObj[] files = msgObj.getFileObjFiles();
		return files;
	}
	
	public static MsgObj  createGetMutipleThumbnailMsgObj(StorageObj  storageObj,FileObj[] files,String size){
		 MsgObj  msgObj =  new MsgObj(storageObj);
		 msgObj.setArgument(size);
		 msgObj.setFileObjFiles(files);
		 return msgObj;
	}
	
	public static MsgObj createCreateFolderMsgObj(StorageObj storageObj,String parentFolderId, String createFolderName){
		MsgObj msgObj = new MsgObj(storageObj);
		FileObj fileobj = new FileObj("","",true,0,0,"",true);
		// The path FileObj carries only the parent folder's id, while the one-element files array
		// carries the name of the folder to create.
		fileobj.setFileId(parentFolderId);
		msgObj.setFileObjPath(fileobj);
		
		FileObj createfileObj = new FileObj(createFolderName,"",true,0,0,"",true);
		FileObj[] files = {createfileObj};
		msgObj.setFileObjFiles(files);
		return msgObj;
	}
	
	public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storageObj,int fileMediaType){
		MsgObj msgObj= new MsgObj(storageObj);
		String ext = "";
		// There is no default branch, so any other type leaves ext empty and the search goes out
		// with an empty extension list.
		switch(fileMediaType){
			case 101:
				ext="mp3 m4a mid xmf ogg wav amr flac";
				break;
			case 102:
				ext="jpg gif png jpeg bmp";
				break;
			case 103:
				ext="avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
				break;
		}
		// For 102 the argument becomes JSON with keyword "%", kind 2 and ext "jpg gif png jpeg
		// bmp". A JSONException is only printed, and the string is still built from whatever keys
		// were already put.
		JSONObject searchobj=new JSONObject();
		try {
			searchobj.put("keyword", "%");
			searchobj.put("kind", 2);
			searchobj.put("ext", ext);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String  queryString = searchobj.toString();
		msgObj.setArgument(queryString);
		return msgObj;
	}
	
	public static FileObj[] getSearchFileResponse(MsgObj msgObj){
		FileObj[] files = msgObj.getFileObjFiles();
		return files;
	}

	public static MsgObj createCopyToCloudMsgObj(StorageObj storageObj,String targetFolderid,FileObj[] copyFiles){
		MsgObj msgObj = new MsgObj(storageObj);
		// This follows the folder-creation pattern: the target folder's id goes in the path
		// object, and the files go in exactly as passed.
		FileObj targetFolder = new FileObj("","",true,0,0,"",true);
		targetFolder.setFileId(targetFolderid);
		msgObj.setFileObjPath(targetFolder);
		msgObj.setFileObjFiles(copyFiles);
		return msgObj;
	}
	
	public static MsgObj createGetFileUriMsgObj(StorageObj storageObj,FileObj[] files ){
		MsgObj msgObj = new MsgObj(storageObj);
		msgObj.setFileObjFiles(files);
		return msgObj;
	}
}
