// Stand-in for the Facebook Android SDK 3.x com.facebook.FacebookOperationCanceledException: the user
// canceled a dialog or a sign-in.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
