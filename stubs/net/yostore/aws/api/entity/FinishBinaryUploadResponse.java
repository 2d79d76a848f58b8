// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.FinishBinaryUploadResponse (not on Maven Central):
// the id of the uploaded file.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

public class FinishBinaryUploadResponse extends ApiResponse {
    private final Long fileId;

    public FinishBinaryUploadResponse(Element root) {
        super(root);
        fileId = Long.valueOf(number(root, "fileid"));
    }

    public Long getFileId() { return fileId; }
}
