/*
 * Plain holder that adds three independent relation flags to the shared user fields. All start
 * false and change only through their setters, so one user can be friend, family and contact at
 * once.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSUser;

/**
 * A Flickr member with the relation flags of a contact (friend, family, contact).
 */
public class FlickrUser extends SNSUser {
    private boolean mFriend;
    private boolean mFamily;
    private boolean mContact;

    public boolean isFriend() {
        return mFriend;
    }

    public void setFriend(boolean friend) {
        mFriend = friend;
    }

    public boolean isFamily() {
        return mFamily;
    }

    public void setFamily(boolean family) {
        mFamily = family;
    }

    public boolean isContact() {
        return mContact;
    }

    public void setContact(boolean contact) {
        mContact = contact;
    }
}
