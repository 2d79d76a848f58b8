/*
 * Asks a home device for an API token and reads the token and its expiry from the reply.
 * execute(boolean) never throws: every failure is folded into the result code, so callers test
 * isResultSuccess instead of catching.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;

/** Asks the device for an API token with the user's id and the device's access code. */
public class ObtainToken extends HcAwsRequest<ObtainTokenResult> {
    /**
     * Result code used when the exchange fails with an IOException rather than a device error.
     */
    private static final int CONNECTION_FAILED = 6003;

    public ObtainToken(UserContext userContext, String userId, String deviceId, String host, String accessCode)
            throws HcOperationException {
        // The ticket is read from the user context when the request is built, not when it is sent.
        super(userContext, "https://" + host + "/member/obtaintoken/", xml("obtaintoken", "userid", userId,
                "deviceid", deviceId, "accesscode", accessCode, "ticket", userContext.getUserTicket()));
    }

    public ObtainTokenResult execute(boolean isUpload) {
        try {
            return execute();
        } catch (HcOperationException e) {
            // A device error keeps its own code, and the token and expiry stay null.
            return new ObtainTokenResult(e.getErrCode(), null, null);
        } catch (IOException e) {
            return new ObtainTokenResult(CONNECTION_FAILED, null, null);
        }
    }

    @Override
    public ObtainTokenResult onReceiveResponse(HttpResponse response) throws HcOperationException {
        Element root = answer(response);
        // Success is code 0, with the token and expiredate texts read from the reply's root
        // element.
        return new ObtainTokenResult(0, text(root, "token"), text(root, "expiredate"));
    }
}
