package com.teltario.service.cloudstorage.dataprovider.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for null-safe string comparison, taking the last path segment, and building a
 * stable MD5-based thumbnail cache name.
 */
public class DataProviderUtils {

    /** Null-safe: two nulls are equal. */
    public static boolean isStringEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The part after the last '/', or the whole path when it has none. */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no '/', so +1 starts at 0; "a/b/c.jpg" gives "c.jpg",
        // and "dir/" gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The cached thumbnail's file name under DOWNLOAD_FILE_DIR + "/clouds/": the MD5 of the cloud
     * type, user and file id, so one file of one account always maps to one name.
     */
    public static String getMD5ThumbnailFullName(String cloudId, String userId, int cloudType) {
        try {
            // The hashed key is the type, user and id joined by '/', e.g. 2/u1/f9, encoded as
            // UTF-8.
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((cloudType + "/" + userId + "/" + cloudId).getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so that %02x gives two digits; 16
                // bytes give 32 hex characters before .jpg.
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append(".jpg").toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so both catches rethrow unchecked
            // instead of returning null.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
