/*
 * Wraps Plurk timeline calls: reading plurks, posting one, uploading a picture, and acting on a
 * batch of plurks by id. Every method sends through the base module's request chain and returns a
 * JSON object, and a null optional argument is simply omitted.
 */
package com.teltario.socialnetwork.plurk.sdk.module;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.sdk.skeleton.AbstractModule;

import org.json.JSONObject;

import java.io.File;

/** /APP/Timeline: plurks to read, post, mark, like, mute and replurk. */
public class Timeline extends AbstractModule {
    @Override
    protected String getModulePath() {
        return "/APP/Timeline";
    }

    /** offset: plurks posted at or before this time ("yyyy-MM-ddTHH:mm:ss", GMT), or null. */
    public JSONObject getPlurks(String offset, Integer limit, String filter) throws SNSException {
        // limit is an Integer so that a null limit is left out of the request, like a null offset
        // or filter.
        return requestBy("getPlurks").with("offset", offset).with("limit", limit).with("filter", filter)
                .asJSONObject();
    }

    public JSONObject getPublicPlurks(String userId, Integer limit) throws SNSException {
        return requestBy("getPublicPlurks").with("user_id", userId).with("limit", limit).asJSONObject();
    }

    public JSONObject getUnreadPlurks() throws SNSException {
        return requestBy("getUnreadPlurks").asJSONObject();
    }

    public JSONObject plurkAdd(String content, String qualifier) throws SNSException {
        return requestBy("plurkAdd").with("content", content).with("qualifier", qualifier).asJSONObject();
    }

    public JSONObject uploadPicture(File image) throws SNSException {
        // The picture goes as the multipart field image; this request carries no other parameters.
        return requestBy("uploadPicture").withFile("image", image).asJSONObject();
    }

    /**
     * One of markAsRead, favoritePlurks, unfavoritePlurks, mutePlurks, unmutePlurks, replurk and
     * unreplurk, for the plurks given.
     */
    public JSONObject onPlurks(String file, String... plurkIds) throws SNSException {
        StringBuilder ids = new StringBuilder();
        for (String id : plurkIds) {
            // The separator is added only once ids is not empty, so ids "1" and "2" give "1,2" and
            // then "[1,2]" below, while no ids give "[]".
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        return requestBy(file).with("ids", "[" + ids + "]").asJSONObject();
    }
}
