/*
 * Asks the info relay for one entry's details, using the tunnel's token and the user id. It
 * returns the root of the checked answer, whose children callers read with HcAwsRequest.text.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;

/** A device entry's info: the answer's root element (display, isfolder, size, lastwritetime). */
public class GetEntryInfo extends HcAwsRequest<Element> {
    public GetEntryInfo(UserContext userContext, ApiConfig config, String entryId) throws HcOperationException {
        super(userContext, "https://" + config.infoRelay + "/fsentry/getentryinfo/",
                xml("getentryinfo", "token", config.token, "userid", userContext.getUserId(), "entryid", entryId));
    }

    @Override
    public Element onReceiveResponse(HttpResponse response) throws HcOperationException {
        // answer has already turned an HTTP error or a non-zero status into an exception.
        return answer(response);
    }
}
