/*
 * Builds a flat, depth-first list of cloud entries, each with its path, plus a byte total, from a
 * set of selected files and folders. The public expandFiles resolves each selected entry with
 * getFileInfo, which posts a getentryinfo XML request to the info relay host. It then passes the
 * resolved list to the private expandFiles, which records each entry's path, adds up file sizes
 * and recurses into folders through childList. childList browses one folder with
 * BrowseFolderHelper and also writes that folder's parent id and name into the shared ApiConfig.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.util.Log;

import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.exception.APIException;
import net.yostore.aws.api.helper.BrowseFolderHelper;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsusWebStorageFileUtility {
	/**
	 * One entry to copy; mPath stays null until the private expandFiles assigns the slash-joined
	 * path.
	 */
	public static class CopyFile {
		public String mFileId;
		public boolean mIsDirectory;
		public String mFileName;
		public long mFileSize;
		public String mPath;
		
		public CopyFile(String Id, boolean isDirectory, String fileName) {
			mFileId = Id;
			mIsDirectory = isDirectory;
			mFileName = fileName;
		}
		
		public void setFileSize(long size) {
			mFileSize = size;
		}
		
		public void setFilePath(String path) {
			mPath = path;
		}
	}
	
	/**
	 * Accumulator passed through the recursion: files holds entries in visit order, and totalSize
	 * adds file sizes only, not folders.
	 */
	public static class ExpandAsusWebStorageFilesInfo {
		ArrayList<CopyFile> files = new ArrayList<CopyFile>();
		public double totalSize = 0;
	}
	
	
	/**
	 * Returns null on a non-200 reply, a reply without exactly one status element, a status other
	 * than "0", or any exception such as a parse, Base64 or number error. The HTTP client is shut
	 * down in every case.
	 */
	static public CopyFile getFileInfo(ApiConfig apiCfg, String entryId, boolean isDirectory) {
		String xmlRequest = null;
		String result = "0";
		CopyFile file = null;
		String isfolder = (isDirectory ? "1" : "0");
		xmlRequest = "<getentryinfo><token>" + apiCfg.token + "</token>" + "<isfolder>" + isfolder + "</isfolder>"
				+ "<entryid>" + entryId + "</entryid>" + "</getentryinfo>";

		DocumentBuilderFactory mFactory = null;
		DocumentBuilder mDocBuilder = null;
		HttpOperation mHttp = new HttpOperation();
		try {
			HttpResponse _response = mHttp.doPost(
					"https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/", xmlRequest);

			if (_response.getStatusLine().getStatusCode() == 200) {
				mFactory = DocumentBuilderFactory.newInstance();
				mDocBuilder = mFactory.newDocumentBuilder();
				Document doc = mDocBuilder.parse(_response.getEntity().getContent());

				Element element = doc.getDocumentElement();
				MyLog.d("AsusWebStorageFileUtility", "doc: " + element.getTextContent(), false);

				NodeList nl = element.getElementsByTagName("status");

				if (nl.getLength() != 1) {
					;
				} else if (nl.item(0).getTextContent().equals(result)) {
					// isfolder is overwritten with the server's flag, so filesize is read only
					// when the server reports a file; folders keep size 0.
					isfolder = element.getElementsByTagName("isfolder").item(0).getTextContent();
					String display = element.getElementsByTagName("display").item(0).getTextContent();
					// The display name arrives Base64-encoded and is decoded from UTF-8 bytes.
					display = new String(Base64.decodeFast(display), "UTF8");
					long filesize = 0;
					
					if (isfolder.equals("0")) {
						filesize = Long.valueOf(element.getElementsByTagName("filesize").item(0).getTextContent());
					}
					
					// The stored directory flag is the caller's isDirectory argument, not the flag
					// read from the reply.
					file = new CopyFile(entryId, isDirectory, display);
					file.setFileSize(filesize);
				}
			}
		} catch (Exception e) {
			file = null;
		} finally {
			mHttp.shutDown();
		}

		return file;
	}
	
	
	/**
	 * Resolves every selected entry first. If any lookup returns null, the other entries are
	 * skipped and an empty result comes back, because a null list makes the private expandFiles
	 * add nothing. IOException comes from folder browsing in childList.
	 */
	public static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj) throws IOException {
		ExpandAsusWebStorageFilesInfo expandAsusWebStorageFilesInfo = new ExpandAsusWebStorageFilesInfo();
		String parentPath = "";
		ArrayList<CopyFile> fsInfosArrayList = new ArrayList<CopyFile>();

		for (int i = 0; i < copyFileObj.length; i++) {
			CopyFile file = AsusWebStorageFileUtility.getFileInfo(apiCfg, copyFileObj[i].getFileId(), copyFileObj[i].getIsDirectory());

			if (file == null) {
				ArrayList<CopyFile> childTree = null;
				expandAsusWebStorageFilesInfo = AsusWebStorageFileUtility.expandFiles(apiCfg, childTree,
						expandAsusWebStorageFilesInfo, parentPath);
				return expandAsusWebStorageFilesInfo;
			}
			
			fsInfosArrayList.add(file);
		}

		expandAsusWebStorageFilesInfo = AsusWebStorageFileUtility.expandFiles(apiCfg, fsInfosArrayList,
				expandAsusWebStorageFilesInfo, parentPath);
		return expandAsusWebStorageFilesInfo;
	}
	
	/**
	 * Pre-order depth-first walk: each entry is added before its children, so a folder comes
	 * before its contents in files. Example: parentPath "" and a folder "docs" holding a 10-byte
	 * "a.txt" give "/docs", then "/docs/a.txt", with totalSize 10.
	 */
	private static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg,
			ArrayList<CopyFile> fsInfos,
			ExpandAsusWebStorageFilesInfo expandAsusWebStorageFilesInfo,
			String parentPath) throws IOException {
		
		if (fsInfos != null && fsInfos.size() > 0) {

			for (CopyFile file : fsInfos) {
				String path = parentPath + "/" + file.mFileName;
				boolean isDirectory = file.mIsDirectory;
				Log.v("Johnson", "expandFiles path: " + path);
				Log.v("Johnson", "expandFiles isDirectory: " + isDirectory);
				Log.v("Johnson", "file.entryId: " + file.mFileId);
				Log.v("Johnson", "file.size: " + file.mFileSize);

				file.setFilePath(path);
				expandAsusWebStorageFilesInfo.files.add(file);

				if (!isDirectory) {
					// If this child is file, add its size
					long size = file.mFileSize;
					
					expandAsusWebStorageFilesInfo.totalSize += size;
				} else {
					// Each folder costs one browse request; an error status gives an empty child
					// list, so that subtree adds nothing.
					ArrayList<CopyFile> child = childList(apiCfg, file.mFileId);
					expandFiles(apiCfg, child, expandAsusWebStorageFilesInfo, path);
				}
			}
		}
		
		return expandAsusWebStorageFilesInfo;
	}

	/**
	 * Lists the direct children of one folder: folders first with size 0, then files with their
	 * server sizes. A non-zero status or an APIException ends the listing with whatever was
	 * collected so far.
	 */
	private static ArrayList<CopyFile> childList(ApiConfig apiCfg, String fileID) throws IOException {
		ArrayList<CopyFile> result = new ArrayList<CopyFile>();
		int errCode;
		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1, 0, 0, 0);
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			errCode = fbRsp.getStatus();
			if (errCode != 0) {
				MyLog.w("AsusWebStorageFileUtility", " call expandFiles function and the response error code: " + errCode);
				return result;
			}
			// Writes to the shared ApiConfig, so after a walk these fields describe the last
			// folder browsed successfully.
			apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
			apiCfg.parentName = fbRsp.getRawfoldername();

			int _folderCount = fbRsp.getTotalcount();
			// Children are read only when totalcount is positive; otherwise the list stays empty.
			if ( _folderCount > 0) {
				CopyFile file;
				Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
				while (foIter.hasNext()) {
					B_FolderInfo fo = foIter.next();
					FsInfo faFile = new FsInfo(fo);
					
					// entry type 1 marks a folder
					boolean isDirectory = (faFile.entryType == 1);
					file = new CopyFile(faFile.entryId, isDirectory, faFile.display);
					file.setFileSize(0);
					result.add(file);
				}
				Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
				while (fiIter.hasNext()) {
					B_FileInfo fi = fiIter.next();
					FsInfo faFile = new FsInfo(fi);
					
					boolean isDirectory = (faFile.entryType == 1);
					file = new CopyFile(faFile.entryId, isDirectory, faFile.display);
					file.setFileSize(faFile.size);
					result.add(file);
				}
			}
		} catch (APIException ex) {
			errCode = ex.status;
			MyLog.w("AsusWebStorageFileUtility", " call getFolderList function and the response error code: " + errCode);
		}

		return result;
	}
	
}
