/*
 * Static string helper for masking values in log output.
 */
package com.teltario.socialnetwork.util;

import java.util.Arrays;

public class StringUtils {
    /**
     * Replaces all but the last keepLast characters with '*', as SharedPrefUtils masks user ids
     * for the logs. A null text gives "null".
     */
    public static String getMasked(String text, int keepLast) {
        if (text == null) {
            return "null";
        }
        // For example, "abcdef" with keepLast 2 hides 4 characters and gives "****ef"; a keepLast
        // at or over the length hides nothing.
        int hideLength = Math.max(0, text.length() - keepLast);
        char[] replaceChar = new char[hideLength];
        Arrays.fill(replaceChar, '*');
        return new StringBuilder(text).replace(0, hideLength, new String(replaceChar)).toString();
    }
}
