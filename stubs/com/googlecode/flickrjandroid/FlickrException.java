// Stand-in for flickrj-android's com.googlecode.flickrjandroid.FlickrException: a Flickr API failure
// ("stat": "fail") with its code and message.
package com.googlecode.flickrjandroid;

public class FlickrException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public FlickrException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
