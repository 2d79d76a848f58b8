// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.FileRenameHelper (not on Maven Central): renames a file on the
// info relay.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.name;
import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

public class FileRenameHelper extends BaseHelper {
    private final String id;
    private final String newName;

    /** The two flags are not sent: the stand-in server renames in place and refuses a name in use. */
    public FileRenameHelper(String id, boolean flag1, boolean flag2, String newName) {
        this.id = id;
        this.newName = newName;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new ApiResponse(postXml(cfg.infoRelay, "/file/rename/",
                "<rename>" + tag("token", cfg.token) + tag("id", id) + tag("display", name(newName)) + "</rename>"));
    }
}
