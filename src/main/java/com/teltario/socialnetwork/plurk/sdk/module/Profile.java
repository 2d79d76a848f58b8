/*
 * Fetches one user's public profile from Plurk as a JSON object, through the request chain the
 * base module provides.
 */
package com.teltario.socialnetwork.plurk.sdk.module;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.sdk.skeleton.AbstractModule;

import org.json.JSONObject;

/** /APP/Profile: a user's profile with the user's latest plurks. */
public class Profile extends AbstractModule {
    @Override
    protected String getModulePath() {
        return "/APP/Profile";
    }

    public JSONObject getPublicProfile(String userId) throws SNSException {
        // The id goes as user_id; a null id is left out of the request.
        return requestBy("getPublicProfile").with("user_id", userId).asJSONObject();
    }
}
