package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONObject;

/**
 * Serves file-info and thumbnail requests against SkyDrive. Each request builds a Live Connect
 * session from stored tokens, and its reply is posted to mCloudStorageHandler with replyTo set to
 * the requester's messenger.
 */
public class SkyDriveService extends CloudHandler {
    /**
     * Every session built here is given these scopes before its tokens are set.
     */
    public static final String[] SCOPES = {
            "wl.signin",
            "wl.basic",
            "wl.offline_access",
            "wl.skydrive_update",
            "wl.contacts_create"
    };
    private Context mContext;
    private Handler mCloudStorageHandler;

    /**
     * Replies with what-code 106 on every path. Early failures go through sendErrMsg. Once the
     * request starts, the finally block sends the reply, including after exceptions.
     */
    private void getFileInfo(MsgObj msgObj, Messenger messenger) {
        String errMsg = null;
        // Stays -1 unless the whole success branch finishes, so a throw after partial building
        // still reports failure.
        short resultCode = (short) -1;
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(4).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 4);
            return;
        }
        MsgObj.FileObj parentObj = msgObj.getFileObjPath();
        if (parentObj == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 5);
            return;
        }
        LiveAuthClient auth = new LiveAuthClient(this.mContext, "YOUR_SKYDRIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        // The tokens array is read as access token, expiry Date, then refresh token, in that
        // order.
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = auth.getSession();
        String currentParentPath = parentObj.getFullPath();
        String currentParentId = parentObj.getFileId();
        if (currentParentId == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 106, 5);
            return;
        }
        // The id "root" is mapped to the Live Connect path for the user's top-level folder.
        if ("root".equals(currentParentId)) {
            currentParentId = "me/skydrive";
        }
        LiveConnectClient client = new LiveConnectClient(session);
        try {
            JSONObject retJson = client.get(currentParentId).getResult();
            if (retJson.has("error")) {
                JSONObject error = retJson.optJSONObject("error");
                String result = error.optString("message");
                errMsg = error.optString("code");
                MyLog.e("SkyDriveService", new StringBuilder(String.valueOf(errMsg)).append(": ").append(result).toString());
            } else {
                SkyDriveFile meta = SkyDriveFile.create(retJson);
                boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(meta);
                String date_s = meta.getUpdatedTime();
                // Z accepts only offsets written like +0000. Any other form throws ParseException,
                // which is caught below and reported as a failure.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date temp_date = dateformat.parse(date_s);
                long modifyTime = temp_date == null ? 0 : temp_date.getTime();
                String createDate = meta.getCreatedTime();
                // Folders get "DWR" and files get "-WR" as their permission string.
                MsgObj.FileObj parentFileObj = new MsgObj.FileObj(meta.getName(), currentParentPath, isFolder, meta.getSize(), modifyTime, isFolder ? "DWR" : "-WR", false);
                parentFileObj.setFileId(meta.getId());
                parentFileObj.setParentId(meta.getParentId());
                parentFileObj.setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(meta) != null);
                parentFileObj.setSourceUri(meta.getSource());
                // Photos use the normal-size source as their thumbnail URI. Other types use the
                // service's thumbnail URL.
                parentFileObj.setThumbnailUri(meta.getType().equals("photo") ? SkyDriveFileUtility.getNormalSource(meta) : meta.getThumbnailUrl());
                // Marks the URLs as expiring 3,300,000 ms (55 minutes) from now.
                parentFileObj.setUrlExpiresIn(System.currentTimeMillis() + 3300000);
                if (meta.getType().equals("photo")) {
                    MsgObj.ImageObj imageObj = new MsgObj.ImageObj(meta.getWidth(), meta.getHeight());
                    imageObj.setCameraMake(meta.getCameraMake());
                    imageObj.setCameraModel(meta.getCameraModel());
                    // Location is copied only when the response carries a location object.
                    if (retJson.optJSONObject("location") != null) {
                        SkyDriveFile.Location location = meta.getLocation();
                        imageObj.setLocationAltitude(location.getAltitude());
                        imageObj.setLocationLatitude(location.getLatitude());
                        imageObj.setLocationLongitude(location.getLongitude());
                    }
                    parentFileObj.setImage(imageObj);
                } else if (meta.getType().equals("audio")) {
                    MsgObj.AudioObj audioObj = new MsgObj.AudioObj(meta.getTitle(), meta.getAlbum(), meta.getArtist(), meta.getDuration());
                    parentFileObj.setAudio(audioObj);
                }
                if (createDate == null) {
                    parentFileObj.setCreateTime(0);
                } else {
                    Date date = dateformat.parse(createDate);
                    parentFileObj.setCreateTime(date == null ? 0 : date.getTime());
                }
                // A second request fetches the parent's name. An error here is only logged and
                // does not fail the call.
                JSONObject parentJson = client.get(meta.getParentId()).getResult();
                if (parentJson.has("error")) {
                    MyLog.e("SkyDriveService", "error when get parent name");
                } else {
                    parentFileObj.setParentName(parentJson.optString("name"));
                }
                // The request object is replaced only on success. On failure, msgObj still holds
                // the original parent object.
                msgObj.setFileObjPath(parentFileObj);
                resultCode = (short) 1;
            }
        } catch (LiveOperationException e) {
            MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
            e.printStackTrace();
            errMsg = "LiveOperationException";
        } catch (ParseException e2) {
            MyLog.e("SkyDriveService", "ParseException: " + e2.getMessage());
            e2.printStackTrace();
            errMsg = "ParseException";
        } catch (Exception e3) {
            MyLog.e("SkyDriveService", "Exception: " + e3.getMessage());
            e3.printStackTrace();
            errMsg = "Exception";
        } finally {
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(parseErrMsg(errMsg));
            Message response = Message.obtain(null, 106, msgObj);
            response.replyTo = messenger;
            if (resultCode != (short) 1) {
                MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO");
                MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObj.getErrMsg()).append(" ---------").toString());
            } else {
                MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", false);
                MyLog.d("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObj.getErrMsg()).append(" ---------").toString(), false);
            }
            this.mCloudStorageHandler.sendMessage(response);
        }
    }

    /**
     * Replies with what-code 107. Retries the fetch-and-decode up to 5 times, but only while
     * parseErrMsg maps the error to 999.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger messenger) {
        short resultCode;
        String errMsg = null;
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(4).append(" ---------").toString());
            sendErrMsg(msgObj, messenger, 107, 4);
            return;
        }
        LiveAuthClient auth = new LiveAuthClient(this.mContext, "YOUR_SKYDRIVE_CLIENT_ID");
        auth.getSession().setScopes(Arrays.asList(SCOPES));
        auth.getSession().setAccessToken((String) tokens[0]);
        auth.getSession().setExpiresIn((Date) tokens[1]);
        auth.getSession().setRefreshToken((String) tokens[2]);
        LiveConnectSession session = auth.getSession();
        String sizeString = msgObj.getArgument();
        MyLog.d("SkyDriveService", new StringBuilder("sizeString: ").append(sizeString).toString(), false);
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null) {
            // Falls back to the first entry of the file list when no path object is given.
            fileObj = msgObj.getFileObjFiles()[0];
        }
        if (fileObj == null || fileObj.getFileId() == null) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(5).append(" ---------").toString());
            msgObj.setFileObjPath(fileObj);
            sendErrMsg(msgObj, messenger, 107, 5);
            return;
        }
        // The thumbnail is set on a copy, and the reply uses a fresh MsgObj. The caller's objects
        // stay untouched except on the error path above.
        MsgObj.FileObj file_new = MsgObj.FileObj.clone(fileObj);
        String currentFileId = file_new.getFileId();
        LiveConnectClient client = new LiveConnectClient(session);
        boolean isNeedTry = false;
        int try_num = 1;
        do {
            MyLog.d("SkyDriveService", new StringBuilder("try_num in get thumbnail: ").append(try_num).toString(), false);
            // Reset on every attempt so a failure from an earlier try does not leak into a later
            // success.
            resultCode = (short) -1;
            errMsg = null;
            try {
                LiveOperation operation = client.get(currentFileId);
                JSONObject response = operation.getResult();
                if (response.has("error")) {
                    JSONObject error = response.optJSONObject("error");
                    String result = error.optString("message");
                    errMsg = error.optString("code");
                    MyLog.e("SkyDriveService", new StringBuilder(String.valueOf(errMsg)).append(": ").append(result).toString());
                } else {
                    String source;
                    SkyDriveFile meta = SkyDriveFile.create(operation.getResult());
                    if (meta.getType().equals("photo")) {
                        // A null or one-character size picks the default thumbnail. Unknown size
                        // names fall back to it as well. Non-photos ignore the size entirely.
                        if (sizeString == null || sizeString.length() <= 1) {
                            source = SkyDriveFileUtility.getThumbnailSource(meta);
                        } else if (sizeString.equals("FULL_2048x2048")) {
                            source = SkyDriveFileUtility.getFullSource(meta);
                        } else if (sizeString.equals("NORMAL_800x800")) {
                            source = SkyDriveFileUtility.getNormalSource(meta);
                        } else if (sizeString.equals("ALBUM_176x176")) {
                            source = SkyDriveFileUtility.getAlbumSource(meta);
                        } else {
                            source = SkyDriveFileUtility.getThumbnailSource(meta);
                        }
                    } else {
                        source = meta.getThumbnailUrl();
                    }
                    // The literal text "null" is treated the same as a missing URL.
                    if (source == null || source.equals("null")) {
                        MyLog.d("SkyDriveService", new StringBuilder(String.valueOf(meta.getName())).append("source url is null").toString());
                        errMsg = "source url is null";
                    } else {
                        InputStream is = client.download(source).getStream();
                        Bitmap temp = BitmapFactory.decodeStream(is);
                        if (temp != null) {
                            MyLog.d("SkyDriveService", new StringBuilder(String.valueOf(meta.getName())).append(" - setThumbnail : ").append(temp.getWidth()).append(" x ").append(temp.getHeight()).toString(), false);
                            file_new.setThumbnail(temp);
                            resultCode = (short) 1;
                        } else {
                            errMsg = "can't get bitmap";
                        }
                    }
                }
            } catch (LiveOperationException e) {
                MyLog.e("SkyDriveService", "LiveOperationException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "LiveOperationException";
            } catch (Exception e2) {
                MyLog.e("SkyDriveService", "Exception: " + e2.getMessage());
                e2.printStackTrace();
                errMsg = "Exception";
            }
            // With at most 5 attempts and a 500 ms pause after each, worst-case sleeping is about
            // 2.5 s.
            if (try_num < 5 && parseErrMsg(errMsg) == 999) {
                isNeedTry = true;
            } else {
                isNeedTry = false;
            }
            try_num++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e22) {
                e22.printStackTrace();
            }
        } while (isNeedTry);
        // Carries only the storage object, argument, thumbnail type and the copied file object.
        MsgObj msgObjTemp = new MsgObj(msgObj.getStorageObj());
        msgObjTemp.setArgument(msgObj.getArgument());
        msgObjTemp.setThumbnailType(msgObj.getThumbnailType());
        msgObjTemp.setFileObjPath(file_new);
        msgObjTemp.setResultCode(resultCode);
        msgObjTemp.setErrMsg(parseErrMsg(errMsg));
        Message msg = Message.obtain(null, 107, msgObjTemp);
        msg.replyTo = messenger;
        if (resultCode != (short) 1) {
            MyLog.w("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObjTemp.getErrMsg()).append(" ---------").toString());
        } else {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", false);
            MyLog.d("SkyDriveService", new StringBuilder("---------\terrMsg: ").append(msgObjTemp.getErrMsg()).append(" ---------").toString(), false);
            // This logs the raw error code string, which is null after a success.
            MyLog.w("SkyDriveService", new StringBuilder("---------\terrCodeString: ").append(errMsg).append(" ---------").toString(), false);
        }
        this.mCloudStorageHandler.sendMessage(msg);
    }
}
