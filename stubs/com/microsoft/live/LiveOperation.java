// Stand-in for the Live SDK's LiveOperation: the JSON answer of one request. An upload's operation
// is filled when it ends and can be cancelled while it runs.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    private volatile JSONObject result;
    private volatile boolean cancelled;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    void setResult(JSONObject result) {
        this.result = result;
    }

    /**
     * Only sets the flag; the Live SDK's cancel stops the running request.
     */
    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
