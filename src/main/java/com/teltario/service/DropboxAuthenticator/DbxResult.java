/*
 * Keeps the uid and token pair unchanged and builds the JSON only in toString.
 */
package com.teltario.service.DropboxAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

/** The Dropbox token as stored for TokenUtils: JSON with the keys that cloudstorage reads. */
class DbxResult {
    private final long mUid;
    private final String mToken;
    private final String mSecret;

    DbxResult(long uid, String token, String secret) {
        mUid = uid;
        mToken = token;
        mSecret = secret;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // The uid is a long, so it is written as a JSON number. For example, 42 gives
            // "ASUS_DROPBOX_UID":42, not "42". The two token fields are strings.
            json.put("ASUS_DROPBOX_UID", mUid);
            json.put("ASUS_DROPBOX_TOKEN_KEY", mToken);
            json.put("ASUS_DROPBOX_TOKEN_SECRET", mSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
