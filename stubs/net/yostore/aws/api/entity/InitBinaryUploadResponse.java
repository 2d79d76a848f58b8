// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.InitBinaryUploadResponse (not on Maven Central):
// the upload's transaction id and the bytes the server holds of it already.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

public class InitBinaryUploadResponse extends ApiResponse {
    private final String transactionId;
    private final long offset;
    private final Long fileId;

    public InitBinaryUploadResponse(Element root) {
        super(root);
        transactionId = text(root, "transactionid");
        offset = number(root, "offset");
        fileId = text(root, "fileid") == null ? null : Long.valueOf(number(root, "fileid"));
    }

    public String getTransactionId() { return transactionId; }
    public long getOffSet() { return offset; }
    public Long getFileId() { return fileId; }
}
