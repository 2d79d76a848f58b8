/*
 * Wraps the reply object. A null object is refused when the User is built, while a missing id or
 * name only gives an empty string from optString.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONObject;

/** The signed-in user, from the JSON reply to a "me" request. */
class User {
    private final JSONObject mUserObj;

    User(JSONObject userObj) {
        if (userObj == null) {
            throw new IllegalArgumentException("userObj == null");
        }
        mUserObj = userObj;
    }

    String getId() {
        return mUserObj.optString("id");
    }

    String getName() {
        return mUserObj.optString("name");
    }
}
