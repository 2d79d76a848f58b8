// Stand-in for the web-storage SDK's net.yostore.aws.api.exception.APIException (not on Maven Central): a reply
// status other than 0, an HTTP status other than 200, or 1000 when the host could not be reached.
package net.yostore.aws.api.exception;

public class APIException extends Exception {
    public static final int GENERAL_SUCC = 0;

    public int status;

    public APIException(int status, String message) {
        super(message);
        this.status = status;
    }
}
