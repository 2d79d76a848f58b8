/*
 * Plain holder that adds account details to the shared user fields; the strings are null until
 * set.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSUser;

/**
 * A Google user as the Plus profile gives it (gender 1 male, 2 female, 0 other).
 */
public class PicasaUser extends SNSUser {
    private String mAccountId;
    private String mNickName;
    private String mPrimaryEmail;
    /**
     * Not checked: it defaults to 0, which the mapping above reads as other, and any value outside
     * 0 to 2 is stored as given.
     */
    private int mGender;

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public void setPrimaryEmail(String email) {
        mPrimaryEmail = email;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }
}
