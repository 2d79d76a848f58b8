// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.FolderCreateHelper (not on Maven Central): creates a folder with
// its attribute XML under a parent on the info relay.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.name;
import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.exception.APIException;

public class FolderCreateHelper extends BaseHelper {
    private final String parentId;
    private final String display;
    private final String attribute;

    public FolderCreateHelper(String parentId, String display, String attribute) {
        this.parentId = parentId;
        this.display = display;
        this.attribute = attribute;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new FolderCreateResponse(postXml(cfg.infoRelay, "/folder/create/", "<create>" + tag("token", cfg.token)
                + tag("parent", parentId) + tag("display", name(display)) + tag("attribute", attribute) + "</create>"));
    }
}
