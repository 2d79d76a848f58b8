// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.FinishBinaryUploadHelper (not on Maven Central): closes an upload
// on the web relay, which checks the size and checksum and files the upload.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;

public class FinishBinaryUploadHelper extends BaseHelper {
    private final String token;
    private final String transactionId;

    public FinishBinaryUploadHelper(String token, String transactionId) {
        this.token = token;
        this.transactionId = transactionId;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new FinishBinaryUploadResponse(postXml(cfg.webRelay, "/webrelay/finishbinaryupload/",
                "<finishbinaryupload>" + tag("token", token) + tag("transactionid", transactionId)
                + "</finishbinaryupload>"));
    }
}
