// Stand-in for the Facebook Android SDK 3.x com.facebook.SessionDefaultAudience: who sees the posts of
// a signed-in app by default.
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only FRIENDS exists here, while the Facebook SDK enum also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
