// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.InitBinaryUploadHelper (not on Maven Central): opens (or, with a
// transaction id, resumes) an upload on the web relay; the file's bytes follow by /webrelay/resumebinaryupload/.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.name;
import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;

public class InitBinaryUploadHelper extends BaseHelper {
    private final String token;
    private final long parentId;
    private final String display;
    private final String attribute;
    private final long size;
    private final String checksum;
    private String transactionId;

    public InitBinaryUploadHelper(String token, long parentId, String display, String attribute, long size,
            String checksum) {
        this.token = token;
        this.parentId = parentId;
        this.display = display;
        this.attribute = attribute;
        this.size = size;
        this.checksum = checksum;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new InitBinaryUploadResponse(postXml(cfg.webRelay, "/webrelay/initbinaryupload/", "<initbinaryupload>"
                + tag("token", token) + tag("parent", parentId) + tag("display", name(display))
                + tag("attribute", attribute) + tag("size", size) + tag("checksum", checksum)
                + tag("transactionid", transactionId) + "</initbinaryupload>"));
    }
}
