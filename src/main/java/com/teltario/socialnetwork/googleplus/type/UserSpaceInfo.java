/*
 * Reads gphoto:user only from the feed element's direct children; it is null when absent and
 * cannot change afterwards.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;

/**
 * The owner named in a feed's head (gphoto:user).
 */
public class UserSpaceInfo {
    private final String mGphotoUser;

    public UserSpaceInfo(Element feed) {
        mGphotoUser = XmlElements.text(feed, "gphoto:user");
    }

    public String getGphotoUser() {
        return mGphotoUser;
    }
}
