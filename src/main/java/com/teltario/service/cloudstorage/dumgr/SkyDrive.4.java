package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SkyDrive transfers built on a Live Connect client; hash checks run off the UI thread and their
 * results are acted on in onPostExecute.
 */
public class SkyDrive extends CloudBase {
	
	private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * One worker thread, so hash checks started through executeOnExecutor queue behind each other
	 * rather than running in parallel.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	
	private void downLoadTask(SkyDriveIOTask task) {
		
		
		// The casts below rely on this element order: access token String, expiry Date, refresh
		// token String; any other order throws ClassCastException.
		Object [] arry = createSkyDriveTokens(task.getGroupToken());
		
        LiveAuthClient auth = new LiveAuthClient(task.context, "YOUR_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        auth.getSession().setAccessToken((String)arry[0]);
        auth.getSession().setExpiresIn((Date)arry[1]);
        auth.getSession().setRefreshToken((String)arry[2]);
        LiveConnectSession session = auth.getSession();
        LiveConnectClient client = new LiveConnectClient(session);
        
        if(DBG){
			Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
				Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
				Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
				Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
				Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
				Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
				Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
				Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
				Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
			Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");
		}
		
        // An empty destination fails the task and drops its whole group so the next group can
        // start.
        if(task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0){
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
        }else if(isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath())){
        	Log.e("SkyDrive.java","executeDownLoadTask, external sdcard is Removed!");
        	sendOnTaskStateChanged(task.taskInfo, 2);
        	removeGroupAndStartNewOne(task.getGroup());
        }else{
        	File dstFile = new File(task.taskInfo.getDstPath());
        	// The destination path must have a parent; the parent is created for both files and
        	// directories.
        	String parent = dstFile.getParent();
			File pfile = new File(parent);
            if (!pfile.exists()){
            	if(task.getGroup().isExternalSdcard()){
            		Log.d("SkyDrive.java", "executeDownLoadTask createExternalSdcardFolders parentFile:"+pfile.getAbsolutePath());
            		createExternalSdcardFolders(pfile);
            	}else{
            		pfile.mkdirs();
            	}
            }
            
            if(task.taskInfo.isDirectory()){
				if(DBG){
					Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
					Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
					Log.d("SkyDrive.java", "  file.exists() = " + dstFile.exists());
					Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
				}
				if(!dstFile.exists()){
					if(task.getGroup().isExternalSdcard()){
						DocumentFile d = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getParentFile().getAbsolutePath());
				    	if(d != null){
				        	boolean isSuccess;
				    		DocumentFile documentFile = d.createDirectory(task.taskInfo.getFileName());
				    		if(documentFile == null){
				    			isSuccess = false;
				    		}else{
				    			isSuccess = true;
				    		}
				    		if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask isExternalSdcard isSuccess:"+isSuccess);
				    	}
					}else{
						boolean isSuccess = dstFile.mkdirs();
						if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
					}
				}else{
					if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
				}
				
				// Directory creation is only logged, and the task is marked 5 whether it succeeded
				// or not.
				task.setStatus(5, true);
				startNewTask(task);
        	}else{
        		//taskInfo is  not Directory
        		task.setStatus(1, true);
        		// Status 1 is set before this check, so a cancelled or paused task stays at 1.
        		if(task.isCancel() || task.isPause()) return;
        		
        		// A null result means there is no cache entry for this id, modification time and
        		// storage type, so the file is downloaded.
        		CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
        		if(cacheData == null){
        			Log.d("SkyDrive.java", "cacheData == null, begin to download");
        			executeDownloadFile(task, client);
        			return;
        		}
        		
        		if(DBG){
		    		Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
						Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
						Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
						Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
						Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
						if(cacheData.cachePath != null){
							File file = new File(cacheData.cachePath);
							Log.d("SkyDrive.java", "  File exist =" + file.exists());
						}
					Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
        		
	        	// files above 20 MB: verify the cached copy before using it
	        	if(task.taskInfo.size > 20971520L){
	        		// 20971520 = 20 × 1024 × 1024. Here the cached file itself is hashed; smaller
	        		// files instead hash the destination.
	        		executeDownLoad(task, client, cacheData);
	        		return;
	            }else{
	            	
	            	boolean isExitCache = false;
	            	
	                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){
	                	File cachefile = new File(cacheData.cachePath);
	                	if(cachefile.exists()){
	                		executeCheckDownLoad(task, cacheData);
	                		isExitCache = true;
	                	}
	                
	                }
	                // An entry whose path is empty or missing on disk counts as no cache.
	                if(!isExitCache){
	                	executeDownloadFile(task, client);
	                }
	            }
        	}
        }
		
	}

	// Compares the SHA-512 of the existing destination file with the cached hash
	private void executeCheckDownLoad(final SkyDriveIOTask task, final CacheData cacheData){
		// Kept on the task so it can be cancelled, and cleared once the result arrives.
		task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				File dstFile = new File(task.taskInfo.getDstPath());
				Log.d("SkyDrive.java","executeCheckDownLoad dstFile.getAbsolutePath():"+dstFile.getAbsolutePath());
				if(dstFile.exists()){
					DigestInputStream dstInputStream = null;
					String md5 = null;
					try{
						MessageDigest md = MessageDigest.getInstance("SHA-512");
						dstInputStream = new DigestInputStream(new FileInputStream(dstFile), md);
						// 262144 = 256 × 1024, a 256 KiB read buffer.
						byte[] input = new byte[262144];
						// read() returns -1 at end of file, so the loop stops there; a cancel
						// stops it early on purpose.
						while (dstInputStream.read(input)> 0) {
							if(isCancelled()){
								if(DBG) Log.d("SkyDrive.java", "222");
								break;
							}
						}
						
						byte[] digest = dstInputStream.getMessageDigest().digest();
						// equals() is exact, so cacheData.md5 must use the same hex form and
						// letter case that byteArrayToHex produces.
						md5 = byteArrayToHex(digest);
						if(DBG) Log.d("SkyDrive.java","md5:"+md5);
						
					} catch (NoSuchAlgorithmException e) {
						Log.e("SkyDrive.java","NoSuchAlgorithmException:"+e.toString());
					} catch (IOException e) {
						Log.e("SkyDrive.java","IOException:"+e.toString());
					} catch (Exception e) {
						Log.e("SkyDrive.java","Exception:"+e.toString());
					}finally {
						try {
							if(dstInputStream!=null)dstInputStream.close();
						} catch (Exception ignored) {}
					}
					
					// A null or empty stored hash never matches, and a failed or cancelled read
					// leaves a null or partial-file digest, so every failure path falls to the
					// copy.
					if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) result = true;
					
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) Log.d("SkyDrive.java", "executeCheckDownLoad result:"+result);
				task.executeCheckDownloadOperation = null;
				
				// A cancel or pause during hashing drops the result, leaving the task as it was.
				if(task.isCancel() || task.isPause()) return;
				
				if(result){
					// The destination already matches the cache, so full size is reported as
					// progress without copying.
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				}else{
					executeCopyTask(task, cacheData.cachePath);
				}
			}
		};
		task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	// Checks the cached file's SHA-512 against the cached hash; copies it on match, downloads otherwise
	private void executeDownLoad(SkyDriveIOTask task, LiveConnectClient client, CacheData cacheData){
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				
				if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){
					File file = new File(cacheData.cachePath);
					if(file.exists()){
						Log.d("SkyDrive.java","executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
						DigestInputStream dstInputStream = null;
						String md5 = null;
						try{
							MessageDigest md = MessageDigest.getInstance("SHA-512");
							dstInputStream = new DigestInputStream(new FileInputStream(file), md);
							byte[] input = new byte[262144];
							while (dstInputStream.read(input)> 0) {
								if(isCancelled()){
									break;
								}
							}
							
							byte[] digest = dstInputStream.getMessageDigest().digest();
							md5 = byteArrayToHex(digest);
							if(DBG) Log.d("SkyDrive.java","md5:"+md5);
							
						} catch (NoSuchAlgorithmException e) {
							Log.e("SkyDrive.java",e.toString());
						} catch (IOException e) {
							Log.e("SkyDrive.java",e.toString());
						} catch (Exception e) {
							Log.e("SkyDrive.java",e.toString());
						}finally {
							try {
								if(dstInputStream!=null)dstInputStream.close();
							} catch (Exception ignored) {}
						}
						
						if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) return true;
						
					}
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) Log.d("SkyDrive.java", "executeDownLoad result:"+result);
				task.executeDownloadOperation = null;
				if(!task.isCancel() && !task.isPause()){
					if(result){
						executeCopyTask(task, cacheData.cachePath);
					}else{
						// Any mismatch, a missing cache file or a hashing error falls back to a
						// full download.
						executeDownloadFile(task, client);
					}
				}
			}
		};
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
}
