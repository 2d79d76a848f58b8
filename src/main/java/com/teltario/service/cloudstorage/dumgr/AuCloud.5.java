package com.teltario.service.cloudstorage.dumgr;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    public MsgObj.FileObj[] getMediaListInAlbum(String id, String accessToken,
                    int perPage, int curPage) {

        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp");
        String uri = "https://au-cloud-api.auone.jp/v1/service" + "?method=auone.photoapi.album.getMedia&format=json"
                + "&album_id=" + id + "&per_page=" + perPage + "&page=" + curPage;
        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        MsgObj.FileObj[] returnFiles = null;

        HttpHelper request = new HttpHelper();
        InputStream content = null;

        try {
            HttpResponse response = request.doGet(uri, headers);

            // Only status 200 is parsed; any other status is logged and null is returned.
            if (response.getStatusLine().getStatusCode() == 200) {
                content = response.getEntity().getContent();
                if (content == null) {
                    Log.e("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, response is null");
                    return returnFiles;
                }
                long num = response.getEntity().getContentLength();
                if (DBG) {
                    Log.d("AuCloud.java", "getMediaListInAlbum response.getEntity().getContentLength()=" + num);
                }

                // Collect the raw bytes first so multi-byte characters are not split across reads
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = content.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                // The bytes are decoded only after the whole body is read, using the platform
                // default charset, since no charset is passed here.
                String temp = new String(out.toByteArray());
                if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp: " + temp);
                JSONObject json = new JSONObject(temp);
                AuCloudJsonUtil auCloudOb = AuCloudJsonUtil.create(json);
                String stat = auCloudOb.getStat();
                if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum stat:" + stat);
                if (stat.equals("ok")) {
                    AuCloudJsonUtil.Response au_response = auCloudOb.getResponse();
                    int totalSize = au_response.getMediaListCount();
                    if (DBG) Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);

                    AuCloudJsonUtil.MediaFile[] mediaFiles = au_response.getMediaList();

                    // A missing or empty media list leaves returnFiles null, so callers get the
                    // same null for an empty album as for any error.
                    if (mediaFiles != null && mediaFiles.length > 0) {
                        returnFiles = new MsgObj.FileObj[mediaFiles.length];
                        for (int i = 0; i < mediaFiles.length; i++) {
                            String fileName = mediaFiles[i].getMediaTitle();
                            String fileId = mediaFiles[i].getMediaId();
                            long fileSize = 0;
                            boolean isDirectory = false;

                            String modifyTime = mediaFiles[i].getMediaUpdateTime();
                            // The pattern has no zone, so times are parsed in the device's default
                            // time zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long modifyTimeInLong = 0;
                            try {
                                // A null or malformed time goes to one of the catches below and
                                // leaves the timestamp at 0 rather than failing the whole listing.
                                Date date = sdf.parse(modifyTime);
                                modifyTimeInLong = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String createTime = mediaFiles[i].getMediaCreateTime();
                            long createTimeInLong = 0;
                            try {
                                Date date = sdf.parse(createTime);
                                createTimeInLong = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // isDirectory is always false here, so access is always "-WR".
                            String access = (isDirectory ? "DWR" : "-WR");
                            returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, 0.0,
                                    modifyTimeInLong, access, false);
                            returnFiles[i].setFileId(fileId);
                            returnFiles[i].setCreateTime(createTimeInLong);
                            returnFiles[i].setParentId(id);
                            boolean hasNextpage = false;
                            // The has-next-page flag belongs to the whole response, so every entry
                            // in this page gets the same setHasChild value; it reports another
                            // page of the album, not children of the item.
                            if (au_response.getHasNextPage() == 1) {
                                hasNextpage = true;
                            }

                            returnFiles[i].setHasChild(hasNextpage);

                            if (DBG) {
                                Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId
                                        + "; file parent path: " + id + "; isDirectory: "
                                        + isDirectory
                                        + "; create time: "
                                        + returnFiles[i].getCreateTime()
                                        + "; modify time: " + modifyTime + "; fileSize: "
                                        + fileSize + "; hasNextpage:" + hasNextpage);
                            }
                        }
                    }
                } else {
                    int errorCode = auCloudOb.getErrorCode();
                    String errorMessage = auCloudOb.getErrorMessage();
                    if (DBG) {
                        Log.d("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, error code: "
                                + errorCode + "; error message: " + errorMessage);
                    }
                }
            } else {
                int errorCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, http response error code: "
                        + errorCode);
            }
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } finally {
            // This also runs on the early return above, so the connection is shut down and the
            // stream closed on every path.
            request.shutDown();
            try {
                if (content != null) {
                    content.close();
                }
            } catch (IOException e) {
            }
        }
        return returnFiles;
    }

    /**
     * The folder is probed through a "ganxin" subdirectory under fullPath. Any exception counts as
     * not writable.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean flag = false;
        try {
            if (DBG) Log.d("AuCloud.java", "download fullPath:" + fullPath);
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("AuCloud.java", "download path:" + path);
            File file = new File(path);
            if (!file.exists()) {
                // If mkdirs fails, canWrite on the missing path is false, so this also covers a
                // folder where nothing can be created.
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("AuCloud.java", "download file.canWrite():" + file.canWrite());
                    return false;
                }
                if (DBG) Log.d("AuCloud.java", "download file.canWrite()");
                // The probe directory is removed only when this call created it; an existing one
                // is left in place.
                file.delete();
            } else {
                if (!file.canWrite()) {
                    Log.e("AuCloud.java", "111 download file.canWrite():" + file.canWrite());
                    return false;
                }
            }
            flag = true;
        } catch (Exception e) {
            Log.e("AuCloud.java", "download exception");
        }
        return flag;
    }

    /**
     * The result has three values, not a boolean. Code 2 gives 2; codes 5, 201 and 209 give 0;
     * every other code gives 1.
     */
    private int isRemovedByErrorCode(int error_code) {
        int isRemoved;
        Log.d("AuCloud.java", "isRemovedByErrorCode errorCode:" + error_code);
        switch (error_code) {
            case 2:
                isRemoved = 2;
                break;
            case 5:
            case 201:
            case 209:
                isRemoved = 0;
                break;
            default:
                isRemoved = 1;
                break;
        }
        return isRemoved;
    }

    /**
     * Only a String is parsed as JSON; null or any other type gives null.
     */
    private String createAuCloudTokens(Object o) {
        String token = null;
        if (o == null) {
            return token;
        }
        if (o instanceof String) {
            String response = (String)o;
            JSONObject json;
            try {
                json = new JSONObject(response);
                if (json.has("access_token")) {
                    // The "access_token" value is cast straight to String.
                    token = (String)json.get("access_token");
                }
                // A body without "access_token" gives null, the same as unparsable JSON.
                if (token == null) return null;
            } catch (JSONException e) {
                Log.d("AuCloud.java", e.toString());
                e.printStackTrace();
                return null;
            }
        }
        return token;
    }
}
