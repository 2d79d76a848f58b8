/*
 * Keeps a content provider's folder and file tables in step with the folder and file lists fetched
 * from one cloud account, matching rows by cloud_id. Each sync method loads the account's local
 * rows, deletes those missing from the fetched list, inserts new ones and updates matches, then
 * recomputes each folder's hasfile bitmask (1 photo, 2 video, 4 music) from its files. The
 * PageFlag overloads stage each page in TEMP_FOLDER or TEMP_FILE and reconcile only once
 * DataProviderHandler.endFlagCount is zero or below, then clear the staged rows. The first-fetch
 * path needs isFirstTimeFetch to fill the static folder cache before insertFoldersFromFirstFetch
 * and insertFilesFromFirstFetch read it. Other helpers pick files needing thumbnails, set single
 * columns in batches, and delete cached thumbnail files.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.CommonConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;
import com.teltario.service.cloudstorage.dataprovider.DataProviderHandler;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseConstants.FolderColumns;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseConstants.TempFileColumns;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseConstants.ViewColumns;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Every member is static; the only state held between calls is the folder cache below.
 */
public class DataProviderHelper {
	
	/**
	 * Maps folder cloud_id to its FolderModel for the account last passed to isFirstTimeFetch. It
	 * stays null until that method runs, so the first-fetch insert methods must be called after
	 * it.
	 */
	private static HashMap<String, FolderModel> mFolderCache;
	
	/**
	 * Returns one media bit for a file name by its extension: 1 for photo, 2 for video, 4 for
	 * music, 0 for a null or empty name, no dot, or no match. The image list is checked first,
	 * then video, then music, and the first match wins.
	 */
	public static int getMimeType(String filename){
		if (filename == null || filename.length() == 0) {
			return 0;
		}

		// Only the last dot counts, and the suffix keeps the dot: "a.tar.mp4" gives ".mp4", which
		// is compared case-insensitively against the suffix arrays.
		int pos = filename.lastIndexOf(".");

		if (pos != -1) {

			String fileType = filename.substring(pos);

			for (int i = 0; i < CommonConstants.imgSuffixn.length; i++) {
				if (fileType.equalsIgnoreCase(CommonConstants.imgSuffixn[i])) {
					return 1; /* photo */
				}
			}

			for (int i = 0; i < CommonConstants.videoSuffixn.length; i++) {
				if (fileType.equalsIgnoreCase(CommonConstants.videoSuffixn[i])) {
					return 2; /* video */
				}
			}

			for (int i = 0; i < CommonConstants.musicSuffixn.length; i++) {
				if (fileType.equalsIgnoreCase(CommonConstants.musicSuffixn[i])) {
					return 4; /* music */
				}
			}

		}

		return 0;
	}
	
	/**
	 * ORs the media bits of the regular files directly inside the directory, without descending
	 * into subfolders. A folder holding a photo and a song gives 1 | 4 = 5; a path that is not a
	 * directory gives 0.
	 */
	public static int folderHasImg(String foldername) {
		int fileMimeType = 0;
		File folderDir = new File(foldername);
		if (folderDir.isDirectory()) {
			File[] files = folderDir.listFiles();
			// listFiles returns null when the directory cannot be read, and the null check then
			// ends the loop with 0.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile()) {
					// Subdirectories are skipped because only isFile entries are tested.
					fileMimeType = fileMimeType | getMimeType(files[i].getName());
				}
				// photo, video and music all found
				if(fileMimeType == 7)
					return fileMimeType;
			}
		}			
		return fileMimeType;
	}
	
	/**
	 * Reconciles the account's folder rows against a complete fetched list. A local folder is
	 * deleted when no fetched folder shares its cloud_id and its hasfile is 0 or exactly
	 * account.MimeType. Fetched folders with no local match are bulk-inserted, matched ones are
	 * updated by local _id, and files of deleted folders are removed together with unshared
	 * thumbnails. Returns the inserted count plus the number of batch operations applied. A null
	 * or empty list instead deletes only the account's folders whose hasfile equals MimeType.
	 */
	@SuppressLint("UseSparseArrays")
	public static synchronized int updateFolders(final ContentResolver cr, List<FolderModel> folders, final AccountModel account) throws RemoteException, OperationApplicationException{
		int rslt = 0;	
		ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();
		if(folders!=null && folders.size()!=0){			
			Cursor crsr = null;
			SparseArray<FolderModel> relatedFoldersMap = new SparseArray<FolderModel>();
			FolderModel folderModel;
			try{ 
				// Query failures are swallowed and leave the map empty; every fetched folder then
				// counts as new and is inserted.
				crsr = cr.query(ContentUri.FOLDER_LIST, FolderColumns.ALL_COLUMNS, "user_id = ? AND cloud_type = " + account.CloudType, new String[]{account.UserId}, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						folderModel = new FolderModel();
						folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
						folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
						folderModel.cloud_type = crsr.getInt(crsr.getColumnIndex("cloud_type"));
						folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
						folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
						relatedFoldersMap.put(folderModel.id, folderModel);
					}	
				}
			}catch(Exception e){		
			}finally{		
				if(crsr!=null){
					crsr.close();
				}
			}	
			
			folderOps.clear();
			
			List<FolderModel> localFolderList = new ArrayList<FolderModel>();
			List<FolderModel> updateFolderList = new ArrayList<FolderModel>();
			List<FolderModel> deleteFolderList = new ArrayList<FolderModel>();
			boolean bDel, bDwl;
			// Pairs each local row with the first fetched folder that has the same cloud_id and
			// copies the local _id into that fetched model, so the later update can select by _id.
			// The update list therefore holds fetched models, not local rows.
			for(int i=0;i<relatedFoldersMap.size();i++){
				localFolderList.add(relatedFoldersMap.valueAt(i));
				for(FolderModel fm : folders){
					if(DataProviderUtils.isStringEqual(relatedFoldersMap.valueAt(i).cloud_id, fm.cloud_id)){
						fm.id = relatedFoldersMap.valueAt(i).id;
						updateFolderList.add(fm);
						break;
					}
				}
			}
			
			for(FolderModel fdm : localFolderList){
				// Folders carrying bits of other media types are never deleted here. With MimeType
				// 1, a folder with hasfile 3 (photo and video) is skipped, while hasfile 0 or 1 is
				// checked for deletion.
				if(!(fdm.hasFile==0 || fdm.hasFile==account.MimeType))
					continue;
				bDel = true;
				for(FolderModel fm : updateFolderList){
					if(DataProviderUtils.isStringEqual(fdm.cloud_id, fm.cloud_id)){
						bDel = false;
						break;
					}
				}
				if(bDel){
					deleteFolderList.add(fdm);
					// The delete is only queued; it runs in the final applyBatch, after the file
					// cleanup below.
					folderOps.add(ContentProviderOperation
							.newDelete(ContentUri.FOLDER_LIST)
							.withSelection("_id = " + fdm.id, null)
							.build()
					);
				}
			}
			
			// Fetched folders whose cloud_id matched no local row become new rows.
			List<FolderModel> newFoldersList = new ArrayList<FolderModel>();
			for(FolderModel fm : folders){
				bDwl = true;
				for(FolderModel fdm : updateFolderList){
					if(DataProviderUtils.isStringEqual(fm.cloud_id, fdm.cloud_id)){
						bDwl = false;
						break;
					}
				}
				if(bDwl){	
					newFoldersList.add(fm);
				}
			}
			if(newFoldersList.size() > 0){
				ContentValues[] cnttValues = new ContentValues[newFoldersList.size()];
				for(int i=0; i < newFoldersList.size(); i++){
					cnttValues[i] = buildContentValuesFromFolderModel(newFoldersList.get(i), account);
				}
				// The bulk insert runs at once, before the queued deletes and updates. Each new
				// row gets hasfile = account.MimeType from the builder.
				rslt += cr.bulkInsert(ContentUri.FOLDER_LIST, cnttValues);	
			}
						
			// Updates target the local _id copied in the pairing loop; hasfile is not touched, so
			// mixed media bits survive.
			for(FolderModel fdm : updateFolderList){
				folderOps.add(ContentProviderOperation
				.newUpdate(ContentUri.FOLDER_LIST)
				.withSelection("_id = " + fdm.id, null)
				.withValue("cloud_id", fdm.cloud_id)		
				.withValue("cloud_type", fdm.cloud_type)
				.withValue("name", fdm.name)
				.withValue("lastmodifytime", fdm.lastmodifytime)
				.withValue("createtime", fdm.createtime)
				.withValue("cover_cloud_id", fdm.cover_cloud_id)
				.build());
			}
			
			//Remove files related to the deleted folders
			Cursor crsrFiles;
			FileModel fileModel;
			int count;
			count = deleteFolderList.size();
			// With offset 199 and i % 200, the OR selection is flushed every 200 folders and at
			// the last one. For 450 deleted folders, queries run at i = 199, 399 and 449, covering
			// 200, 200 and 50 folders.
			int offset = 199;
			String strSelection = "";
			for(int i=0; i<count; i++){
				if(strSelection.length() == 0)
					strSelection += "folderid = " + deleteFolderList.get(i).id;
				else
					strSelection += " OR folderid = " + deleteFolderList.get(i).id;
				if(i%200 == offset || i == count-1){
					// INTERNAL_FILES is filtered on a folderid column, while the FILE_LIST queries
					// elsewhere use folder_id.
					crsrFiles = cr.query(ContentUri.INTERNAL_FILES, new String[]{"_id", "cloud_id", "rawfile", "thumbnail"}, strSelection, null, null);
					try{
						if(crsrFiles!=null){
							while (crsrFiles.moveToNext()) {
								fileModel = new FileModel();
								fileModel.id = crsrFiles.getInt(0);
								fileModel.cloud_id = crsrFiles.getString(1);
								fileModel.rawFile = crsrFiles.getString(2);
								fileModel.thumbnail = crsrFiles.getString(3);
								// Each file row is deleted at once with its own call, not through
								// the batch. checkAndDeleteCache then removes the thumbnail only
								// if no other FILE_LIST row of the account still has that
								// cloud_id.
								cr.delete(ContentUri.FILE_LIST, "_id = " + fileModel.id,null);
								checkAndDeleteCache(cr, account, fileModel);
							}	
						}
						// Clearing the selection starts the next chunk of up to 200 ids fresh.
						strSelection = "";
					}catch(Exception e){		
					}finally{			
						if(crsrFiles!=null){
							crsrFiles.close();
						}
					}
				}
			}			
							
			// Applies all queued folder deletes and updates as one batch; the authority string
			// must match the provider's.
			ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", folderOps);
			notifyChange(cr, ContentUri.FOLDER_LIST);
			// The batch adds one result per operation, so this counts queued operations, not rows
			// changed.
			rslt = rslt + (results!=null?results.length:0);
			Log.v("DataProviderHelper", "updateFolders: successed count - " + rslt);
		}else{	         
			// With nothing fetched, only folders whose hasfile equals MimeType exactly are
			// removed. Mixed-media folders and all file rows stay.
			folderOps.add(ContentProviderOperation
					.newDelete(ContentUri.FOLDER_LIST)
					.withSelection("user_id = ? AND " + 
								   "cloud_type = " + account.CloudType + " AND " +
								   "hasfile = " +
								   account.MimeType,
								   new String[]{account.UserId})
					.build());
			ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", folderOps); 
			rslt = (results!=null?results.length:0);
		}
		 
		return rslt;
	 }

	/**
	 * Reconciles the account's file rows of account.MimeType against a complete fetched list. A
	 * local row is kept only when a fetched file has the same cloud_id, the same lastmodifytime
	 * and the same folder_cloud_id; any other local row is deleted and its thumbnail removed.
	 * Fetched files not kept are inserted with their local folder _id. Folder hasfile masks are
	 * then rebuilt from the file rows. The return value counts only inserted rows.
	 */
	@SuppressLint("UseSparseArrays")
	public static synchronized int updateFiles(final ContentResolver cr, List<FileModel> files, final AccountModel account) throws RemoteException, OperationApplicationException{
		int rslt = 0;
		FileModel fileModel;		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		List<FileModel> insFileList = new ArrayList<FileModel>();
		Cursor crsr;
				
        // An empty or null list queues deletes for every file row of this MimeType; cached
        // thumbnails are left on disk. insFileList stays empty, so the bulk insert below gets an
        // empty array.
        if(files==null || files.size() == 0){
        	crsr = null;
        	try{
    			crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "user_id = ? AND "
        				+ "cloud_type = " + account.CloudType + " AND mimetype = " + account.MimeType, new String[]{account.UserId}, null);
    			if(crsr!=null){    				
    				while (crsr.moveToNext()) {
    					operations.add(ContentProviderOperation
    							.newDelete(ContentUri.FILE_LIST)
    							.withSelection("_id = "
    									+ crsr.getInt(crsr.getColumnIndex("_id")),
    									null).build()); 
    				}
    			}   			
    		}catch(Exception e){
    		}finally{
    			if(crsr!=null){
    				crsr.close();
    			}        			
    		}       	
        }else{     		
			List<FileModel> localFileList = new ArrayList<FileModel>();
			List<FileModel> holdFileList = new ArrayList<FileModel>();
		
			crsr = null;
			try{
				crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "user_id = ? AND "
						+ "cloud_type = " + account.CloudType + " AND mimetype = " + account.MimeType, new String[]{account.UserId}, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						fileModel = new FileModel();
						fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
						fileModel.cloud_id = crsr.getString(crsr
								.getColumnIndex("cloud_id"));
						fileModel.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
						fileModel.name = crsr.getString(crsr
								.getColumnIndex("name"));
						fileModel.rawFile = crsr.getString(crsr.getColumnIndex("rawfile"));
						fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
						fileModel.lastmodifytime = crsr.getLong(crsr.getColumnIndex("lastmodifytime"));
						localFileList.add(fileModel);
						// Only the first fetched file with the same cloud_id is checked. A changed
						// modify time means the local row is dropped and the fetched file
						// inserted: local time 100 against fetched 120 replaces the row.
						for(FileModel fdm : files){
							if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fdm.cloud_id)){
								if(fileModel.lastmodifytime == fdm.lastmodifytime){
									holdFileList.add(fdm);
								}
								break;
							}
						}
					}	
				} 
			} catch (Exception e) {
			} finally {
				if (crsr != null) {
					crsr.close();
				}
			}
			
	        // The folder_cloud_id must also match, so a file moved to another folder is deleted
	        // and inserted again under the new folder.
	        for (FileModel fileModel2 : localFileList) {
				boolean bDel = true;
				for (FileModel fileModel3 : holdFileList) {
					if (DataProviderUtils.isStringEqual(fileModel2.cloud_id,fileModel3.cloud_id) 
							&& DataProviderUtils.isStringEqual(fileModel2.folder_cloud_id, fileModel3.folder_cloud_id)) {
						bDel = false;
						break;
					}
				}
				if (bDel) {
					operations.add(ContentProviderOperation
							.newDelete(ContentUri.FILE_LIST)
							.withSelection(
									"_id = "
											+ fileModel2.id,
									null).build());
					// The thumbnail file is deleted right away, before the queued row delete is
					// applied.
					deleteCache(fileModel2);
				}
			}

			for (FileModel fileModel4 : files) {
				boolean bDwl = true;
				for (FileModel fileModel5 : holdFileList) {
					if (DataProviderUtils.isStringEqual(fileModel4.cloud_id, fileModel5.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel4.folder_cloud_id, fileModel5.folder_cloud_id)) {
						bDwl = false;
						break;
					}
				}
				if (bDwl) {
					insFileList.add(fileModel4);
				}
			}
		}

		// Deletes are applied before the folder map is read and new rows are inserted.
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		
		HashMap<String, Integer> mapFolderId;
		// The map is read from FOLDER_LIST, so folders for these files must already be synced for
		// this account.
		mapFolderId = getFolderCloudIdHashMap(cr, account);

		ContentValues[] cnttValues = new ContentValues[insFileList.size()];
		for(int i=0;i< insFileList.size(); i++){
			
			FileModel fm = insFileList.get(i);
			// Turns the file's folder cloud id into the local folder _id that FILE_LIST stores.
			fm.folderId = mapFolderId.get(fm.folder_cloud_id);
			
			cnttValues[i] = buildContentValuesFromFileModel(fm);
		}
		rslt = rslt + cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
		
		Log.v("DataProviderHelper", "updateFiles: successed count - " + rslt);

		//update mimetype
		operations.clear();
		
		SparseIntArray mapMimeType;
		// The mask is rebuilt from all of the account's files, of any mimetype. Folders with no
		// files get no entry, so their hasfile is left as it was.
		mapMimeType =  getFileMimeTypeHashMap(cr, account);
		
		for (int i = 0; i < mapMimeType.size(); i++) {
			// Overwrites hasfile with the ORed value; a folder whose files are photos (1) and
			// songs (4) gets 5.
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FOLDER_LIST)
					.withValue("hasfile", mapMimeType.valueAt(i))				
					.withSelection("_id = " + mapMimeType.keyAt(i), null)
					.build()
			);
		}
		
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
       
		return rslt;
	}
		
	/**
	 * Builds a map from folder cloud_id to local _id for the account, skipping null or empty cloud
	 * ids. A later row with the same cloud_id overwrites an earlier one, and a failed query
	 * returns an empty map.
	 */
	private static synchronized HashMap<String, Integer> getFolderCloudIdHashMap(
			final ContentResolver cr, final AccountModel account) {		
		HashMap<String, Integer> mapFolderId = new HashMap<String, Integer>();
		Cursor crsr = null;
		try{
			crsr = cr.query(ContentUri.FOLDER_LIST, new String[]{"_id", "cloud_id"}, 
					"user_id = ? AND cloud_type = " + account.CloudType , new String[]{account.UserId}, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					int id = crsr.getInt(0);
					String cloudId = crsr.getString(1);
					if(cloudId!=null && cloudId.length()>0){
						mapFolderId.put(cloudId, id);
					}
				}
			}
		}catch(Exception e){
		}finally{
			if(crsr!=null){
				crsr.close();
			}
		}
		return mapFolderId;		
	}
	
	/**
	 * Builds a map from folder id to the OR of the mimetype values of the account's files in that
	 * folder, read from the folder_id column of the file view. A failed query returns an empty or
	 * partial map.
	 */
	private static synchronized SparseIntArray getFileMimeTypeHashMap(
			final ContentResolver cr, final AccountModel account) {		
		SparseIntArray mapMimeType = new SparseIntArray();
		Cursor crsr = null;
		try{
			crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "user_id = ? AND "
    				+ "cloud_type = " + account.CloudType, new String[]{account.UserId}, null);		
			if(crsr!=null){
				while(crsr.moveToNext()){
					int folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					int mimetype = crsr.getInt(crsr.getColumnIndex("mimetype"));
					// The first file of a folder stores its type and later files OR into it: files
					// of types 1, 1 and 2 give 3.
					if(mapMimeType.indexOfKey(folderId) != -1)
						mapMimeType.put(folderId, mapMimeType.get(folderId) | mimetype);
					else
						mapMimeType.put(folderId, mimetype);
				}
			}
		}catch(Exception e){
		}finally{
			if(crsr!=null){
				crsr.close();
			}
		}
		return mapMimeType;		
	}
	
	/**
	 * Paged folder sync. A non-empty page is bulk-inserted into TEMP_FOLDER, and the caller's list
	 * is cleared. When DataProviderHandler.endFlagCount is zero or below, all staged rows of the
	 * account are reconciled through updateFolders2 and then deleted. Returns only the number of
	 * rows staged by this call.
	 */
	public static synchronized int updateFolders(final ContentResolver cr, List<FolderModel> folders, final AccountModel account, PageFlag flag) throws RemoteException, OperationApplicationException{
		//begin update page
		int rslt = 0;
		if(folders!=null && folders.size()>0){		
			ContentValues[] cnttValues = new ContentValues[folders.size()];
			for(int i=0; i < folders.size(); i++){
				cnttValues[i] = buildContentValuesFromFolderModel(folders.get(i), account);
			}
			rslt = cr.bulkInsert(ContentUri.TEMP_FOLDER, cnttValues);
			// The caller's list is emptied here, so it cannot be reused after the call.
			folders.clear();
			Arrays.fill(cnttValues, null);
			System.gc();
		}		
		//end update page
		//finish folder update
		if(DataProviderHandler.endFlagCount <= 0){
			Cursor crsr = null;
			HashSet<FolderCompareModel> listMiniModel = new HashSet<FolderCompareModel>(); 
			FolderCompareModel miniModel;
			try{
				// Only _id and cloud_id are read; updateFolders2 reads the full staged row again
				// by this TEMP_FOLDER _id when it inserts or updates.
				crsr = cr.query(ContentUri.TEMP_FOLDER, new String[]{"_id", "cloud_id"}, 
					"user_id = ? AND cloud_type = " + account.CloudType , new String[]{account.UserId}, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						miniModel = new FolderCompareModel();
						miniModel.id = crsr.getInt(0);
						miniModel.cloud_id = crsr.getString(1);
						listMiniModel.add(miniModel);
					}	
				}
			}catch(Exception e){		
			}finally{		
				if(crsr!=null){
					crsr.close();
				}
			}		
			
			updateFolders2(cr, new ArrayList<FolderCompareModel>(listMiniModel), account);	
			listMiniModel.clear();
			System.gc();
			//clear temp folders after folder update
			ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();
			// Staged rows are deleted only after updateFolders2 has read them, so the next sync
			// starts with an empty staging table for this account.
			folderOps.add(ContentProviderOperation
					.newDelete(ContentUri.TEMP_FOLDER)
					.withSelection("user_id = ? AND " + 
								   "cloud_type = " + account.CloudType,
						new String[]{account.UserId})
					.build()
					);
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", folderOps);
		}		
		
		return rslt;
	}
	
	/**
	 * Does the same reconciliation as the list-based updateFolders, but from compact models
	 * holding a TEMP_FOLDER _id and cloud_id. Each delete, insert and update runs as its own
	 * provider call instead of a batch. Returns the rows deleted plus one per successful insert
	 * and update, and clears the list it was given. An empty list deletes the account's folders
	 * whose hasfile equals MimeType.
	 */
	@SuppressLint("UseSparseArrays")
	private static synchronized int updateFolders2(final ContentResolver cr, List<FolderCompareModel> folders, final AccountModel account) throws RemoteException, OperationApplicationException{
		int rslt = 0;
		
		if(folders!=null && folders.size()!=0){						
			List<FolderCompareModel> relatedFolderList = new ArrayList<FolderCompareModel>();
			Cursor crsr = null;
			FolderCompareModel cm;
			try{ 
				crsr = cr.query(ContentUri.FOLDER_LIST, new String[] {"_id", "cloud_id", "hasfile"} , 
						"user_id = ? AND cloud_type = " + account.CloudType, new String[]{account.UserId}, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						cm = new FolderCompareModel();
						cm.id = crsr.getInt(0);
						cm.cloud_id = crsr.getString(1);
						cm.hasFile = crsr.getInt(2);
						relatedFolderList.add(cm);
					}	
				}
			}catch(Exception e){		
			}finally{		
				if(crsr!=null){
					crsr.close();
				}
			}	
			
			List<FolderCompareModel> localFolderList = new ArrayList<FolderCompareModel>();
			List<FolderCompareModel> updateFolderList = new ArrayList<FolderCompareModel>();
			boolean bDel, bDwl;
			for(FolderCompareModel fcm:relatedFolderList){
				localFolderList.add(fcm);
				for(FolderCompareModel fidm:folders){
					if(DataProviderUtils.isStringEqual(fcm.cloud_id, fidm.cloud_id)){
						// The matched model keeps its TEMP_FOLDER _id, not the FOLDER_LIST _id,
						// which is why the update below selects by cloud_id.
						updateFolderList.add(fidm);
						break;
					}
				}
			}
			Cursor csr;
			for(FolderCompareModel fdm:localFolderList){
				// Same rule as above: folders with bits of other media types are never deleted.
				if(!(fdm.hasFile==0 || fdm.hasFile==account.MimeType))
					continue;
				bDel = true;
				for(FolderCompareModel fm : updateFolderList){
					if(DataProviderUtils.isStringEqual(fdm.cloud_id, fm.cloud_id)){
						bDel = false;
						break;
					}
				}
				if(bDel){
					// The folder row goes first; its files are then deleted one by one, and each
					// thumbnail is removed only when no remaining row of the account shares its
					// cloud_id.
					rslt += cr.delete(ContentUri.FOLDER_LIST, "_id = " + fdm.id, null);
					//remove files related to the local folder
					FileModel fileModel;
					csr = null;
					try{
						csr = cr.query(ContentUri.INTERNAL_FILES, new String[]{"_id", "cloud_id", "thumbnail"}, "folderid = " + fdm.id, null, null);
						if(csr!=null){
							while (csr.moveToNext()) {
								fileModel = new FileModel();
								fileModel.id = csr.getInt(0);
								fileModel.cloud_id = csr.getString(1);
								fileModel.thumbnail = csr.getString(2);
								cr.delete(ContentUri.FILE_LIST, "_id = " + fileModel.id,null);
								checkAndDeleteCache(cr, account, fileModel);
							}	
						}
					}catch(Exception e){		
					}finally{			
						if(csr!=null){
							csr.close();
						}
					}
				}
			}
			
			for(FolderCompareModel fidm : folders){
				bDwl = true;
				for(FolderCompareModel fdm : updateFolderList){
					if(DataProviderUtils.isStringEqual(fidm.cloud_id, fdm.cloud_id)){
						bDwl = false;
						break;
					}
				}
				if(bDwl){
					ContentValues cv;
					csr = null;
					try{
						// Reads the full staged row back by its TEMP_FOLDER _id; nothing is
						// inserted or counted if that row is gone.
						csr = cr.query(ContentUri.TEMP_FOLDER, FolderColumns.ALL_COLUMNS, "_id = " + fidm.id, null, null);
						if(csr!=null && csr.moveToFirst()){
							cv = buildContentValuesFromFolderCursor(csr, account);
							cr.insert(ContentUri.FOLDER_LIST, cv);
							cv.clear();
							rslt++;
						}
					}catch(Exception e){		
					}finally{						
						if(csr!=null){
							csr.close();
						}					
					}					
				}
			}
			
			for(FolderCompareModel fidm : updateFolderList){
				ContentValues cv;
				csr = null;
				try{
					csr = cr.query(ContentUri.TEMP_FOLDER, FolderColumns.ALL_COLUMNS, "_id = " + fidm.id, null, null);
					if(csr!=null){
						if(csr.moveToFirst()){
							cv = buildContentValuesFromFolderCursor(csr, account);
							// Selects by cloud_id, user and cloud type, so every local row with
							// that cloud_id is updated. The values set hasfile to
							// account.MimeType; the file sync later rebuilds it from the file
							// rows.
							cr.update(ContentUri.FOLDER_LIST, cv, "cloud_id = ? AND " + 
								  	"user_id = ? AND cloud_type = " + account.CloudType,
								  	new String[]{fidm.cloud_id, account.UserId});
							cv.clear();
							rslt++;
						}						
						csr.close();
					}			
				}catch(Exception e){		
				}finally{
					if(csr!=null){
						csr.close();
					}
				}
					
			}
			
			notifyChange(cr, ContentUri.FOLDER_LIST);
			Log.v("DataProviderHelper", "updateFolders: successed count - " + rslt);
			// Empties the list passed in, which is the temporary copy made by the paged
			// updateFolders.
			folders.clear();
		}else{	         
			rslt = cr.delete(ContentUri.FOLDER_LIST, "user_id = ? AND " + 
						   "cloud_type = " + account.CloudType + " AND " +
						   "hasfile = " +
						   account.MimeType, new String[]{account.UserId});
		}
		 
		return rslt;
	 }
	                                                
	/**
	 * Paged file sync. A non-empty page is bulk-inserted into TEMP_FILE and the caller's list is
	 * cleared. When DataProviderHandler.endFlagCount is zero or below, the account's staged rows
	 * are reconciled through updateFiles2 and then deleted. Returns only the number of rows staged
	 * by this call.
	 */
	public static synchronized int updateFiles(final ContentResolver cr, List<FileModel> updateFiles, final AccountModel account, PageFlag flag) throws RemoteException,
			OperationApplicationException {
		int rslt = 0;
		//begin update page
		if(updateFiles!=null && updateFiles.size()>0){		
			ContentValues[] cnttValues = new ContentValues[updateFiles.size()];
			for(int i=0; i < updateFiles.size(); i++){
				cnttValues[i] = buildContentValuesFromFileModel(updateFiles.get(i));
				// ext holds the folder cloud id in the staging table, replacing the fileExt value
				// the builder put there; ext1 and ext2 hold the user id and cloud type that
				// identify the account's staged rows.
				cnttValues[i].put("ext", updateFiles.get(i).folder_cloud_id);
				cnttValues[i].put("ext1", account.UserId);
				cnttValues[i].put("ext2", account.CloudType);
			}
			rslt = cr.bulkInsert(ContentUri.TEMP_FILE, cnttValues);
			updateFiles.clear();
			Arrays.fill(cnttValues, null);
			System.gc();
		}		
		//end update page
		
		//finish file update
		if(DataProviderHandler.endFlagCount <= 0){
			Cursor crsr = null;
			HashSet<FileCompareModel> listMiniModel = new HashSet<FileCompareModel>(); 
			FileCompareModel miniModel;
			try{
				// The compact models carry the fields updateFiles2 compares: cloud_id, modify
				// time, folder cloud id from ext, and name.
				crsr = cr.query(ContentUri.TEMP_FILE, new String[]{"_id", "cloud_id", "lastmodifytime", "ext", "name"}, 
					"ext1 = ? AND ext2 = " + account.CloudType , new String[]{account.UserId}, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						miniModel = new FileCompareModel();
						miniModel.id = crsr.getInt(0);
						miniModel.cloud_id = crsr.getString(1);
						miniModel.lastmodifytime = crsr.getLong(2);
						miniModel.folder_cloud_id = crsr.getString(3);
						miniModel.file_name = crsr.getString(4);
						listMiniModel.add(miniModel);
					}	
				}
			}catch(Exception e){		
			}finally{		
				if(crsr!=null){
					crsr.close();
				}
			}		
			
			updateFiles2(cr, new ArrayList<FileCompareModel>(listMiniModel), account);	
			listMiniModel.clear();
			System.gc();
			//clear after file update
			ArrayList<ContentProviderOperation> fileOps = new ArrayList<ContentProviderOperation>();
			// Staged rows are deleted only after updateFiles2 has read them back by _id for
			// insertion.
			fileOps.add(ContentProviderOperation
					.newDelete(ContentUri.TEMP_FILE)
					.withSelection("ext1 = ? AND " + 
								   "ext2 = " + account.CloudType,
						new String[]{account.UserId})
					.build()
					);
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", fileOps);
		}		
		
		return rslt;
	}
	
	/**
	 * Does the same reconciliation as the list-based updateFiles, using compact staged models. A
	 * local row is kept only when cloud_id, lastmodifytime, name and folder_cloud_id all match;
	 * all other local rows are deleted through one batch. New rows are built from the full
	 * TEMP_FILE row and mapped to local folder ids. Returns the number of batch operations plus
	 * the inserted rows, then rebuilds folder masks and clears the list passed in.
	 */
	@SuppressLint("UseSparseArrays")
	private static synchronized int updateFiles2(final ContentResolver cr, List<FileCompareModel> updateFiles, final AccountModel account) throws RemoteException, OperationApplicationException {
		
		int rslt = 0;
		FileCompareModel fileModel;		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		List<FileCompareModel> insFileList = new ArrayList<FileCompareModel>();
				
        // With nothing staged, every file row of the account with this MimeType is deleted;
        // thumbnails stay on disk.
        if(updateFiles==null || updateFiles.size() == 0){
        	Cursor crsr = null;
        	try{
        		crsr = cr.query(ContentUri.FILE_LIST, new String[] {"_id"}, "user_id = ? AND "
        				+ "cloud_type = " + account.CloudType + " AND mimetype = " + account.MimeType, new String[]{account.UserId}, null);
    			if(crsr!=null){    				
    				while (crsr.moveToNext()) {
    					operations.add(ContentProviderOperation
    							.newDelete(ContentUri.FILE_LIST)
    							.withSelection("_id = "
    									+ crsr.getInt(0),
    									null).build()); 
    				}
    			}   			
    		}catch(Exception e){
    		}finally{
    			if(crsr!=null){
    				crsr.close();
    			}        			
    		}       	
        }else{     		
			List<FileCompareModel> localFileList = new ArrayList<FileCompareModel>();
			List<FileCompareModel> holdFileList = new ArrayList<FileCompareModel>();
			Cursor crsr = null;
			// For CloudType 8, local rows of every mimetype are compared; other types compare only
			// rows of account.MimeType.
			if(account.CloudType == 8){
				crsr = cr.query(ContentUri.FILE_LIST, new String[] {"_id", "cloud_id", "lastmodifytime",
						"folder_cloud_id", "name"}, "user_id = ? AND "
						+ "cloud_type = " + account.CloudType, new String[]{account.UserId}, null);
			}else{
				crsr = cr.query(ContentUri.FILE_LIST, new String[] {"_id", "cloud_id", "lastmodifytime",
						"folder_cloud_id", "name"}, "user_id = ? AND "
						+ "cloud_type = " + account.CloudType + " AND mimetype = " + account.MimeType, new String[]{account.UserId}, null);
			}
			try{
				if(crsr!=null){
					while (crsr.moveToNext()) {
						fileModel = new FileCompareModel();
						fileModel.id = crsr.getInt(0);
						fileModel.cloud_id = crsr.getString(1);
						fileModel.lastmodifytime = crsr.getLong(2);
						fileModel.folder_cloud_id = crsr.getString(3);
						fileModel.file_name = crsr.getString(4);
						localFileList.add(fileModel);
						for(FileCompareModel fdm : updateFiles){
							if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fdm.cloud_id)){
								// A renamed file with the same cloud_id and time is not kept, so
								// it is deleted and inserted again with the new name.
								if(fileModel.lastmodifytime == fdm.lastmodifytime ){
									if(DataProviderUtils.isStringEqual(fileModel.file_name, fdm.file_name)){
										holdFileList.add(fdm);
									}
								}							
								break;
							}
						}
					}	
				} 
			} catch (Exception e) {
			} finally {
				if (crsr != null) {
					crsr.close();
				}
			}
			
	        for (FileCompareModel fileModel2 : localFileList) {
				boolean bDel = true;
				for (FileCompareModel fileModel3 : holdFileList) {
					if (DataProviderUtils.isStringEqual(fileModel2.cloud_id,fileModel3.cloud_id) 
							&& DataProviderUtils.isStringEqual(fileModel2.folder_cloud_id, fileModel3.folder_cloud_id)) {
						bDel = false;
						break;
					}
				}
				if (bDel) {
					operations.add(ContentProviderOperation
							.newDelete(ContentUri.FILE_LIST)
							.withSelection(
									"_id = "
											+ fileModel2.id,
									null).build());
					FileModel fm = null;
					crsr = null;
					try{
						// The thumbnail path is read while the row still exists, since the queued
						// delete runs only at the batch below. Unlike checkAndDeleteCache, the
						// file is removed without checking other rows.
						crsr = cr.query(ContentUri.INTERNAL_FILES, new String[]{"thumbnail"}, "_id = " + fileModel2.id, null, null);
						if(crsr!=null){
							if(crsr.moveToFirst()){
								fm = new FileModel();
								fm.thumbnail = crsr.getString(0);
								deleteCache(fm);
							}
							crsr.close();
						}
					}catch(Exception e){		
					}finally{						
						if(crsr!=null){
							crsr.close();
						}					
					}
					
				}
			}

			for (FileCompareModel fileModel4 : updateFiles) {
				boolean bDwl = true;
				for (FileCompareModel fileModel5 : holdFileList) {
					if (DataProviderUtils.isStringEqual(fileModel4.cloud_id, fileModel5.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel4.folder_cloud_id, fileModel5.folder_cloud_id)) {
						bDwl = false;
						break;
					}
				}
				if (bDwl) {
					insFileList.add(fileModel4);
				}
			}
		}
        
		// Applies the queued deletes; each operation adds one result to the count.
		final ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		rslt += results == null ? 0 : results.length;
		
		//get folder id from folder list by the folder cloud id of the temp file
		HashMap<String, Integer> mapFolderId;
		mapFolderId = getFolderCloudIdHashMap(cr, account);

		ContentValues[] cnttValues = new ContentValues[insFileList.size()];
		for(int i=0;i< insFileList.size(); i++){
			int fileID = 0;
			if(insFileList.size() > 0)
				fileID = insFileList.get(i).id;
			Cursor csr = null;
			try{
				// Reads the full staged row by its TEMP_FILE _id so every column can be copied.
				csr = cr.query(ContentUri.TEMP_FILE, TempFileColumns.ALL_COLUMNS, "_id = " + fileID, null, null);
				if(csr!=null){
					if(csr.moveToFirst()){
						String cloudId = csr.getString(csr.getColumnIndex("ext"));
						// Only staged rows that carry a folder cloud id in ext are turned into
						// values; any other slot in the array stays null.
						if (cloudId!=null && cloudId.length()>0) {
							cnttValues[i] = buildContentValuesFromFileCursor(csr);
							// Replaces the folderid copied from the staged row with the local
							// folder _id. An unknown folder cloud id puts a null folderid.
							cnttValues[i].put("folderid", mapFolderId.get(cloudId));
						}
					}
					csr.close();
				}
			}catch(Exception e){	
			}finally{						
				if(csr!=null){
					csr.close();
				}					
			}
		}
		rslt += cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
		
		Log.v("DataProviderHelper", "updateFiles: successed count - " + rslt);

		//update mimetype
		operations.clear();
		
		SparseIntArray mapMimeType;
		// The masks are rebuilt from all of the account's files after the inserts, as in
		// updateFiles.
		mapMimeType =  getFileMimeTypeHashMap(cr, account);
		
		for (int i = 0; i < mapMimeType.size(); i++) {
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FOLDER_LIST)
					.withValue("hasfile", mapMimeType.valueAt(i))				
					.withSelection("_id = " + mapMimeType.keyAt(i), null)
					.build()
			);
		}
		
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
		
		updateFiles.clear();
		return rslt;
	}
	
	/**
	 * Removes data for accounts missing from the list given. A null or empty list clears all four
	 * tables and returns 0. Otherwise every folder row whose user_id and cloud_type match no given
	 * account marks that pair as stale, and the pair's folder and file rows are deleted in one
	 * batch. Returns the number of operations applied, or 0 if the batch fails.
	 */
	public static synchronized int updateAccounts(final ContentResolver cr,
			List<AccountModel> accounts) throws RemoteException,
			OperationApplicationException {
		int rslt = 0;

		if (accounts == null || accounts.size() == 0) {
			clearAllData(cr);
		} else {
			
			List<AccountModel> wasteAccounts = new ArrayList<AccountModel>();		
			
			Cursor crsr = null;
			try{
				crsr = cr.query(ContentUri.FOLDER_LIST, FolderColumns.ALL_COLUMNS, null, null, null);
				if(crsr!=null){
					while (crsr.moveToNext()) {
						String userId = crsr.getString(
								crsr.getColumnIndex("user_id"));
						int accountType = crsr.getInt(
								crsr.getColumnIndex("cloud_type"));
						// One stale entry is added per folder row, so an account with several
						// folders appears several times in wasteAccounts.
						boolean bWaste = true;
						for(AccountModel account : accounts){		
							if (account.CloudType == accountType
									&& DataProviderUtils.isStringEqual(account.UserId, userId)) {
								bWaste = false;
								break;
							}							
						}
						if(bWaste){
							AccountModel accountModel = new AccountModel();
							accountModel.UserId = userId;
							accountModel.CloudType = accountType;
							accountModel.AccountName = userId;
							wasteAccounts.add(accountModel);
						}
					}
				}			
			}catch(Exception e){
			}finally{
				if(crsr!=null){
					crsr.close();
				}
			}
						
			//delete waste data
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for(AccountModel account : wasteAccounts){							
				ops.add(ContentProviderOperation
						.newDelete(ContentUri.FOLDER_LIST)
						.withSelection("user_id = ? AND " + 
									   "cloud_type = " + account.CloudType, new String[]{account.UserId})
						.build()
						);	
				
				try{
					// The file rows are listed before the batch runs, so their deletes are queued
					// by _id next to the folder delete.
					crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "user_id = ? AND "
		    				+ "cloud_type = " + account.CloudType, new String[]{account.UserId}, null);
					if(crsr!=null){
						while (crsr.moveToNext()) {
							ops.add(ContentProviderOperation.newDelete(ContentUri.FILE_LIST)
									.withSelection("_id = "+ crsr.getInt(crsr.getColumnIndex("_id")), null)
									.build());
						}
					}
				}catch(Exception e){
				}finally{
					if(crsr!=null){
						crsr.close();
					}
				}	
				
			}
			
			ContentProviderResult[] results = null;
			try{
				// A failed batch is swallowed and leaves the result at 0.
				results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			}catch(Exception e){
			}
			
			rslt = results!=null?results.length:0;
		}
		return rslt;
	}
	
	/**
	 * Looks up the given file ids in chunks of up to 200 per query and works out each file's
	 * expected thumbnail path, "/clouds/" plus a name from DataProviderUtils. Files with no
	 * thumbnail at that path under DOWNLOAD_FILE_DIR are returned as download tasks. Files whose
	 * thumbnail exists but whose stored thumbnail column differs have that column rewritten. A
	 * null list returns an empty list.
	 */
	public static synchronized List<FileModel> filterDownloadThumbnails(final ContentResolver cr, List<Integer> listId){	
		List<FileModel> listTasks = new ArrayList<FileModel>();
		List<FileModel> listUpdateThumbs = new ArrayList<FileModel>();

		Cursor crsrFiles;
		FileModel fileModel;
		String userId;
		int cloudType;
		
		if(listId != null){
			int count = listId.size();
			int offset = 199;
			String strSelection = "";
			for(int i=0; i<count; i++){
				if(strSelection.length() == 0)
					strSelection += "_id = " + String.valueOf(listId.get(i));
				else
					strSelection += " OR _id = " + String.valueOf(listId.get(i));
				// Same chunking as in updateFolders: for 250 ids, queries run at i = 199 and i =
				// 249.
				if(i%200 == offset || i == count-1){
					crsrFiles = null;
					try{
						crsrFiles = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, strSelection, null, null);
						if(crsrFiles!=null){
							while (crsrFiles.moveToNext()) {
								fileModel = new FileModel();
								fileModel.id = crsrFiles.getInt(crsrFiles.getColumnIndex("_id"));
								fileModel.cloud_id = crsrFiles.getString(crsrFiles.getColumnIndex("cloud_id"));
								fileModel.name = crsrFiles.getString(crsrFiles.getColumnIndex("name"));
								userId = crsrFiles.getString(crsrFiles.getColumnIndex("user_id"));
								cloudType = crsrFiles.getInt(crsrFiles.getColumnIndex("cloud_type"));
								// The relative path is stored on the model, so a returned task
								// already holds the value to write back once the download is done.
								fileModel.thumbnail = "/clouds/" + DataProviderUtils.getMD5ThumbnailFullName(fileModel.cloud_id, userId, cloudType);		
								String fileFullName = CommonConstants.DOWNLOAD_FILE_DIR + fileModel.thumbnail;
								if(!new File(fileFullName).exists()){
									listTasks.add(fileModel);
								}else{
									String thumbDB = crsrFiles.getString(crsrFiles.getColumnIndex("thumbnail"));
									if(!fileModel.thumbnail.equals(thumbDB)){
										listUpdateThumbs.add(fileModel);
									}
								}
							}	
						}
						strSelection = "";
					}catch(Exception e){		
					}finally{			
						if(crsrFiles!=null){
							crsrFiles.close();
						}
					}
				}
			}
		}
		
		// Failures while updating the thumbnail column are ignored; the task list is still
		// returned.
		try{
			updateThumbnails(cr, listUpdateThumbs);
		}catch(Exception e){
		}	
		 
		return listTasks;
	}
	
	/**
	 * Collects the ids of files in one folder with the account's MimeType, then applies the
	 * id-based filter to them.
	 */
	public static synchronized List<FileModel> filterDownloadThumbnails(final ContentResolver cr, int folderId, final AccountModel account){	
		
		List<Integer> listId = new ArrayList<Integer>();
		Cursor crsr = null;
		try{
			crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "folder_id = " + folderId + " AND " +
						    "mimetype = " + account.MimeType, null, null);
			if(crsr!=null){
				while (crsr.moveToNext()) {
					listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
				}	
			}		
		}catch(Exception e){		
		}finally{		
			if(crsr!=null){
				crsr.close();
			}
		}		
		
		return filterDownloadThumbnails(cr, listId);
	}
	
	/**
	 * Returns _id, cloud_id and name for each given id, queried in chunks of up to 200 ids, with
	 * no filtering. Ids with no row are left out; a null list gives an empty result.
	 */
	public static synchronized List<FileModel> getFilesToDownloadSourceUri(final ContentResolver cr, List<Integer> listId){	
		List<FileModel> listTasks = new ArrayList<FileModel>();

		Cursor crsrFiles;
		FileModel fileModel;
		
		if(listId != null){
			int count = listId.size();
			int offset = 199;
			String strSelection = "";
			for(int i=0; i<count; i++){
				if(strSelection.length() == 0)
					strSelection += "_id = " + String.valueOf(listId.get(i));
				else
					strSelection += " OR _id = " + String.valueOf(listId.get(i));
				if(i%200 == offset || i == count-1){
					crsrFiles = null;
					try{
						crsrFiles = cr.query(ContentUri.FILE_LIST, new String[]{"_id", "cloud_id", "name"}, strSelection, null, null);
						if(crsrFiles!=null){
							while (crsrFiles.moveToNext()) {
								fileModel = new FileModel();
								fileModel.id = crsrFiles.getInt(0);
								fileModel.cloud_id = crsrFiles.getString(1);
								fileModel.name = crsrFiles.getString(2);
								listTasks.add(fileModel);
							}	
						}
						strSelection = "";
					}catch(Exception e){		
					}finally{			
						if(crsrFiles!=null){
							crsrFiles.close();
						}
					}
				}
			}
		}

		return listTasks;
	}
	
	/**
	 * Collects the ids of files in one folder with the account's MimeType and returns their
	 * download details through the id-based overload.
	 */
	public static synchronized List<FileModel> getFilesToDownloadSourceUri(final ContentResolver cr, int folderId, final AccountModel account){		
		List<Integer> listId = new ArrayList<Integer>();
		Cursor crsr = null;
		try{
			crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "folder_id = " + folderId + " AND " + 
						    "mimetype = " + account.MimeType, null, null);
			if(crsr!=null){
				while (crsr.moveToNext()) {
					listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
				}	
			}		
		}catch(Exception e){		
		}finally{		
			if(crsr!=null){
				crsr.close();
			}
		}		
		
		return getFilesToDownloadSourceUri(cr, listId);
	}
	
	
	/**
	 * Writes each model's thumbnail into the row with its _id in one batch, then notifies
	 * FILE_LIST observers. A null or empty list does nothing and sends no notification.
	 */
	public static void updateThumbnails(final ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException {
		if(dlFiles==null || dlFiles.size()==0){
			return;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (FileModel fileModel : dlFiles) {
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FILE_LIST)
					.withValue("thumbnail", fileModel.thumbnail)
					.withSelection("_id = " + fileModel.id, null)
					.build()
			);
		}
		
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
	}
	
	/**
	 * Same pattern as updateThumbnails, for the size column.
	 */
	public static void updateFileSizes(final ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException {
		if(dlFiles==null || dlFiles.size()==0){
			return;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (FileModel fileModel : dlFiles) {
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FILE_LIST)
					.withValue("size", fileModel.size)
					.withSelection("_id = " + fileModel.id, null)
					.build()
			);
		}
		
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
	}
	
	/**
	 * Same pattern as updateThumbnails, for the rawfile_uri column.
	 */
	public static void updateSourceUris(final ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException {
		if(dlFiles==null || dlFiles.size()==0){
			return;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (FileModel fileModel : dlFiles) {
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FILE_LIST)
					.withValue("rawfile_uri", fileModel.rawfile_uri)
					.withSelection("_id = " + fileModel.id, null)
					.build()
			);
		}
		
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
	}
	
	/**
	 * A null observer means every registered observer of the URI is notified.
	 */
	private static void notifyChange(final ContentResolver cr, Uri uri){
		cr.notifyChange(uri, null);
	}	
	
	/**
	 * Runs one query per id and returns cloud_id, folder_cloud_id and name, in input order. Ids
	 * with no row, or whose query fails, are skipped.
	 */
	public static synchronized List<FileModel> getFileCloudInfoList(final ContentResolver cr, List<Integer> idList){
		List<FileModel> listCloudIds = new ArrayList<FileModel>();
		
		if(idList!=null && idList.size()>0){
			Cursor crsr = null;
			for(int id : idList){
				try{
					crsr = cr.query(ContentUri.FILE_LIST, ViewColumns.ALL_COLUMNS, "_id = " + id, null, null);
					if(crsr!=null && crsr.moveToFirst()){
						FileModel fm = new FileModel();
						fm.id = id;
						fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
						fm.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
						fm.name = crsr.getString(crsr.getColumnIndex("name"));
						listCloudIds.add(fm);
					}
				}catch(Exception e){		
				}finally{					
					if(crsr!=null){
						crsr.close();
					}
				} 
			}		
		}
		return listCloudIds;
	}	
	
	/**
	 * Deletes a file's cached thumbnail only when no FILE_LIST row of the account still has its
	 * cloud_id. It must therefore run after that row is deleted. If the query fails, nothing is
	 * deleted.
	 */
	private synchronized static void checkAndDeleteCache(ContentResolver cr, AccountModel account, FileModel fileModel){
		Cursor crsrCheck = null;		
		try{
			crsrCheck = cr.query(ContentUri.FILE_LIST, new String[] { "_id" },
					"cloud_id = ? AND " + 
					"user_id = ? AND cloud_type = " + account.CloudType,
					new String[] { fileModel.cloud_id, account.UserId }, null);
			if(crsrCheck!=null && crsrCheck.getCount() == 0){
				deleteCache(fileModel);
			}
		}catch(Exception e){
			return; 
		}finally{
			if(crsrCheck!=null){
				crsrCheck.close();
			}	 
		} 
	}
	
	/**
	 * The thumbnail column holds a path relative to DOWNLOAD_FILE_DIR, such as the "/clouds/..."
	 * value built in filterDownloadThumbnails. Returns true only when the file existed and was
	 * deleted.
	 */
	private static boolean deleteCache(FileModel file){
		if(file!=null){
			File fileCache = new File(CommonConstants.DOWNLOAD_FILE_DIR + file.thumbnail);
			if(fileCache.exists()){
				return fileCache.delete();
			}
		}
		return false;
	}
	
	/**
	 * Builds a FOLDER_LIST row from a fetched folder. The user and cloud type come from the
	 * account, and hasfile starts at account.MimeType. A null model or account gives empty values.
	 */
	private static ContentValues buildContentValuesFromFolderModel(FolderModel fm, AccountModel account){
		ContentValues cv = new ContentValues();
		if(fm!=null && account!=null){
			cv.put("cloud_id", fm.cloud_id);
			cv.put("cloud_type", account.CloudType);
			cv.put("name", fm.name);
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime" , fm.createtime);
			cv.put("cover_cloud_id", fm.cover_cloud_id);
			cv.put("hasfile", account.MimeType);
		}
		return cv;
	}
	
	/**
	 * Same row as the model builder, read from a TEMP_FOLDER cursor row; cloud_type, user_id and
	 * hasfile still come from the account, not the cursor.
	 */
	private static ContentValues buildContentValuesFromFolderCursor(Cursor csr, AccountModel account){
		ContentValues cv = new ContentValues();
		if(csr!=null && account!=null){
			cv.put("cloud_id", csr.getString(csr.getColumnIndex("cloud_id")));
			cv.put("cloud_type", account.CloudType);
			cv.put("name", csr.getString(csr.getColumnIndex("name")));
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", csr.getLong(csr.getColumnIndex("lastmodifytime")));
			cv.put("createtime" , csr.getLong(csr.getColumnIndex("createtime")));
			cv.put("cover_cloud_id", csr.getString(csr.getColumnIndex("cover_cloud_id")));
			cv.put("hasfile", account.MimeType);
		}
		return cv;
	}
	
	/**
	 * Copies all file columns from the model. folderId must already hold the local folder _id,
	 * since it is written as given.
	 */
	private static ContentValues buildContentValuesFromFileModel(FileModel fm){		
		ContentValues cv = new ContentValues();
		if(fm!=null){
			cv.put("cloud_id",fm.cloud_id);
			cv.put("name",fm.name);			
			cv.put("folderid",fm.folderId);
			cv.put("mimetype",fm.mimetype);
			cv.put("mimetype_detail",fm.mimetype_detail);	
			cv.put("url_expired_time",fm.url_expired_time);
			cv.put("thumbnail", fm.thumbnail);
			cv.put("thumbnail_uri", fm.thumbnail_uri);
			cv.put("rawfile", fm.rawFile);
			cv.put("rawfile_width", fm.rawFile_Width);
			cv.put("rawfile_height", fm.rawFile_Height);
			cv.put("rawfile_uri", fm.rawfile_uri);
			cv.put("linkuri", fm.linkuri);
			cv.put("duration", fm.duration);
			cv.put("artist", fm.artist);
			cv.put("track_name", fm.track_name);
			cv.put("album", fm.album);
			cv.put("size", fm.size);
			cv.put("camera_make", fm.camera_make);
			cv.put("camera_model", fm.camera_model);
			cv.put("location_altitude", fm.location_altitude);
			cv.put("location_latitude", fm.location_latitude);
			cv.put("location_longitude", fm.location_longitude);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime", fm.createtime);
			cv.put("verify", fm.verify);
			cv.put("ext", fm.fileExt);
		}
		return cv;
	}
	
	/**
	 * Copies all file columns from a TEMP_FILE cursor row, including ext, which holds the folder
	 * cloud id in staged rows; callers then replace folderid.
	 */
	private static ContentValues buildContentValuesFromFileCursor(Cursor csr){		
		ContentValues cv = new ContentValues();
		if(csr!=null){
			cv.put("cloud_id", csr.getString(csr.getColumnIndex("cloud_id")));
			cv.put("name", csr.getString(csr.getColumnIndex("name")));			
			cv.put("folderid", csr.getInt(csr.getColumnIndex("folderid")));
			cv.put("mimetype", csr.getInt(csr.getColumnIndex("mimetype")));
			cv.put("mimetype_detail", csr.getString(csr.getColumnIndex("mimetype_detail")));	
			cv.put("url_expired_time", csr.getInt(csr.getColumnIndex("url_expired_time")));
			cv.put("thumbnail", csr.getString(csr.getColumnIndex("thumbnail")));
			cv.put("thumbnail_uri", csr.getString(csr.getColumnIndex("thumbnail_uri")));
			cv.put("rawfile", csr.getString(csr.getColumnIndex("rawfile")));
			cv.put("rawfile_width", csr.getInt(csr.getColumnIndex("rawfile_width")));
			cv.put("rawfile_height", csr.getInt(csr.getColumnIndex("rawfile_height")));
			cv.put("rawfile_uri", csr.getString(csr.getColumnIndex("rawfile_uri")));
			cv.put("linkuri", csr.getString(csr.getColumnIndex("linkuri")));
			cv.put("duration", csr.getLong(csr.getColumnIndex("duration")));
			cv.put("artist", csr.getString(csr.getColumnIndex("artist")));
			cv.put("track_name", csr.getString(csr.getColumnIndex("track_name")));
			cv.put("album",csr.getString (csr.getColumnIndex("album")));
			cv.put("size",csr.getDouble (csr.getColumnIndex("size")));
			cv.put("camera_make", csr.getString(csr.getColumnIndex("camera_make")));
			cv.put("camera_model", csr.getString(csr.getColumnIndex("camera_model")));
			cv.put("location_altitude", csr.getDouble(csr.getColumnIndex("location_altitude")));
			cv.put("location_latitude", csr.getDouble(csr.getColumnIndex("location_latitude")));
			cv.put("location_longitude", csr.getDouble(csr.getColumnIndex("location_longitude")));
			cv.put("lastmodifytime", csr.getLong(csr.getColumnIndex("lastmodifytime")));
			cv.put("createtime", csr.getLong(csr.getColumnIndex("createtime")));
			cv.put("verify", csr.getString(csr.getColumnIndex("verify")));
			cv.put("ext", csr.getString(csr.getColumnIndex("ext")));
		}
		return cv;
	}
	
	/**
	 * Refills the folder cache with the account's folder rows, keyed by cloud_id, then returns
	 * true only when no folder already carries account.MimeType. Folders of cloud_type 8 count
	 * only while their hasfile is 0. With MimeType 2, folders with hasfile 1 and 4 give true; one
	 * with 3 gives false. The refilled cache is what the first-fetch insert methods depend on.
	 */
	public static synchronized boolean isFirstTimeFetch(final ContentResolver cr, final AccountModel account){
		
		if(mFolderCache != null){
			mFolderCache.clear();
		}else
			mFolderCache = new HashMap<String, FolderModel>();
		
		Cursor crsr = null;
		FolderModel folderModel;
		try{ 
			crsr = cr.query(ContentUri.FOLDER_LIST, FolderColumns.ALL_COLUMNS, "user_id = ? AND cloud_type = " + account.CloudType, new String[]{account.UserId}, null);
			if(crsr!=null){
				while (crsr.moveToNext()) {
					folderModel = new FolderModel();
					folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.cloud_type = crsr.getInt(crsr.getColumnIndex("cloud_type"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					// A duplicate cloud_id keeps only the last row read.
					mFolderCache.put(folderModel.cloud_id, folderModel);
				}	
			}
		}catch(Exception e){		
		}finally{		
			if(crsr!=null){
				crsr.close();
			}
		}	
		
		// The loop may return before checking every folder, but the cache is already fully built
		// by then.
		for(FolderModel fm:mFolderCache.values()){
			if(fm.cloud_type == 8){
				if(!(fm.hasFile==0))
					return false;
				else
					continue;
			}
			if(!((fm.hasFile & account.MimeType) == 0))
				return false;			
		}
		
		return true;
	}
	
	/**
	 * Merges a first-fetch folder list into FOLDER_LIST using the cache filled by
	 * isFirstTimeFetch. A cached folder without the account's bit gets the bit ORed into hasfile,
	 * in both the cache and a queued update. A cached folder that already has it is left alone. An
	 * unknown folder is inserted right away and added to the cache. Returns the inserts plus the
	 * batch operations applied.
	 */
	public static int insertFoldersFromFirstFetch(final ContentResolver cr, List<FolderModel> folders, final AccountModel account) throws RemoteException, OperationApplicationException{
		int rslt = 0;		
		ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();			
		if(folders!=null && folders.size()!=0){				
			//FILL PRESENT FOLDER LIST
			for(FolderModel fm:folders){
				//current folder exists in DB
				if(mFolderCache.keySet().contains(fm.cloud_id)){
					FolderModel folderModel = mFolderCache.get(fm.cloud_id);
					//add mimetype
					if((folderModel.hasFile & account.MimeType) == 0){
						// The cache copy is updated too, so a later list in the same fetch with
						// the same folder adds no second update.
						folderModel.hasFile = folderModel.hasFile | account.MimeType;
						folderOps.add(ContentProviderOperation
								.newUpdate(ContentUri.FOLDER_LIST)
								.withSelection("_id = " + folderModel.id, null)
								.withValue("name", fm.name)
								.withValue("lastmodifytime", fm.lastmodifytime)
								.withValue("createtime", fm.createtime)
								.withValue("cover_cloud_id", fm.cover_cloud_id)
								.withValue("hasfile", folderModel.hasFile)
								.build());
					}
				}
				//current folder does not exist
				else{ 
					ContentValues cntValues = buildContentValuesFromFolderModel(fm, account);
					Uri instUri = cr.insert(ContentUri.FOLDER_LIST, cntValues);
					// parseInt expects the provider to return a URI ending in the new row id; that
					// id is what insertFilesFromFirstFetch2 stores as folderid.
					fm.id = Integer.parseInt(instUri.getLastPathSegment());							
					mFolderCache.put(fm.cloud_id, fm);
					rslt++;
				}
			}
			
			final ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", folderOps); 
			notifyChange(cr, ContentUri.FOLDER_LIST);
			rslt = rslt + (results!=null?results.length:0);
			Log.v("DataProviderHelper", "insertFoldersFromFirstFetch: successed count - " + rslt);
		}
		return rslt;
	 }
	
	public static int insertFilesFromFirstFetch(final ContentResolver cr, List<FileModel> files, final AccountModel account) throws RemoteException, OperationApplicationException{		
		int rslt = 0;
		if(files!=null && files.size()!=0){
			
			// Lists over 2000 files are inserted in chunks. i % 2000 == 0 also fires at i = 0, so
			// 4500 files go in chunks of 1, 2000, 2000 and 499.
			if(files.size() > 2000){
				List<FileModel> tmpFiles = new ArrayList<FileModel>();
				for(int i=0; i<files.size(); i++){
					tmpFiles.add(files.get(i));
					if(i%2000 == 0 || i == files.size()-1){
						rslt += insertFilesFromFirstFetch2(cr, tmpFiles, account);
						tmpFiles.clear();
					}
				}
			}else
				rslt += insertFilesFromFirstFetch2(cr, files, account); 
			
			Log.v("DataProviderHelper", "insertFilesFromFirstFetch: successed count - " + rslt);
		}
		return rslt;
	}
	
	/**
	 * Bulk-inserts one chunk of files, each with its folder _id looked up in the folder cache by
	 * folder_cloud_id. Files whose folder is not cached get no values, and their slot stays null.
	 * The list passed in is cleared afterwards, which for lists of 2000 or fewer is the caller's
	 * own list.
	 */
	private static int insertFilesFromFirstFetch2(final ContentResolver cr, List<FileModel> files, final AccountModel account) throws RemoteException, OperationApplicationException{
		int rslt = 0;
		if(files!=null && files.size()!=0){
			ContentValues[] cnttValues = new ContentValues[files.size()];
			for(int i=0;i< files.size(); i++){
				FileModel fm = files.get(i);
				FolderModel fdm = mFolderCache.get(fm.folder_cloud_id);
				if(fdm!=null){
					fm.folderId = fdm.id;			
					cnttValues[i] = buildContentValuesFromFileModel(fm);				
				}
			}
			rslt = cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
			Log.v("DataProviderHelper", "insertFilesFromFirstFetch2: successed count - " + rslt);
			files.clear();
			Arrays.fill(cnttValues, null);
			System.gc();
			notifyChange(cr, ContentUri.FILE_LIST);
		}
		return rslt;
	}
	
	/**
	 * Deletes every row of the file, folder and both staging tables in one batch, using a
	 * selection that matches any _id other than -1. Failures are ignored.
	 */
	public static void clearAllData(final ContentResolver cr){
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();		
		Uri tables[] = new Uri[]{ContentUri.FILE_LIST, ContentUri.FOLDER_LIST, 
				ContentUri.TEMP_FILE, ContentUri.TEMP_FOLDER};
		for(Uri table : tables){
			ops.add(ContentProviderOperation.newDelete(table)
					.withSelection(" _id != -1", null).build());
		}
		try{	
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
		}catch(Exception e){
		}
	}
	
	public static enum PageFlag{
		Updating,End;
	}
}
