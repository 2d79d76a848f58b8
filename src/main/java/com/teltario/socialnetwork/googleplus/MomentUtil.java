/*
 * Constant list that GoogleLoginActivity passes to setActions when it builds its PlusClient.
 */
package com.teltario.socialnetwork.googleplus;

/**
 * The Google+ app activity types the PlusClient is built with.
 */
public class MomentUtil {
    public static final String[] ACTIONS = {
            "http://schemas.google.com/AddActivity",
            "http://schemas.google.com/CommentActivity"
    };
}
