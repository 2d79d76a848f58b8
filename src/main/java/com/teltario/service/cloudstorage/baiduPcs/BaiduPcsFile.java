/*
 * Parses the "list" array of a PCS JSON answer into BaiduFile views that read their fields on
 * demand, with 0 or "" for anything missing.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import org.json.JSONArray;
import org.json.JSONObject;

/** The file list of a PCS REST answer (search, stream list): {"list": [{fs_id, path, ...}]}. */
public class BaiduPcsFile {
    private BaiduFile[] mFiles;

    public static BaiduPcsFile create(JSONObject json) {
        BaiduPcsFile ret = new BaiduPcsFile();
        JSONArray list = json.optJSONArray("list");
        // A missing list gives an empty array, never null, so callers can loop without a check.
        int n = list == null ? 0 : list.length();
        ret.mFiles = new BaiduFile[n];
        for (int i = 0; i < n; i++) {
            ret.mFiles[i] = new BaiduFile(list.optJSONObject(i));
        }
        return ret;
    }

    public BaiduFile[] getFiles() {
        return mFiles;
    }

    public static class BaiduFile {
        private final JSONObject mJson;

        BaiduFile(JSONObject json) {
            mJson = json;
        }

        /** Seconds since the epoch. */
        public long getFileCreateTime() {
            // Multiply by 1000 for Java milliseconds.
            return mJson.optLong("ctime");
        }

        /** Seconds since the epoch. */
        public long getFileModifyTime() {
            return mJson.optLong("mtime");
        }

        public long getFileId() {
            return mJson.optLong("fs_id");
        }

        public int getFileIsDir() {
            // optInt gives 0 when isdir is missing, the same value as a plain file.
            return mJson.optInt("isdir");
        }

        /** The full PCS path, e.g. /apps/asus/a.txt. */
        public String getFilePath() {
            return mJson.optString("path");
        }

        public long getFileSize() {
            return mJson.optLong("size");
        }
    }
}
