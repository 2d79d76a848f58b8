package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {

    /**
     * These scopes are set on every session rebuilt from stored tokens.
     */
    public static final String[] SCOPES = new String[] {
        "wl.signin",
        "wl.basic",
        "wl.offline_access",
        "wl.skydrive_update",
        "wl.contacts_create"
    };

    private Handler mCloudStorageHandler;
    private Context mContext;

    static final String[] FILE_EXT_MUSIC = {
            ".mp3"
            , ".m4a"
            , ".mid"
            , ".xmf"
            , ".ogg"
            , ".wav"
            , ".amr"
            , ".flac"
        };
    static final String[] FILE_EXT_IMAGE = {
            ".jpg"
            , ".gif"
            , ".png"
            , ".jpeg"
            , ".bmp"
            , ".tif"
        };
    static final String[] FILE_EXT_VIDEO = {
            ".avi"
            , ".mp4"
            , ".mpeg"
            , ".mpg"
            , ".m4v"
            , ".mov"
            , ".mkv"
            , ".vob"
            , ".vcd"
            , ".svcd"
            , ".rm"
            , ".rmvb"
            , ".divx"
            , ".wmv"
            , ".3gp"
            , ".3gpp"
            , ".flv"
        };

    private void searchAllMediaFile(MsgObj msgObj, Messenger msg) {
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        // Without stored tokens no session can be built, so the request is answered at once with
        // error 4.
        if (null == tokens) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("SkyDriveService", "---------\terrMsg: 4 ---------");
            sendErrMsg(msgObj, msg, 119, 4);
            return;
        }
        LiveAuthClient aClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
        // The session is rebuilt from the stored tokens. The scopes and token order must match
        // what createSkyDriveTokens returns: access token, expiry, then refresh token.
        aClient.getSession().setScopes(Arrays.asList(SCOPES));
        aClient.getSession().setAccessToken((String) tokens[0]);
        aClient.getSession().setExpiresIn((Date) tokens[1]);
        aClient.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = aClient.getSession();
        LiveConnectClient client = new LiveConnectClient(session);

        // A non-numeric argument throws NumberFormatException here, before any reply is sent.
        int type = Integer.valueOf(msgObj.getArgument());

        String path = "me/skydrive/search?limit=200&q=";

        // Argument 101 selects music, 102 selects images and 103 selects videos. Any other value
        // leaves FILE_EXT null and is answered with error 5.
        String[] FILE_EXT = null;
        switch (type) {
            case 101:
                FILE_EXT = FILE_EXT_MUSIC;
                break;
            case 102:
                FILE_EXT = FILE_EXT_IMAGE;
                break;
            case 103:
                FILE_EXT = FILE_EXT_VIDEO;
                break;
            default:
                break;
        }
        if(FILE_EXT == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
            MyLog.w("SkyDriveService", "---------\terrMsg: 5 ---------");
            sendErrMsg(msgObj, msg, 119, 5);
            return;
        }
        int pageNum = 0;
        
        HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
        String realRootParentId = null;
        String errorRootParentId = null;
        // Each extension is a separate search with its own paging that starts from offset 0. All
        // of them share one reply stream to the caller.
        for (int j = 0; j < FILE_EXT.length; ++j) {
            String searchPath = path + FILE_EXT[j];
            int offset = 0;            
            boolean hasNewPage;
            do {    
                MyLog.d("SkyDriveService", "start---j: "+ j, false);   
                boolean dataNull = false;
                hasNewPage = false;
                String errMsg = null;
                short resultCode = -1;
                // A fresh reply object is built for every page, so files from one page never carry
                // over into the next.
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setArgument(msgObj.getArgument());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                int tempnum = 0;
                try {
                    String searchPathForPage = searchPath + "&offset=" + offset;
                    MyLog.d("SkyDriveService", "j: "+ j + "; searchPathForPage: " + searchPathForPage, false);            

                    JSONObject jobj = client.get(searchPathForPage).getResult();
                    // A response with an "error" object leaves resultCode at -1, so this page is
                    // reported as failed with the server's error code.
                    if (jobj.has("error")) { // error!
                        JSONObject errorObj = jobj.optJSONObject("error");
                        String msgStr = errorObj.optString("message");
                        String code = errorObj.optString("code");
                        errMsg = code;
                        MyLog.e("SkyDriveService", code + ": " + msgStr);
                    } else {
                        JSONObject paging = jobj.optJSONObject("paging");
                        JSONArray dataArray = jobj.optJSONArray("data");
                        // a full page of 200 results means another page may follow
                        if(dataArray != null && dataArray.length() == 200){
                            hasNewPage = true;
                        }
                        if(dataArray != null && dataArray.length()>0){
                            MyLog.d("SkyDriveService", "size: "+dataArray.length(), false);
                            List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
                            for(int i=0; i<dataArray.length(); ++i){
                                SkyDriveFile sobj = SkyDriveFile.create(dataArray.optJSONObject(i));

                                // The search can return items whose names do not hold the
                                // extension, so only names that contain it are kept. This is a
                                // substring test: ".3gp" and ".rm" also appear in ".3gpp" and
                                // ".rmvb" names, so such files pass the filter for both entries.
                                if(sobj.getName().contains(FILE_EXT[j])){
                                    boolean isDir = SkyDriveFileUtility.isSkyDriveDirectory(sobj);
                                    String lastModifiedTime = sobj.getUpdatedTime();
                                    // The pattern's Z expects an offset such as +0000. If parsing
                                    // fails, the times that were not yet parsed stay 0, so a bad
                                    // created time still keeps an already-parsed modified time.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    long lastModiTimeLong = 0;
                                    String createTime = sobj.getCreatedTime();
                                    long createTimeLong = 0;
                                    try {
                                        Date lastDate = dateFormat.parse(lastModifiedTime);
                                        if(lastDate == null) {
                                            lastModiTimeLong = 0;
                                        } else {
                                            lastModiTimeLong = lastDate.getTime();
                                        }
                                        
                                        Date createDate = null;
                                        createDate =  dateFormat.parse(createTime);
                                        if(createDate == null) {
                                            createTimeLong = 0;
                                        } else {
                                            createTimeLong = createDate.getTime();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Directories get "DWR" and files get "-WR". The modified time
                                    // is 0 when it could not be parsed.
                                    MsgObj.FileObj addFile = new MsgObj.FileObj(sobj.getName(), "", isDir, sobj.getSize(), lastModiTimeLong, isDir ? "DWR" : "-WR", false);
                                    addFile.setFileId(sobj.getId());
                                    String parentId = sobj.getParentId();
                                    // errorRootParentId is null until a resource_not_found
                                    // fallback has run, so no remapping happens before then. Only
                                    // the latest remapping is kept, and it applies to every later
                                    // file, page and extension.
                                    if(parentId.equals(errorRootParentId))
                                        parentId = realRootParentId;
                                    addFile.setParentId(parentId);
                                    addFile.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(sobj) != null);
                                    addFile.setMimeType(FileUtility.getMimeType(sobj.getName()));
                                    String thumbnailUri;
                                    // Photos use their normal-size source as the thumbnail URI.
                                    // Other types use the item's thumbnail URL.
                                    if (sobj.getType().equals("photo")) {
                                        thumbnailUri = SkyDriveFileUtility.getNormalSource(sobj);
                                    } else {
                                        thumbnailUri = sobj.getThumbnailUrl();
                                    }
                                    addFile.setThumbnailUri(thumbnailUri);
                                    if (sobj.getType().equals("photo")) {
                                        MsgObj.ImageObj image = new MsgObj.ImageObj(sobj.getWidth(), sobj.getHeight());
                                        image.setCameraMake(sobj.getCameraMake());
                                        image.setCameraModel(sobj.getCameraModel());

                                        // Location data is copied only when the raw item has a
                                        // "location" object.
                                        JSONObject locationObj = dataArray.optJSONObject(i).optJSONObject("location");
                                        if (null != locationObj) {
                                            SkyDriveFile.Location skyDriveLocation = sobj.getLocation();
                                            image.setLocationAltitude(skyDriveLocation.getAltitude());
                                            image.setLocationLatitude(skyDriveLocation.getLatitude());
                                            image.setLocationLongitude(skyDriveLocation.getLongitude());
                                        }

                                        addFile.setImage(image);
                                    } else if (sobj.getType().equals("audio")) {
                                        MsgObj.AudioObj audio = new MsgObj.AudioObj(sobj.getTitle(),sobj.getAlbum(),sobj.getArtist(),sobj.getDuration());
                                        addFile.setAudio(audio);
                                    }

                                    addFile.setCreateTime(createTimeLong);
                                    // The cache lives for the whole search, across pages and
                                    // extensions, so each parent is fetched at most once if its
                                    // lookup succeeds. Failed lookups are not stored and are
                                    // retried for every later file with that parent.
                                    Object[] parentInfo = parentInfoHashMap.get(parentId);
                                    if(parentInfo == null){
                                        // tempnum counts the parent fetches made for this page and
                                        // is only logged.
                                        tempnum++;
                                        try {
                                            JSONObject parentObject = client.get(parentId).getResult();
                                            if(parentObject.has("error")) {
                                                MyLog.e("SkyDriveService","error when get parent name");
                                                JSONObject errorObj = parentObject.optJSONObject("error");
                                                String errorCode = errorObj.optString("code");
                                                if(errorCode!= null && errorCode.equals("resource_not_found")) {
                                                    // parent not reachable: look up the file's actual parent and remember the mapping
                                                    try {
                                                        String fileId = addFile.getFileId();   
                                                        JSONObject fobj = client.get(fileId).getResult();
                                                        if(!fobj.has("error")){
                                                            String fparentId = fobj.optString("parent_id");
                                                            if(!fparentId.equals(parentId)){
                                                                errorRootParentId = parentId;
                                                                realRootParentId = fparentId;
                                                                addFile.setParentId(realRootParentId);
                                                                fobj = client.get(realRootParentId).getResult();
                                                                if(!fobj.has("error")) {
                                                                    String parentName = fobj.optString("name");
                                                                    String lastModifiedTime1 = sobj.getUpdatedTime();
                                                                    String createTime1 = sobj.getCreatedTime();
                                                                    long lastModiTimeLong1 = 0;
                                                                    long createTimeLong1 = 0;
                                                                    
                                                                    try {
                                                                        Date lastDate = dateFormat.parse(lastModifiedTime1);
                                                                        if(lastDate == null) {
                                                                            lastModiTimeLong1 = 0;
                                                                        } else {
                                                                            lastModiTimeLong1 = lastDate.getTime();
                                                                        }
                                                                        
                                                                        if(createTime1 != null) {
                                                                            Date createDate = null;
                                                                            createDate =  dateFormat.parse(createTime1);
                                                                            if(createDate == null) {
                                                                                createTimeLong1 = 0;
                                                                            } else {
                                                                                createTimeLong1 = createDate.getTime();
                                                                            }
                                                                        }
                                                                    } catch (ParseException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    parentInfo = new Object[]{parentName, lastModiTimeLong1, createTimeLong1};
                                                                    parentInfoHashMap.put(realRootParentId, parentInfo);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                String parentName = parentObject.optString("name");
                                                String lastModifiedTime1 = sobj.getUpdatedTime();
                                                String createTime1 = sobj.getCreatedTime();
                                                long lastModiTimeLong1 = 0;
                                                long createTimeLong1 = 0;
                                                
                                                try {
                                                    Date lastDate = dateFormat.parse(lastModifiedTime1);
                                                    if(lastDate == null) {
                                                        lastModiTimeLong1 = 0;
                                                    } else {
                                                        lastModiTimeLong1 = lastDate.getTime();
                                                    }
                                                    
                                                    if(createTime1 != null) {
                                                        Date createDate = null;
                                                        createDate =  dateFormat.parse(createTime1);
                                                        if(createDate == null) {
                                                            createTimeLong1 = 0;
                                                        } else {
                                                            createTimeLong1 = createDate.getTime();
                                                        }
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                parentInfo = new Object[]{parentName, lastModiTimeLong1, createTimeLong1};
                                                parentInfoHashMap.put(parentId, parentInfo);
                                            }
                                        } 
                                        catch(LiveOperationException ex) {
                                            ex.printStackTrace();
                                        }
                                        catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } 
                                    // Parent fields are set only when a lookup succeeded now or
                                    // earlier. Otherwise they are left unset on the file.
                                    if(parentInfo != null){
                                        addFile.setParentName((String)parentInfo[0]);
                                        addFile.setParentLastModified((Long)parentInfo[1]);
                                        addFile.setParentCreateTime((Long)parentInfo[2]);
                                    }
                                    
                                    files.add(addFile);
                                }
                            }
                            int size = files.size();
                            if(size > 0){
                                MsgObj.FileObj[] returnfiles = files.toArray(new MsgObj.FileObj[size]);
                                responseMsgObj.setFileObjFiles(returnfiles);
                            } else {    
                                MyLog.d("SkyDriveService", "size: 0", false);
                                dataNull = true;
                            }
                            resultCode = 1;
                        } else {
                            MyLog.d("SkyDriveService", "size: 0", false);
                            dataNull = true; 
                            resultCode = 1;
                        }  
                    }  
                } catch (LiveOperationException e) { 
                    MyLog.e("SkyDriveService", "LiveOperationException: "+e.getMessage());
                    e.printStackTrace();
                    errMsg = "LiveOperationException";
                } catch (Exception e) {
                    MyLog.e("SkyDriveService", "Exception: "+e.getMessage());
                    e.printStackTrace();
                    errMsg = "Exception";
                    
                } finally {
                    // A page counts as the last one only when it failed or when it is the final
                    // extension with fewer than 200 results. Example with three extensions: the
                    // pages of the first two always carry endPage=false, and so does a full page
                    // of the third.
                    if (resultCode != -1
                            && (j != (FILE_EXT.length - 1) || hasNewPage)) {
                        responseMsgObj.setEndPage(false);
                    } else {
                        responseMsgObj.setEndPage(true);
                    }
                    // Pages with no matching files are not sent, except for the final extension,
                    // so the receiver always gets one closing message. An error page always has
                    // dataNull false, so errors are always sent.
                    if(!dataNull || j == FILE_EXT.length - 1) {
                        MyLog.d("SkyDriveService", "TEMPNUM: " + tempnum, false);
                        // pageNum counts the messages actually sent over all extensions, not the
                        // server pages. Skipped empty pages do not use a number.
                        responseMsgObj.setPageNum(++pageNum);
                        responseMsgObj.setResultCode(resultCode);
                        responseMsgObj.setErrMsg(parseErrMsg(errMsg));
                        Message message = Message.obtain(null,
                                119, responseMsgObj);
                        // Replies go through mCloudStorageHandler. The caller's messenger travels
                        // in replyTo.
                        message.replyTo = msg;
                        if (resultCode != 1) {
                            MyLog.w("SkyDriveService",
                                    "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
                            MyLog.w("SkyDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------");
                        } else {
                            MyLog.d("SkyDriveService",
                                    "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", false);
                            MyLog.d("SkyDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", false);
                            MyLog.d("SkyDriveService", "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", false);
                            MyLog.d("SkyDriveService", "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", false);
                        }
                        mCloudStorageHandler.sendMessage(message);
                    }
                    // resultCode stays -1 after an "error" response or any exception, so a failure
                    // on any page or extension stops the whole search after its failure reply has
                    // been sent.
                    if (resultCode == -1) {
                        return;
                    }
                }  
                
                // The offset advances by the page size. Example: the requests use offset=0, 200,
                // 400 until a page returns fewer than 200 items.
                offset +=200;
                
                MyLog.d("SkyDriveService", "end---j: "+ j, false);                     
            }while(hasNewPage);
        }
    }

}
