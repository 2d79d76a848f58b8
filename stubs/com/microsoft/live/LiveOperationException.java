// Stand-in for the Live SDK's LiveOperationException: a request that failed outside the JSON
// answer. Where the failure has a Live error, the message is that error's JSON,
// {"error":{"code":...,"message":...}}.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    LiveOperationException(String message) {
        super(message);
    }

    LiveOperationException(String message, Throwable e) {
        super(message, e);
    }
}
