/*
 * Static text helper that pulls a web address out of a post's message.
 */
package com.teltario.socialnetwork.util;

import android.util.Patterns;

import java.util.regex.Matcher;

public class MsgUtils {
    /**
     * Returns the first web address found in the message, or null when there is none.
     */
    public static String extractHyperLink(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(msg);
        // Only the first match is taken, and any later links in the text are ignored.
        return matcher.find() ? matcher.group() : null;
    }
}
