/*
 * Creates one folder by posting the parent id and display name, with the tunnel's token and the
 * user id, to the info relay. It returns the id element of the answer.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpResponse;

/** Creates a folder on the device; answers the new folder's id. */
public class CreateFolder extends HcAwsRequest<String> {
    public CreateFolder(UserContext userContext, ApiConfig config, String parentId, String name) throws HcOperationException {
        super(userContext, "https://" + config.infoRelay + "/folder/create/",
                xml("create", "token", config.token, "userid", userContext.getUserId(), "parent", parentId, "display", name));
    }

    @Override
    public String onReceiveResponse(HttpResponse response) throws HcOperationException {
        // Returns null when the answer carries no id element.
        return text(answer(response), "id");
    }
}
