/*
 * Wraps a parsed answer of the photo API: the constructor reads stat and the error object at once
 * and wraps the response object, while the nested views keep their JSONObject and read fields only
 * when asked. All reads use the opt methods, so missing fields give defaults rather than
 * exceptions, and the helpers text, items, media and count turn fields into strings, arrays and
 * totals the same way for every list.
 */
package com.teltario.service.cloudstorage.auCloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON answer of the photo API: {"stat":"ok","response":{...}} or
 * {"stat":"fail","error":{"code":n,"message":"..."}}. The response holds the lists of albums,
 * media, photos or videos (each with its count and has_next_page 1 when another page follows),
 * the quota, or the album just created.
 */
public class AuCloudJsonUtil {
    private final String stat;
    private final int errorCode;
    private final String errorMessage;
    private final Response response;

    private AuCloudJsonUtil(JSONObject json) {
        // A missing stat reads as "" and so never equals "ok".
        stat = json.optString("stat", "");
        JSONObject error = json.optJSONObject("error");
        // Without an error object the code is 0 and the message empty, as on a successful answer.
        errorCode = error == null ? 0 : error.optInt("code");
        errorMessage = error == null ? "" : error.optString("message");
        JSONObject body = json.optJSONObject("response");
        // A fail answer has no response object, so getResponse is null there.
        response = body == null ? null : new Response(body);
    }

    public static AuCloudJsonUtil create(JSONObject json) {
        return new AuCloudJsonUtil(json);
    }

    public String getStat() {
        return stat;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Response getResponse() {
        return response;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for both a missing key and JSON null, so both give null; other values
        // come back as text, so a numeric width 640 reads as "640".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static JSONObject[] items(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // A missing or non-array field gives null, not an empty array, and the list getters built
        // on this pass that null on.
        if (array == null) {
            return null;
        }
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++) {
            // An entry that is not an object is stored as null.
            items[i] = array.optJSONObject(i);
        }
        return items;
    }

    private static MediaFile[] media(JSONObject json, String key) {
        // Wraps each entry of a media list as a MediaFile, passing on null for a missing list.
        JSONObject[] items = items(json, key);
        if (items == null) {
            return null;
        }
        MediaFile[] files = new MediaFile[items.length];
        for (int i = 0; i < items.length; i++) {
            files[i] = new MediaFile(items[i]);
        }
        return files;
    }

    private static int count(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // The "<key>_count" field wins when present, else the array length, else 0: with
        // album_list_count 120 and three albums on this page the count is 120, without it 3.
        return json.optInt(key + "_count", array == null ? 0 : array.length());
    }

    public static class Response {
        private final JSONObject json;

        Response(JSONObject json) {
            this.json = json;
        }

        public int getAlbumListCount() {
            return count(json, "album_list");
        }

        public AlbumFile[] getAlbumList() {
            JSONObject[] items = items(json, "album_list");
            if (items == null) {
                return null;
            }
            AlbumFile[] albums = new AlbumFile[items.length];
            for (int i = 0; i < items.length; i++) {
                albums[i] = new AlbumFile(items[i]);
            }
            return albums;
        }

        public int getMediaListCount() {
            return count(json, "media_list");
        }

        public MediaFile[] getMediaList() {
            return media(json, "media_list");
        }

        public int getPhotoListCount() {
            return count(json, "photo_list");
        }

        public MediaFile[] getPhotoList() {
            return media(json, "photo_list");
        }

        public int getVideoListCount() {
            return count(json, "video_list");
        }

        public MediaFile[] getVideoList() {
            return media(json, "video_list");
        }

        public int getHasNextPage() {
            // A missing field reads as 0, the same as no next page.
            return json.optInt("has_next_page");
        }

        public long getTotalQuota() {
            // Both quota values are 0 when their field is missing.
            return json.optLong("total_quota");
        }

        public long getUsedQuota() {
            return json.optLong("used_quota");
        }

        public AlbumFile getAlbumObject() {
            JSONObject album = json.optJSONObject("album");
            return album == null ? null : new AlbumFile(album);
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    public static class AlbumFile {
        private final JSONObject json;

        AlbumFile(JSONObject json) {
            this.json = json;
        }

        public String getAlbumId() {
            return text(json, "album_id");
        }

        public String getAlbumTitle() {
            return text(json, "album_title");
        }

        /** "yyyy-MM-dd HH:mm:ss" */
        public String getAlbumCreateTime() {
            return text(json, "album_create_time");
        }

        public String getAlbumUpdateTime() {
            return text(json, "album_update_time");
        }

        public String getCoverMediaId() {
            return text(json, "cover_media_id");
        }
    }

    public static class MediaFile {
        private final JSONObject json;

        MediaFile(JSONObject json) {
            this.json = json;
        }

        public String getMediaId() {
            return text(json, "media_id");
        }

        public String getMediaTitle() {
            return text(json, "media_title");
        }

        /** "yyyy-MM-dd HH:mm:ss" */
        public String getMediaCreateTime() {
            return text(json, "media_create_time");
        }

        public String getMediaUpdateTime() {
            return text(json, "media_update_time");
        }

        public String getMeidaDataFileName() {
            return text(json, "media_data_file_name");
        }

        public BaseExifInfo getBaseExifInfo() {
            // A media item without base_exif_info gives null, so check it before reading its MIME
            // type or size.
            JSONObject exif = json.optJSONObject("base_exif_info");
            return exif == null ? null : new BaseExifInfo(exif);
        }
    }

    public static class BaseExifInfo {
        private final JSONObject json;

        BaseExifInfo(JSONObject json) {
            this.json = json;
        }

        public String getMimeType() {
            return text(json, "mime_type");
        }

        public String getWidth() {
            return text(json, "width");
        }

        public String getHeight() {
            return text(json, "height");
        }

        /** The EXIF orientation value, "1" to "8". */
        public String getOrientation() {
            return text(json, "orientation");
        }
    }
}
