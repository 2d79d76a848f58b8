/*
 * Keeps a cache of transferred files keyed by source url, with one database table row per url
 * recording size, modification date, storage type, request counter and a SHA-512 checksum. Files
 * up to 20480 units of 1000 bytes are copied into a cache folder, while larger ones are only
 * recorded at their original path. getCacheFilePath answers lookups on the caller's thread, while
 * saves, counter updates, row deletions and folder deletion run as tasks on one single-thread
 * executor, so they run one at a time in the order queued. initCache must run before any other
 * method, since it sets the context, database provider, executor and folder. When a small-file
 * save finds the folder over its limit, rows with the lowest request counter are evicted first.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.Log;

import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared singleton reached through getCacheInstance; all fields except the constants stay null
 * until initCache runs.
 */
public class DownloadAndUploadCache {
	
	private static final String TAG = "DownloadAndUploadCache";
	private static final String TEM_FOLDER = "DownloadAndUploadCache";
	private static final String CACHE_TABLE = "download_and_upload_cache_table";
	/**
	 * Single-placeholder selection; every query, update and delete by url binds exactly one url to
	 * it.
	 */
	private static final String SELECTION_URL_SRC = "(url_src = ?)";
	// sizes in units of 1000 bytes
	private static final long MAM_CACHE_FILE_SIZE = 20480L;
	/**
	 * Folder size limit in the same units, about 102.4 MB; the per-file threshold above, 20480, is
	 * about 20.48 MB.
	 */
	private static final long MAX_USABLE_CACHE_SIZE = 102400L;
	
	/**
	 * Assigned by creatCacheDir: a folder on external storage when mounted, otherwise under the
	 * app cache directory.
	 */
	private File cacheDir;
	private Context mContext;
	/**
	 * Single thread, so queued tasks never overlap and run in submission order.
	 */
	private ExecutorService executorService;
	private DBProvider mDBProvider=null;
	private static final DownloadAndUploadCache mDownloadAndUploadCache = new DownloadAndUploadCache();
	
	private DownloadAndUploadCache(){
	}
	
	public static DownloadAndUploadCache getCacheInstance(){
		return mDownloadAndUploadCache;
	}
	
	/**
	 * The executor must exist before creatCacheDir, because that method may queue a DeleteCacheDB
	 * task.
	 */
	public void initCache(Context c){
		mContext = c;
		mDBProvider = new DBProvider(mContext);
		executorService = Executors.newSingleThreadExecutor();
		
		creatCacheDir();
	}
	
	/**
	 * Close failures are only logged, and the provider reference is kept.
	 */
	public void closeDb(){
		if (mDBProvider != null) {
			try {
				mDBProvider.close();
			} catch (Exception ex) {
				Log.e(TAG,"closeDb exception!");
			}
		}
	}
	
	// Returns the SHA-512 checksum of the file as upper-case hex, or null on failure
	private String getFileMD5(String inputFile) {
		Log.d(TAG,"getFileMD5 inputFile:" + inputFile);
		int len;
		DigestInputStream input = null;
		try {
			MessageDigest md5Digest = MessageDigest.getInstance("SHA-512");
			// Create an FileInputStream instance based on the specified file name
			input = new DigestInputStream(new FileInputStream(new File(inputFile)), md5Digest);
			// Cyclic  to read the data from the file input stream, update digeset object
			byte[] buffer = new byte[256*1024];
			// The loop body is empty because DigestInputStream feeds every byte it reads into the
			// digest.
			while ((len = input.read(buffer)) > 0) {
			}
			// Complete the update of calculation, get the byte array representing the final summary
			byte[] result = input.getMessageDigest().digest();
			// A SHA-512 digest is 64 bytes, so the result is 128 hex characters.
			return byteArrayToHex(result);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG,e.toString());
		} catch (IOException e) {
			Log.e(TAG,e.toString());
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached after any exception; callers treat null as a reason to skip caching.
		return null;
	}
	
	/**
	 * Writes two upper-case hex digits per byte, high nibble first; the mask matters because the
	 * byte is sign-extended, e.g. byte -1 gives b >>> 4 = 0x0FFFFFFF, masked to 0xF, so the output
	 * is "FF".
	 */
	private String byteArrayToHex(byte[] byteArray) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] resultCharArray = new char[byteArray.length * 2];
		int index = 0;
		for (byte b : byteArray) {
			resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		// After the bytes into a hexadecimal output forms
		return new String(resultCharArray);
	}
    
	/**
	 * Returns null only for a null url; otherwise a CacheData whose cachePath and md5 stay unset
	 * on a miss. A hit needs an existing file and a non-empty last_modifDate equal to the stored
	 * one, and it queues a counter increment.
	 */
	public CacheData getCacheFilePath(String src_url, String last_modifDate, int storageType){
		Log.d(TAG, "getCacheFilePath src_url:" + src_url + " last_modifDate:" + last_modifDate
			+ " storageType:" + storageType);
		
		CacheData cacheData = null;
		if(src_url == null){
			return cacheData;
		}
		
		cacheData = new CacheData();
		String selection = SELECTION_URL_SRC;
		String[] selectionArgs = { src_url };
		try {
			// get cache md5 from db
			Cursor cur = mDBProvider.query(CACHE_TABLE, ConstantValue.mCols_Cache,
				selection, selectionArgs, null, null, null);
			if (cur != null) {
				while(cur.moveToNext()){
					String cachePath = cur.getString(2);
					long fileSize = cur.getLong(3);
					int iRequestCounter = cur.getInt(4);
					String last_modify_date = cur.getString(5);
					int type = cur.getInt(6);
					String destPath = cur.getString(10);
					String fileMD5 = cur.getString(11);
					Log.d(TAG,  "getCacheFilePath fileSize:" + fileSize + " iRequestCounter:" + iRequestCounter
						+ " type:" + type);
					Log.d(TAG,  "getCacheFilePath last_modify_date:" + last_modify_date + " destPath:" + destPath
						+ " fileMD5:" + fileMD5);
					// Rows of another storage type are skipped, so the first row of the requested
					// type decides the result.
					if(type != storageType){
						continue;
					}
					// Sizes are stored in 1000-byte units, e.g. a 30,000,000-byte file is stored
					// as 30000 > 20480 and is served from its original destPath rather than a
					// cached copy.
					if(fileSize > MAM_CACHE_FILE_SIZE){
						File srcfile = new File(destPath);
						if(!srcfile.exists()){
							Log.d(TAG,  "getCacheFilePath over MAM_CACHE_FILE_SIZE, !srcfile.exists()");
							// Queues deletion of every row for this url, whatever its type; the
							// counter value is ignored when isUpdate is false.
							executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, false));
							cur.close();
							return cacheData;
						}
						// A missing or different date is a miss but keeps the row, so a later save
						// can overwrite it.
						if(last_modifDate == null || last_modifDate.length() == 0
								|| !last_modifDate.equals(last_modify_date)){
							cur.close();
							return cacheData;
						}
						Log.d(TAG,  "getCacheFilePath over MAM_CACHE_FILE_SIZE, begin to UpdateCacheDBTask");
						cacheData.cachePath = destPath;
						cacheData.md5 = fileMD5;
						// The counter orders eviction in startClearOldFile, so often-requested
						// entries survive longer.
						executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, true));
						break;
					}
					
					Log.d(TAG,  "cachePath:" + cachePath);
					File srcfile = new File(cachePath);
					if(!srcfile.exists()){
						Log.d(TAG,  "getCacheFilePath !srcfile.exists()");
						executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, false));
						cur.close();
						return cacheData;
					}
					if(last_modifDate == null || last_modifDate.length() == 0
							|| !last_modifDate.equals(last_modify_date)){
						cur.close();
						return cacheData;
					}
					Log.d(TAG,  "getCacheFilePath begin to UpdateCacheDBTask");
					cacheData.cachePath = cachePath;
					cacheData.md5 = fileMD5;
					executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1, true));
					break;
				}
				if(cur != null){
					cur.close();
				}
			}
			Log.d(TAG,  "getCacheFilePath return to cloud cachePath:" + cacheData.cachePath);
		} catch (Exception ex) {
			Log.e(TAG,"Exception:" + ex.toString());
		}
		
		return cacheData;
	}
	
	/**
	 * With isUpdate the counter is written to every row for the url; otherwise all those rows are
	 * deleted.
	 */
	public class UpdateCacheDBTask implements Runnable{
		private String src_url;
		private int iRequestCounter;
		private boolean isUpdate;

		public UpdateCacheDBTask(String src_url, int iRequestCounter, boolean isUpdate){
			this.src_url = src_url;
			this.iRequestCounter = iRequestCounter;
			this.isUpdate = isUpdate;
		}
		
		@Override
		public void run() {
			String selection = SELECTION_URL_SRC;
			String[] selectionArgs = { src_url };
			if(isUpdate){
				ContentValues cv = new ContentValues();
				cv.put("request_counter", iRequestCounter);
				int count = mDBProvider.update(CACHE_TABLE, cv,
						selection, selectionArgs);
				// Zero rows means no row matched when the task ran, such as after an earlier
				// queued task removed it; this is only logged.
				if(count == 0){
					Log.e(TAG, "GetCacheFilePathTask update db iRequestCounter:" + iRequestCounter);
				}
			}else{
				mDBProvider.delete(CACHE_TABLE, selection, selectionArgs);
			}
		}
		
	}
	
	/**
	 * Returns at once; hashing, table writes and copying happen later on the executor.
	 */
	public void saveFileToCache(String destPath, String taskId, String url_src, long file_size, String last_modify_date,
			int storageType, String fileName, boolean isExternalSdcard){
		executorService.execute(new SaveFileToCacheTask(destPath, taskId, url_src, file_size, last_modify_date,
				storageType, fileName, isExternalSdcard));
	}
	
	public class SaveFileToCacheTask implements Runnable{
		private String destPath;
		private String taskId;
		private String url_src;
		private long file_size;
		private String last_modify_date;
		private int storageType;
		private String fileName;
		private boolean isExternalSdcard;

		public SaveFileToCacheTask(String destPath, String taskId, String url_src, long file_size, String last_modify_date,
				int storageType, String fileName, boolean isExternalSdcard){
			this.destPath = destPath;
			this.url_src = url_src;
			this.file_size = file_size;
			this.last_modify_date = last_modify_date;
			this.storageType = storageType;
			this.fileName = fileName;
			this.taskId = taskId;
			this.isExternalSdcard = isExternalSdcard;
		}
		
		@Override
		public void run() {
			Log.d(TAG, "destPath:" + destPath + " file_size:" + file_size + ", isExternalSdcard:" + isExternalSdcard);
			Log.d(TAG, "url_src:" + url_src + " last_modify_date:" + last_modify_date);
			Log.d(TAG, "storageType:" + storageType + " fileName:" + fileName + " taskId:" + taskId);
			
			// Integer division drops the remainder: 20,480,999 bytes gives 20480 and takes the
			// copy path, while 20,481,000 gives 20481 and takes the large-file path.
			long size = (file_size / 1000);
			// getAvailSpace reports roughly the same 1000-byte units, and it reports 0 on error,
			// which skips any file of 1000 bytes or more.
			if(size > getAvailSpace()){
				return;
			}
			
			File srcfile = new File(destPath);
			if (srcfile.exists() == false) {
				return;
			}
			
			try {
				// Large files are not copied; the row records destPath and the checksum, and no
				// file_path is written in this branch.
				if(size > MAM_CACHE_FILE_SIZE){
					String fileMD5 = getFileMD5(destPath);
					Log.d(TAG, "fileMD5:" + fileMD5);
					if(fileMD5 == null){
						return;
					}
					
					String selection = SELECTION_URL_SRC;
					String[] selectionArgs = { url_src };
					Cursor cur = mDBProvider.query(CACHE_TABLE, ConstantValue.mCols_Cache,
						selection, selectionArgs, null, null, null);
					boolean isFound = false;
					if(cur != null){
						// Only existence matters here; it chooses between updating every row for
						// the url and inserting a new one.
						if(cur.moveToNext()){
							isFound = true;
						}
						if(cur != null){
							cur.close();
						}
					}
					
					ContentValues values = new ContentValues();
					values.put("url_src", url_src);
					values.put("file_size", size);
					values.put("last_modify_date", last_modify_date);
					values.put("storage_type", storageType);
					values.put("file_name", fileName);
					values.put("dest_path", destPath);
					values.put("file_md5", fileMD5);
					Log.d(TAG, "saveFileToCache isFound:" + isFound);
					if(isFound){
						Log.d(TAG, "saveFileToCache update md5");
						int count = mDBProvider.update(CACHE_TABLE, values, selection, selectionArgs);
						if (count == 0) {
							Log.e(TAG,"update md5 db fail");
						}
					} else {
						Log.d(TAG, "saveFileToCache insert md5");
						long row = mDBProvider.insert(CACHE_TABLE, values);
						if (row < 0) {
							Log.e(TAG,"insert md5 db fail");
						}
					}
					// The large-file path ends here without touching the cache folder or running
					// eviction.
					return;
				}
				
				Log.d(TAG, "begin to saveFileToCache");
				// A newly created folder holds no earlier copies, so all rows are dropped; an
				// existing folder is trimmed first by startClearOldFile.
				if(cacheDir == null){
					creatCacheDir();
				}else if (cacheDir.exists() == false) {
					boolean isCreated = cacheDir.mkdirs();
					if (isCreated == false) {
						Log.e(TAG,"cacheDir is not created, return");
						return;
					}else{
						Log.d(TAG,"cacheDir is created, clear cache db");
						mDBProvider.delete(CACHE_TABLE, null, null);
					}
				}else{
					startClearOldFile();
				}
				
				String fileMD5 = getFileMD5(destPath);
				Log.d(TAG, "else fileMD5:" + fileMD5);
				if(fileMD5 == null){
					return;
				}
				
				// get whether exist in db
				String selection = SELECTION_URL_SRC;
				String[] selectionArgs = { url_src };
				Cursor cur = mDBProvider.query(CACHE_TABLE, ConstantValue.mCols_Cache,
					selection, selectionArgs, null, null, null);
				String indexCache = null;
				if (cur != null) {
					if (cur.moveToNext()) {
						// Only whether column 7 holds a non-null value matters: a row whose value
						// there is null leads to an insert instead of an update.
						indexCache = cur.getString(7);
					}
					if(cur != null){
						cur.close();
					}
				}
				
				// Copies are named by taskId, so a repeated taskId replaces the earlier copy.
				String cachePath = cacheDir.getAbsolutePath() + File.separator + taskId;
				
				// update cache db
				ContentValues values = new ContentValues();
				values.put("url_src", url_src);
				values.put("file_path", cachePath);
				values.put("file_size", size);
				values.put("last_modify_date", last_modify_date);
				values.put("storage_type", storageType);
				values.put("file_name", fileName);
				values.put("file_md5", fileMD5);
				Log.d(TAG, "saveFileToCache last_modify_date: " + last_modify_date + "    cachePath:" + cachePath +"    url_src:"+url_src);
				// The row is written before the copy; if the copy then fails, the next lookup
				// finds no file and queues the row's deletion.
				if (indexCache == null) {
					Log.d(TAG, "saveFileToCache insert");
					long row = mDBProvider.insert(CACHE_TABLE, values);
					if (row < 0) {
						Log.e(TAG,"insert db fail");
						return;
					}
				} else {
					Log.d(TAG, "saveFileToCache update");
					int count = mDBProvider.update(CACHE_TABLE, values, selection, selectionArgs);
					if (count == 0) {
						Log.e(TAG,"update db fail");
						return;
					}
				}
				
				saveCache(srcfile, cachePath, isExternalSdcard);
			} catch(Exception ex) {
				Log.e(TAG,"Exception:" + ex.toString());
		
			}
		}
	}
	
	/**
	 * Deletes the folder and its files on the executor but leaves the table rows; lookups then
	 * find missing files and queue row deletion.
	 */
	public void deleteAllFileInCacheDB(){
		Log.d(TAG, "deleteAllFileInCacheDB");
		executorService.execute(new DeleteAllFileInCacheDB());
	}

	public class DeleteAllFileInCacheDB implements Runnable{

		@Override
		public void run() {
			Log.d(TAG, "DeleteAllFileInCacheDB run");
			delete(cacheDir);
		}
	}
	
	/**
	 * Deletes depth-first, children before their directory, because File.delete cannot remove a
	 * non-empty directory.
	 */
	private void delete(File f) {
		if ((f == null) || (f.exists() == false))
			return;

		try {
			if (f.isFile()) {
				f.delete();
			} else if (f.isDirectory()) {
				File[] subFile = f.listFiles();
				if ((subFile == null) || (subFile.length == 0)) {
					f.delete();
				} else {
					for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
						delete(subFile[iFileLength]);
					}
					f.delete();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG,"Exception:"+ex.toString());
		}
	}
	
	/**
	 * Clears every row; creatCacheDir queues it when the folder had to be created.
	 */
	public class DeleteCacheDB implements Runnable{

		@Override
		public void run() {
			Log.d(TAG, "DeleteCacheDB run");
			mDBProvider.delete(CACHE_TABLE, null, null);
		}
	}
	
	/**
	 * A missing folder is created and the table cleared, because existing rows could point at
	 * copies that are gone.
	 */
	private void creatCacheDir(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            cacheDir= new File(Environment.getExternalStorageDirectory(), TEM_FOLDER);
        } else {
            String path = mContext.getCacheDir().getAbsolutePath() + File.separator + TEM_FOLDER;
            cacheDir = new File(path);
        }
		if(cacheDir != null){
			if(!cacheDir.exists()){
				cacheDir.mkdirs();
				executorService.execute(new DeleteCacheDB());
			}
		}
	}
	
	/**
	 * Returns space in about 1000-byte units, e.g. 2,000,000 free blocks of 4096 bytes gives
	 * (2000000 / 1000) * 4096 = 8,192,000. Without mounted external storage, available memory
	 * divided by 1000 is used instead.
	 */
	private long getAvailSpace() {
		long availSpace = 0;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				availSpace = ((stat.getAvailableBlocks() / 1000) * stat.getBlockSize());
				Log.d(TAG, "getAvailSpace 1 availSpace: " + availSpace);
			} else {
				Context ctx = mContext;
				ActivityManager activitManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				activitManager.getMemoryInfo(info);
				availSpace = (info.availMem / 1000);
				Log.d(TAG, "getAvailSpace 2 availSpace: " + availSpace);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			availSpace = 0;
		}
		
		return availSpace;
	}
	
	/**
	 * Removes any old copy, then streams the source into cachePath; when isExternalSdcard is set,
	 * the source is read through a descriptor opened from its storage access framework document.
	 * Errors are printed and swallowed, and each handle that was opened is closed.
	 */
	private void saveCache(File srcFile, String cachePath, boolean isExternalSdcard) {
		Log.d(TAG, "saveCache srcFile: " + srcFile + " cachePath:" + cachePath + ", isExternalSdcard:" + isExternalSdcard);
		ParcelFileDescriptor pfd = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			File destfile = new File(cachePath);
			if ((destfile != null) && destfile.exists()) {
				destfile.delete();
			}
			if (isExternalSdcard) {
				DocumentFile docFileSource = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(srcFile.getAbsolutePath());
				pfd = mContext.getContentResolver().openFileDescriptor(docFileSource.getUri(), "rw");
				bis = new BufferedInputStream(new FileInputStream(pfd.getFileDescriptor()));
			} else {
				bis = new BufferedInputStream(new FileInputStream(srcFile));
			}

			fos = new FileOutputStream(cachePath);
			byte[] buf = new byte[2048];
			int byteread = 0;
			while ((byteread = bis.read(buf)) != -1) {
				fos.write(buf, 0, byteread);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			
			if (pfd != null) {
				try {
					pfd.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Adds file lengths recursively and divides by 1000 on return; if listing fails, the exception
	 * is swallowed and the sum so far is returned.
	 */
	private long getFolderSize(File file) { 
	    long size = 0; 
	    try { 
	        File filelist[] = file.listFiles(); 
	        for (int i = 0; i < filelist.length; i++) { 
	            if (filelist[i].isDirectory()) { 
	                size = size + getFolderSize(filelist[i]); 
	            } else { 
	                size = size + filelist[i].length(); 
	            } 
	        } 
	    } catch (Exception e) { 
	    } 
	    return size/1000; 
	}
	
	private void startClearOldFile() {
		long totalCachedBytes = 0;
		try {
			totalCachedBytes = getFolderSize(cacheDir);
		} catch (Exception ex) {
			Log.e(TAG,"getFolderSize(cacheDir) exception");
			return;
		}
		
		Log.d(TAG, "startClearOldFile cacheSize:" + totalCachedBytes + " MAX_USABLE_CACHE_SIZE:" + MAX_USABLE_CACHE_SIZE);
		// Below the limit nothing is evicted.
		if (totalCachedBytes < MAX_USABLE_CACHE_SIZE) {
			return;
		}
		Log.d(TAG, "startClearOldFile 1");
		// Division binds first, so the target leaves about half the limit, e.g. 110000 - 51200 =
		// 58800 units to free.
		long clearSize = totalCachedBytes - MAX_USABLE_CACHE_SIZE / 2;
		
		long size = 0;
		List<String> deleteList = new ArrayList<String>();
		try {
			Cursor cur = mDBProvider.query(CACHE_TABLE, ConstantValue.mCols_Cache,
					null, null, null, null, "request_counter asc");
			if (cur != null) {
				while(cur.moveToNext()){
					String file_size = cur.getString(3);
					String url_src = cur.getString(1);
					String cachePath = cur.getString(2);
					if(cachePath != null){
						File srcfile = new File(cachePath);
						// Rows with no file_path have no copy to delete, but they are still
						// removed and their size still counts.
						srcfile.delete();
					}
					deleteList.add(url_src);
					Log.d(TAG, "startClearOldFile need to delete url_src:" + url_src + " file_size:" + file_size);
					size += Long.parseLong(file_size);
					// Stops once the freed sum exceeds clearSize, so the crossing row is removed
					// too, e.g. 30000 + 20000 + 15000 = 65000 > 58800 stops after the third row.
					if(size > clearSize){
						break;
					}
				}
				if(cur != null){
					cur.close();
				}
			}
			
			int listSize = deleteList.size();
			if(listSize == 0){
				return;
			}
			
			// All collected urls are joined with commas into one value, e.g. "a,b", for the log.
			// Each url is then bound to the placeholder in SELECTION_URL_SRC on its own.
			String temp = "";
			String selection = SELECTION_URL_SRC;
			
			if(listSize == 1){
				temp = deleteList.get(0);
			}else{
				for(int i = 0;i < listSize-1;i++){
					temp += deleteList.get(i) + ",";
				}
				
				temp += deleteList.get(listSize-1);
			}
			Log.d(TAG, "startClearOldFile need to delete listSize:" + listSize + " temp:" + temp);
			
			// Each delete removes every row for that url, whatever its storage type.
			for(String url : deleteList){
				String[] selectionArgs = { url };
				mDBProvider.delete(CACHE_TABLE, selection, selectionArgs);
			}
		} catch (Exception ex) {
			Log.e(TAG,"Exception:" + ex.toString());
		}
	}
}
