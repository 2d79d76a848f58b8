/*
 * Fetches the signed-in user's own record from Plurk as a JSON object, with no parameters beyond
 * the request signing.
 */
package com.teltario.socialnetwork.plurk.sdk.module;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.sdk.skeleton.AbstractModule;

import org.json.JSONObject;

/** /APP/Users: the signed-in user. */
public class Users extends AbstractModule {
    @Override
    protected String getModulePath() {
        return "/APP/Users";
    }

    public JSONObject me() throws SNSException {
        return requestBy("me").asJSONObject();
    }
}
