// Stand-in for the Facebook Android SDK 3.x com.facebook.model.GraphObject: the JSON object a Graph
// request answered.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Here this is a plain class wrapping the JSON. In the Facebook SDK 3.x, GraphObject is an
 * interface built through GraphObject.Factory.
 */
public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
