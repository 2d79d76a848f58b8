/*
 * Reads and adds responses on one plurk; each method turns its arguments into named parameters and
 * returns the server's JSON object.
 */
package com.teltario.socialnetwork.plurk.sdk.module;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.sdk.skeleton.AbstractModule;

import org.json.JSONObject;

/** /APP/Responses: the responses to a plurk. */
public class Responses extends AbstractModule {
    @Override
    protected String getModulePath() {
        return "/APP/Responses";
    }

    public JSONObject get(String plurkId, int fromResponse) throws SNSException {
        // fromResponse is an int, so it is always sent, 0 included.
        return requestBy("get").with("plurk_id", plurkId).with("from_response", fromResponse).asJSONObject();
    }

    public JSONObject responseAdd(String plurkId, String content, String qualifier) throws SNSException {
        // A null qualifier is left out of the request.
        return requestBy("responseAdd").with("plurk_id", plurkId).with("content", content)
                .with("qualifier", qualifier).asJSONObject();
    }
}
