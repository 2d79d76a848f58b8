package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Download backend for AsusWebStorage; every background step of a task is queued on
 * mIOTaskExecutor.
 */
public class AsusWebStorage extends CloudBase {
    /**
     * Single thread, so the metadata fetch, the hash checks and any other operations queued here
     * run one after another, never in parallel.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private AsusWebStorageIOTask mCurTask;
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Handles one download task. It makes sure the parent folder exists and creates directories
     * directly. For a file, it fetches the server's modified time, then chooses between a cache
     * check, cache verification and a download.
     */
    private void downLoadTask(AsusWebStorageIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        Log.d("AsusWebStorage.java","executeDownLoadTask DstPath : " + dstPath + " filename:" + task.taskInfo.getFileName());
        // Fails before touching the disk: error 104 and status 6 end the task, and its group is
        // removed.
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The group is dropped with state 2 reported; no error code is set on the task.
        if (isExternalSdcardRemoved(task.context, dstPath)){
            Log.e("AsusWebStorage.java","executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File dirFile = new File(dstPath);
        String folderPath = dirFile.getParent();
        File folder = new File(folderPath);
        // The parent must exist before the file or directory can be created in it. External SD
        // card paths go through createExternalSdcardFolders; others use mkdirs.
        if(!folder.exists()){
            if(task.getGroup().isExternalSdcard()){
                Log.d("AsusWebStorage.java","executeDownLoadTask createExternalSdcardFolders parentFile:" +folder.getAbsolutePath());
                createExternalSdcardFolders(folder);
            }else{
                folder.mkdirs();
            }
        }

        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  file.exists() = " + dirFile.exists());
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }

            // Failure to create the directory is only logged; the task is marked status 5 either
            // way. Nothing is downloaded for a directory.
            if (!dirFile.exists()) {
                if(task.getGroup().isExternalSdcard()){
                    SAFUtils saf = SAFUtils.getSAFUtilsInstance();
                    DocumentFile sf = saf.getDocFileFromPath(dirFile.getParentFile().getAbsolutePath());
                    boolean isSuccess = false;
                    if (sf != null) {
                        if (sf.createDirectory(task.taskInfo.getFileName()) != null) {
                            isSuccess = true;
                        }
                        if(DBG) Log.d("AsusWebStorage.java","executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                    }

                }else{
                    boolean isSuccess = dirFile.mkdirs();
                    if(DBG) Log.d("AsusWebStorage.java","executeDownLoadTask isSuccess:" + isSuccess);
                }              
            } else {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoadTask file.exists()");
                }
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // Without a config no request can be made, so the task ends with error 4 and its group
            // is removed.
            final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
            if (apiCfg == null) {
                Log.e("AsusWebStorage.java","apiCfg == null");
                task.taskInfo.setErrorCode(4);
                task.setStatus(6, true);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            } else {
                // Status 1 is set before the background fetch is queued.
                task.setStatus(1, true);
                task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                    private int errorCode;
                    private String errorString;
                    @Override
                    protected Boolean doInBackground(Void... vals) {
                        boolean result = false;
                        String lastModify = null;
                        if(DBG) {
                            Log.d("devtest","getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                        }
                        if (task.taskInfo.getTryCounter() != 0) {
                            try {
                                // Linear backoff before each retry: tryCounter 1 waits 2000 ms, 3
                                // waits 6000 ms, and the last retry at 6 waits 12000 ms. Six
                                // retries add 42 s of waiting in all.
                                Thread.sleep(task.taskInfo.getTryCounter()*2000);
                            } catch (InterruptedException e) {
                                Log.e("AsusWebStorage.java","getModifiedTimeOperation error:" + e.toString());
                                errorCode = 999;
                                return result;
                            }catch (Exception e1){
                                Log.e("AsusWebStorage.java","getModifiedTimeOperation Exception error:" + e1.toString());
                                errorCode = 999;
                                return result;
                            }
                        }
                        String xml = new String();
                        xml +="<getentryinfo><token>";
                        xml +=apiCfg.token;
                        xml +="</token><isfolder>";
                        // Always false here, since only non-directory tasks reach this branch.
                        xml +=task.taskInfo.isDirectory;
                        xml +="</isfolder><entryid>";
                        xml +=task.taskInfo.fileId;
                        xml +="</entryid></getentryinfo>";
                        HttpHelper httpOperation=new HttpHelper();
                        try {
                            // Asks the info relay for the entry's metadata to obtain its last
                            // write time.
                            HttpResponse response=httpOperation.doPost("https://" +apiCfg.infoRelay + "/fsentry/getentryinfo/",xml);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                InputStream is = null;
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                // Entity references stay as nodes instead of being replaced by
                                // their expansion.
                                factory.setExpandEntityReferences(false);
                                DocumentBuilder mDocBuilder = factory.newDocumentBuilder();
                                is=response.getEntity().getContent();
                                Document doc = mDocBuilder.parse(is);
                                Element root = doc.getDocumentElement();
                                NodeList nodeList = root.getElementsByTagName("status");
                                // Success needs exactly one status element whose text is "0". Any
                                // other status leaves result false with errorCode unchanged, and
                                // onPostExecute takes the error path.
                                if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0")) {
                                    String disBase64 = root.getElementsByTagName("display").item(0).getTextContent();
                                    String display = new String(Base64.decodeFast(disBase64), "UTF8");
                                    if (root.getElementsByTagName("lastwritetime").item(0) != null) {
                                        lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                                        
                                    }else {
                                        // the modified time is embedded in the attribute text, plain or URL-encoded
                                        String attrytivute = root.getElementsByTagName("attribute").item(0).getTextContent();
                                        if(DBG) Log.d("AsusWebStorage.java","ATTRIBUTE: " + attrytivute);
                                        int start = -1;
                                        int end = -1;
                                        String temp = null;
                                        if (attrytivute.contains("<lastwritetime>")) {
                                            start = attrytivute.indexOf("<lastwritetime>");
                                            temp = "<lastwritetime>";
                                        } else if (attrytivute.contains("%3Clastwritetime%3E")) {
                                            start = attrytivute.indexOf("%3Clastwritetime%3E");
                                            temp = "%3Clastwritetime%3E";
                                        }

                                        if (attrytivute.contains("</lastwritetime>")){
                                            end = attrytivute.indexOf("</lastwritetime>");
                                        } else if (attrytivute.contains("3C%2Flastwritetime%3E")) {
                                            end = attrytivute.indexOf("3C%2Flastwritetime%3E");
                                        }

                                        if(start != -1 && end != -1){
                                            // Adds the tag length to skip the opening tag and keep
                                            // only the text between the markers. Example: in
                                            // "x<lastwritetime>123</lastwritetime>", start is 1,
                                            // the tag is 15 chars and end is 19, giving "123". If
                                            // either marker is missing, lastModify stays null.
                                            lastModify = attrytivute.substring(temp.length() + start, end);
                                        }
                                    }
                                    Log.d("AsusWebStorage.java","lastModify: " + lastModify);
                                    result = true;
                                }
                            } else {
                                errorCode = awsErrorConvert(response.getStatusLine().getStatusCode());
                                return false;
                            }                            
                        } catch (Exception e) {
                            errorCode = 999;
                            errorString = e.getMessage();
                        }finally{
                            httpOperation.shutDown();
                        }
                        // Reached after a 200 reply or a caught exception, but not after a non-200
                        // reply, which returns early and keeps the previously stored time. A null
                        // here still overwrites that time.
                        task.taskInfo.setLastModifidTime(lastModify);
                        return result; 
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Cleared before the cancel/pause check so a finished operation is never
                        // left attached to the task.
                        task.getModifiedTimeOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }
                        if (result) {
                            // The lookup uses the file id, the modified time just fetched and the
                            // storage type.
                            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
                                    task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                            if (cacheData == null) {
                                Log.d("AsusWebStorage.java","cacheData == null, begin to download");
                                executeDownloadFile(task, apiCfg);
                            } else {
                              if (DBG) {
                                  Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                  Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                                  Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                                  Log.d("AsusWebStorage.java", "  cachePath = " + cacheData.cachePath);
                                  Log.d("AsusWebStorage.java", "  time = " + task.taskInfo.getLastModifidTime());
                                  Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                              }
                              // 1024*1024*20 = 20,971,520 bytes. Above this, the cache file itself
                              // is checked against its stored hash. At or below it, the existing
                              // destination file is compared instead.
                              if (task.taskInfo.size > 1024*1024*20) {//file too big, not cached
                                  executeDownLoad(task, apiCfg, cacheData);
                              }else {
                                  if (cacheData.cachePath == null 
                                          || cacheData.cachePath.length() <= 0
                                          || !new File(cacheData.cachePath).exists()) {
                                      executeDownloadFile(task, apiCfg);
                                  } else {
                                      executeCheckDownLoad(task, cacheData);
                                  }                            
                              }

                            }
                        } else {
                            if(DBG) Log.d("devtest","getModifiedTimeOperation errorCode:" + errorCode);
                            if (isNetworkConnected(task.context) && awsErrorConvert(errorCode) == 999) {
                                // At most six retries after the first attempt, and only while the
                                // network is up and the error converts to 999. The retry goes
                                // through mCurTask; if that is null, control falls through to the
                                // failure handling below.
                                if (task.taskInfo.tryCounter < 6) {
                                    if(DBG) Log.d("devtest","getModifiedTimeOperation tryCounter:" +task.taskInfo.tryCounter);
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if(DBG) Log.d("devtest","getModifiedTimeOperation try again!");
                                        mCurTask.resume();
                                        executeTask(mCurTask, true); 
                                        return;    
                                    }                              
                                }
                            }
                            // Reset so that a later run of this task starts again without a
                            // backoff delay.
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            // Only fatal errors drop the whole group; otherwise the task is left
                            // in status 6 and no new task is started here.
                            if(isFatalError(errorCode)){
                                removeGroupAndStartNewOne(task.getGroup());
                            }
                        }
                    }
                };
                task.getModifiedTimeOperation.executeOnExecutor(mIOTaskExecutor);

            }  
        }
    }

    /**
     * Hashes the existing destination file and compares it with the cached hash to decide whether
     * a copy from the cache is needed.
     */
    private void executeCheckDownLoad(AsusWebStorageIOTask task, CacheData cacheData) {

        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... vals) {
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("AsusWebStorage.java","executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                // With no destination file there is nothing to compare, so onPostExecute copies
                // from the cache.
                if(!dstFile.exists()) return false;
                MessageDigest md = null;
                DigestInputStream dis = null;
                String resultString = null;
                try {
                    // Despite the md5 names, the digest is SHA-512. cacheData.md5 must hold the
                    // SHA-512 hex of the file for the comparison to succeed.
                    md = MessageDigest.getInstance("SHA-512");
                    dis = new DigestInputStream(new FileInputStream(dstFile), md);
                    // 262144 bytes = 256 KiB per read.
                    byte[] buff = new byte[262144];
                    while (dis.read(buff) > 0) {
                        // Stopping early leaves a digest of only the bytes read so far.
                        if(isCancelled()){
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "222");
                            }
                            break;
                        }
                    }
                    byte [] checksum = dis.getMessageDigest().digest();
                    resultString = byteArrayToHex(checksum);
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "md5:" + resultString);  
                    }

                } catch (NoSuchAlgorithmException e) {
                    Log.e("AsusWebStorage.java","NoSuchAlgorithmException:" + e.toString());
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java","IOException:" + e.toString());
                }catch (Exception e2){
                    Log.e("AsusWebStorage.java","Exception:" + e2.toString());
                }
                finally{
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }

                }
                // A missing or empty cached hash always counts as a mismatch.
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(resultString)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeCheckDownLoad result:" + result);  
                }
                task.executeCheckDownloadOperation = null;
                // Pause or cancel ends the chain here without further status changes.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                // The destination already matches the cached hash, so progress is reported as
                // complete and no copy is made. On a mismatch the cached file goes through
                // executeCopyTask.
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    executeCopyTask(task, cacheData.cachePath); 
                }
            }
        };

        task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Used for files over 20 MiB. It checks the cache file against its stored hash, then either
     * copies it or downloads the file afresh.
     */
    private void executeDownLoad(AsusWebStorageIOTask task, final ApiConfig apiCfg, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... vals) {
                // Without a cache file there is nothing to verify, so onPostExecute downloads from
                // the server.
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                        || !new File(cacheData.cachePath).exists()){
                    return false;                
                }
                Log.d("AsusWebStorage.java","executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                MessageDigest md = null;
                DigestInputStream dis = null;
                String resultString = null;                
                try {
                    md = MessageDigest.getInstance("SHA-512");
                    dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    byte[] buff = new byte[262144];
                    while (dis.read(buff) > 0) {
                        if(isCancelled()){
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "222");
                            }
                            break;
                        }
                    }
                    byte [] checksum = dis.getMessageDigest().digest();
                    resultString = byteArrayToHex(checksum);
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "md5:" + resultString);  
                    }

                } catch (NoSuchAlgorithmException e) {
                    Log.e("AsusWebStorage.java","NoSuchAlgorithmException:" + e.toString());
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java","IOException:" + e.toString());
                }catch (Exception e2){
                    Log.e("AsusWebStorage.java","Exception:" + e2.toString());
                }
                finally{
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }

                }
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(resultString)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoad result:" + result);  
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                // A cache file matching its stored hash is copied to the destination; a mismatch
                // or read error falls back to a full download.
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, apiCfg);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
