// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.FolderRemoveHelper (not on Maven Central): removes a folder on the
// info relay.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

public class FolderRemoveHelper extends BaseHelper {
    private final String id;

    public FolderRemoveHelper(String id) {
        this.id = id;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new ApiResponse(postXml(cfg.infoRelay, "/folder/remove/",
                "<remove>" + tag("token", cfg.token) + tag("id", id) + "</remove>"));
    }
}
