package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Manages queued uploads for this cloud type. Groups that may only run on Wi-Fi and all other
 * groups sit in two separate queues, and each queue starts its own first group.
 */
public class AsusWebStorage extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    /**
     * One thread runs both the add-task AsyncTasks and the DB cleanup, so they happen one at a
     * time and in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private AsusWebStorageIOTask mCurTask;

    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * The account string from upload() is what gets passed in as the token.
         */
        public AsusWebStorageTaskInfoGroup(Context context, String id, String token) {
            super(context, AsusWebStorage.this.getCloudType(), id);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Checks the request, then builds the group on mAddTaskExecutor. Each failed check answers
     * through sendOnAddTaskError with code 5 and queues nothing.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d("AsusWebStorage.java", "upload");

        Bundle data = msg.getData();
        // Without the class loader set, getParcelable cannot unmarshal the MsgObj parcelable from
        // the bundle.
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("AsusWebStorage.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto,
                    1, 5,
                    "Invalid MsgObj");
        } else {
            final String account = (String) msgObj.getStorageObj().getAccount();
        	if (account == null) {
            	Log.e("AsusWebStorage.java", "account == null");
                sendOnAddTaskError(msgObj, replyto,
                        1, 5,
                        "Invalid account");
        	} else {
	            final ApiConfig apiCfg = createApiConfig(account);
	            if (apiCfg == null) {
	                Log.e("AsusWebStorage.java", "apiCfg == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        1, 5,
	                        "Invalid token");
	            } else if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0)
	            {
	                Log.e("AsusWebStorage.java", "msgObj.getFileObjFiles() == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        1, 5,
	                        "Invalid fileObj");
	            }
	            else if (msgObj.getFileObjPath() == null) {
	                Log.e("AsusWebStorage.java", "msgObj.getFileObjPath() == null");
	                sendOnAddTaskError(msgObj, replyto,
	                        0, 5,
	                        "Invalid fileObj");
	            } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0 ) {
	                Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
	                sendOnAddTaskError(msgObj, replyto,
	                        0, 5,
	                        "Invalid fileObj");
	            } else {
	                AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup> addTask = new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {
	                    private int errorCode;
	                    private String errorString;

	                    @Override
	                    protected AsusWebStorageTaskInfoGroup doInBackground(
	                            Void... params) {
	                        // Step 1. Create Group and default parameters.
	                        AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(
	                        		context, TaskInfoGroup.createGroupId(), account);
	                        newGroup.setAppName(msgObj.getAppName());
                            newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
	                        newGroup.setNetType(msgObj.getNetType());
	                        newGroup.setAccountName(msgObj.getStorageObj()
	                                .getStorageName());
	                        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

	                        if(DBG) Log.d("AsusWebStorage.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", netType:" + newGroup.getNetType() + ", isShowNotification:" + msgObj.isShowNotificationBar());

	                        // Step 2. Process each elements of files that want
	                        // to upload.
	                        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
	                        MsgObj.FileObj targetfile = msgObj.getFileObjPath();
	                        final String msgId = msgObj.getMsgId();
				// ask the service for the account's max file size
	                        long maxFileSize = 0;
	                        // The request body carries the current time in milliseconds since the
	                        // epoch.
	                        String xml = "<getinfo><userid>"
	                                + msgObj.getStorageObj().getStorageName()
	                                + "</userid><token>"
	                                + apiCfg.token
	                                + "</token><time>"
	                                + System.currentTimeMillis()
	                                + "</time></getinfo>";
	                        //http post
	                        HttpHelper httpHelper = new HttpHelper();
	
	                        try {
	                            // Any failure from here to the end of the try block sets errorCode
	                            // 999 with the exception message and drops the group. The finally
	                            // block still shuts down the helper.
	                            HttpResponse getinfoResponse = httpHelper.doPost("https://" + apiCfg.ServiceGateway + "/member/getinfo/", xml);
	                            if (getinfoResponse.getStatusLine()
	                                    .getStatusCode() == 200) {
	                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                                try {
	                                    // This rejects DOCTYPE declarations, so the response
	                                    // cannot declare entities. A parser that lacks the feature
	                                    // throws, the exception is ignored, and only disabling
	                                    // entity expansion applies.
	                                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	                                } catch (ParserConfigurationException e) {}
	                                factory.setExpandEntityReferences(false);
	                            	DocumentBuilder mDocBuilder = factory
	    	                                .newDocumentBuilder();
	    	                        Document doc = mDocBuilder.parse(getinfoResponse
	    	                                .getEntity().getContent());
	    	                        Element element = doc.getDocumentElement();
	
	    	                        // The limit is read only when there is exactly one status
	    	                        // element and its text is "0". Otherwise maxFileSize stays 0.
	    	                        if (element.getElementsByTagName("status")
	    	                                .getLength() == 1
	    	                                && element
	    	                                        .getElementsByTagName("status")
	    	                                        .item(0).getTextContent()
	    	                                        .equals("0")) {
	    	                            // Extract <package>
	    	                            Element packageElement = (Element) element
	    	                                    .getElementsByTagName("package")
	    	                                    .item(0);
	
	    	                            // Extract <maxfilesize>
	    	                            NodeList childNode = packageElement
	    	                                    .getElementsByTagName("maxfilesize");
	    	                            String value = childNode.item(0).getFirstChild()
	    	                                    .getNodeValue();
	                                    if(value!=null && value.length()!=0)
	                                    {
		    	                            try {    	                          
		    	                            	// The service reports the limit in megabytes. For
		    	                            	// example, "500" becomes 500*1024*1024 = 524288000
		    	                            	// bytes. If the value fails to parse, the limit
		    	                            	// stays 0, which means no limit.
		    	                            	maxFileSize = Long.parseLong(value)*1024*1024;
		    	                            } catch (Exception e) {}
	    	                             }
	                            }
	                        } else {
	                            	// Any non-200 reply ends the request with the converted error
	                            	// code, before any task is built.
	                            	errorCode = awsErrorConvert(getinfoResponse.getStatusLine().getStatusCode());
	                                errorString = "get maxfilesize error";
	                                return null;	
	                            }
	                        } catch (Exception e) {
	                            errorCode = 999;
	                            errorString = e.getMessage();
	 						return null;
	
	                        } finally { httpHelper.shutDown();}

	                        FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
	                        // Only entries directly under this parent, which are the top-level
	                        // selections, get the target folder as their destination.
	                        String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

	                        for (File file : expandFilesInfo.expandfiles) {
	                            AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(
	                                    1, newGroup);

	                            // The B_FolderInfo and B_FileInfo built below are not attached to
	                            // taskInfo. Only files get the timestamp attribute XML.
	                            if (file.isDirectory()) {
	                                B_FolderInfo fo = new B_FolderInfo();
	                                fo.setId(file.getAbsolutePath());
	                                fo.setDisplay(file.getName());
	                                fo.setCreatedtime(String.valueOf(file.lastModified()));
	
	                                if(DBG) Log.d("AsusWebStorage.java", "upload isDirectory file.getName():" + file.getName());
	                            } else {
	                                B_FileInfo fo = new B_FileInfo();
	                                fo.setId(file.getAbsolutePath());
	                                fo.setDisplay(file.getName());
	                                fo.setSize(file.length());
	                                fo.setCreatedtime(String.valueOf(file.lastModified()));
	                                
	                                taskInfo.setAttribute(toXml(file));
	                                
	                                if(DBG) Log.d("AsusWebStorage.java", "upload not dir file.getName():" + file.getName());
	                            }
	
	                            taskInfo.setFileName(file.getName());
	                            taskInfo.setSrcPath(file.getAbsolutePath());
	                            taskInfo.setDirectory(file.isDirectory());
	                            taskInfo.setParentPath(file.getParent());
	                            taskInfo.setMsgObj(msgObj);
	                            taskInfo.setCopyDir(targetfile);
	                            taskInfo.setCopyfile(copyFileObj);
	                            taskInfo.setMsgId(msgId);
	                            taskInfo.setReplyto(replyto);
                                taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
	
	                            if (taskInfo.getParentPath().equals(
	                                    topFileParentPath)) {
	                                // get root target path
	                                taskInfo.setDstPath(targetfile.getFileId());
	                            }
	                            // apply size limit to files, not for directories
	                            if (!file.isDirectory()){
		    	                if(DBG) Log.d("AsusWebStorage.java", "size:"+file.length()+"B, maxFileSize:"+maxFileSize+"B");
		                            // A single file over the limit rejects the whole request with
		                            // 6013. The return happens before any DB write, so nothing is
		                            // stored. Directories are never size-checked and get no size.
		                            if (maxFileSize != 0
		                                    && file.length() > maxFileSize) {
		                                errorCode = 6013;
		                                errorString = "file size exceeds the account limit";
		                                return null;
		                            } else
		                            {
		                            taskInfo.setSize(file.length());	
		                            }
	                            }
	
	                            String apptmpDirPath = context.getCacheDir().getAbsolutePath();
	                            taskInfo.setTmpPath(apptmpDirPath);
	                            newGroup.addTask(taskInfo);
	
	                        }

                            Log.d("AsusWebStorage.java", "upload newGroup.getCount():" + newGroup.getCount());
	                        // Step 3. Return new group or error.
	                        if (newGroup.getCount() > 0) {
                                // Only the first task's source path decides whether the group is
                                // dropped because the external card is gone.
                                String first_srcPath = newGroup.getChildAt(0).srcPath;
                                if(isExternalSdcardRemoved(context, first_srcPath)) {
                                    Log.e("AsusWebStorage.java", "upload, external sdcard is Removed!");
                                    return null;
                                }

	                            // The group is rewound to its first task before it is persisted,
	                            // so the stored position and currentTask() in onPostExecute both
	                            // start at task 0.
	                            newGroup.moveToFrist();
	                            newGroup.setTotalFileSize(expandFilesInfo.totalSize);
	                            // Wirte to Local DB
	                            writeTaskToDB(newGroup);
	                            writeGroupToDB(newGroup);
	                            return newGroup;
	                        } else {
	                            errorCode = 999;
	                            errorString = "empty group";
	                            return null;
	                        }

	                    }

	                    @Override
	                    protected void onPostExecute(
	                            final AsusWebStorageTaskInfoGroup result) {
	                        // A null result covers every failure in doInBackground, and errorCode
	                        // and errorString carry whatever was set there.
	                        if (result == null) {
	                        		Log.e("AsusWebStorage.java", "upload, result is null");
	                        		sendOnAddTaskError(msgObj, replyto,
	                                    1, errorCode,
	                                    errorString);
	                        } else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
	                            // The group was already written to the DB. If its account
	                            // disappeared meanwhile, the group and its tasks are removed on
	                            // the same single executor, so the removal follows the write.
	                            mAddTaskExecutor.execute(new Runnable() {
	                                @Override
	                                public void run() {
	                                    removeGroupFomeDbByUUID(result.getUuid());
	                                    removeTaskByGroupUUId(result.getUuid());
	                                }
	                            });
	                            sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                            } else {

	                            // Each flag has to be sampled before the new group is added. A
	                            // group starts only if its queue was empty beforehand. Otherwise
	                            // it waits behind the queue's running group.
	                            boolean bShouldRun = false, bShouldRun_onlyWifi = false;
	                            // Initialize executable status
	                            if (mTaskInfoGroupsList.size() == 0) {
	                                bShouldRun = true;
	                            }
	
	                            if (mOnlyWifiGroupsList.size() == 0) {
	                            	bShouldRun_onlyWifi = true;
	                            }
	                            
	                            Log.d("AsusWebStorage.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
	                            
	                            // Filter network type
	                            if(result.getNetType() == 1) {
	                            	mOnlyWifiGroupsList.add(result);
	                            } else {
	                            	mTaskInfoGroupsList.add(result);
	                            }
	
	                            // Executing task handle
	                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
	                                mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo) result.currentTask());
	                                Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
	                                // A task already marked paused is not started. Its paused
	                                // state (3) is re-reported instead.
	                                if(!mCurTask.isPause()) {
	                                    executeUploadTask(mCurTask);
	                                } else {
	                                    mCurTask.setStatus(3, true);
	                                }
	                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
	                                mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo) result.currentTask());
	                                Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
	                                if(!mCurTask.isPause()) {
	                                	// Without Wi-Fi, the group stays queued and the user is
	                                	// shown a toast. Nothing is executed.
	                                	if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
	                                    executeUploadTask(mCurTask);
	                                	} else {
	                                		DownloadAndUploadManager.getInstance().showToast();
	                                	}
	                                } else {
	                                    mCurTask.setStatus(3, true);
	                                }
	                            } else {
	                                Log.d("AsusWebStorage.java", "upload add new task");
	                                // The new group is only queued here, and state 7 is reported
	                                // for its first task.
	                                sendOnTaskStateChanged(result.currentTask(),
	                                        7);
	
	                                // A current task that failed is retried when a new group
	                                // arrives. A paused one has its state reported again.
	                                if (mCurTask != null
	                                        && mCurTask.taskInfo.isError()) {
	                                    executeTask(mCurTask, true);
	                                } else if(mCurTask != null
                                        && mCurTask.taskInfo.status == 3){
                                    mCurTask.setStatus(3, true);
	                                }
	                            }
                	        }
	                    }
	                };
	
	                addTask.executeOnExecutor(mAddTaskExecutor);
	            }
	        }
        }
    }

    /**
     * Writes three sibling elements that all hold the file's last-modified time in milliseconds.
     * For example, 1234 gives
     * <creationtime>1234</creationtime><lastaccesstime>1234</lastaccesstime><lastwritetime>1234</lastwritetime>.
     * There is no root element and no declaration, because startDocument is never called.
     */
    private String toXml(File file)
    {
    	String xmlStr = "";
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = null;
    	try
    	{
    		writer = new StringWriter();
    		serializer.setOutput(writer);
    		//LastWriteTime /CreationTime /lastaccess
    		serializer.startTag("", "creationtime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "creationtime");
    		serializer.startTag("", "lastaccesstime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "lastaccesstime");
    		serializer.startTag("", "lastwritetime");
    		serializer.text(file.lastModified()+"");
    		serializer.endTag("", "lastwritetime");
    		serializer.endDocument();
    		xmlStr = writer.toString();
    	}
    	catch (Exception e)
    	{
		e.printStackTrace();
    	}
        // If serialization throws, an empty string is returned.
        return xmlStr;
    }
}
