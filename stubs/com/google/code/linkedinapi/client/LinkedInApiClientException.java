// Stand-in for linkedin-j's com.google.code.linkedinapi.client.LinkedInApiClientException: a failed
// REST call; the message is the API's error message (or the transport's).
package com.google.code.linkedinapi.client;

public class LinkedInApiClientException extends RuntimeException {
    public LinkedInApiClientException(String message) {
        super(message);
    }

    public LinkedInApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
