// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.FileRemoveHelper (not on Maven Central): removes a file on the
// info relay.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

public class FileRemoveHelper extends BaseHelper {
    private final String id;

    public FileRemoveHelper(String id) {
        this.id = id;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new ApiResponse(postXml(cfg.infoRelay, "/file/remove/",
                "<remove>" + tag("token", cfg.token) + tag("id", id) + "</remove>"));
    }
}
