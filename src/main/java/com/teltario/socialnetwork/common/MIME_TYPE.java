/*
 * Normalises short media type keys to standard MIME strings through a static lookup table that is
 * filled when the class loads.
 */
package com.teltario.socialnetwork.common;

import java.util.HashMap;

public class MIME_TYPE {
    static HashMap<String, String> mimeType = new HashMap<String, String>();

      static {
          mimeType.put("image/bmp", "image/bmp");
          // Some keys are aliases: "image/jpg" maps to "image/jpeg", and both "video/mpeg4" and
          // "video/mp4" map to "video/mp4".
          mimeType.put("image/jpg", "image/jpeg");
          mimeType.put("image/png", "image/png");
          mimeType.put("image/gif", "image/gif");
          mimeType.put("image/tif", "image/tif");
          mimeType.put("image/mpo", "image/mpo");
          mimeType.put("video/avi", "video/avi");
          mimeType.put("video/wmv", "video/x-ms-wmv");
          mimeType.put("video/mov", "video/quicktime");
          mimeType.put("video/MP4V-ES", "video/MP4V-ES");
          mimeType.put("video/mpeg4", "video/mp4");
          mimeType.put("video/mpeg", "video/mpeg");
          mimeType.put("video/mp4", "video/mp4");
          mimeType.put("video/3gp", "video/3gpp");
          mimeType.put("video/m2ts", "video/m2ts");
          mimeType.put("video/ogg", "video/ogg");
          mimeType.put("video/x-ms-asf", "video/x-ms-asf");
          mimeType.put("video/m2t", "video/m2t");
          mimeType.put("video/mmv", "video/mmv");
      }

    public static String getMimeType(String key) {
        // Lookup is exact and case-sensitive, so "video/mp4v-es" misses the "video/MP4V-ES" entry;
        // any unknown key, or null, returns null.
        return mimeType.get(key);
    }
}
