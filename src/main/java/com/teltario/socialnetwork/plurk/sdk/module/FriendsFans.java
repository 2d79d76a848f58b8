/*
 * Pages through Plurk friend, fan and following lists: one method takes the call's name, sends
 * user_id, offset and limit, and returns the answer as a JSON array.
 */
package com.teltario.socialnetwork.plurk.sdk.module;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.sdk.skeleton.AbstractModule;

import org.json.JSONArray;

/** /APP/FriendsFans: a user's friends and fans, the signed-in user's followed users, by pages. */
public class FriendsFans extends AbstractModule {
    @Override
    protected String getModulePath() {
        return "/APP/FriendsFans";
    }

    /** file: getFriendsByOffset, getFansByOffset or getFollowingByOffset (no user id). */
    public JSONArray byOffset(String file, String userId, int offset, int limit) throws SNSException {
        // Pass a null userId for the following list; with leaves a null value out of the request.
        return requestBy(file).with("user_id", userId).with("offset", offset).with("limit", limit)
                .asJSONArray();
    }
}
