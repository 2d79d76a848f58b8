/*
 * Holds one contact's raw contact id, source id and avatar state. The constructor builds the
 * avatar URL as <host>/<sourceID>/picture?type=large; the host is taken from the system property
 * host.graph.facebook.com, with the plain-HTTP default written in the code.
 */
package com.teltario.server.snm.accountsync.facebook.model;

public class ContactUser {
    private final String mRawContactID;
    private final String mSourceID;
    /**
     * Path and sync1 start empty and keep that value until a download sets them.
     */
    private String mAvatorPath = "";
    private String mAvatorUrl = "";
    private String mAvatorSync1 = "";

    public ContactUser(String rawContactsID, String sourceID) {
        mRawContactID = rawContactsID;
        mSourceID = sourceID;
        mAvatorUrl = String.format(
                "%s/%s/picture?type=large",
                System.getProperty("host.graph.facebook.com", "http://graph.facebook.com"),
                sourceID);
    }

    public String getRawContactID() {
        return mRawContactID;
    }

    public void setAvatorPath(String path) {
        mAvatorPath = path;
    }

    public String getAvatorPath() {
        return mAvatorPath;
    }

    public String getAvatorUrl() {
        return mAvatorUrl;
    }

    public void setAvatorSync1(String sync1) {
        mAvatorSync1 = sync1;
    }

    public String getAvatorSync1() {
        return mAvatorSync1;
    }
}
