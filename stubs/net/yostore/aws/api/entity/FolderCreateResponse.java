// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.FolderCreateResponse (not on Maven Central): the
// new folder's id.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

public class FolderCreateResponse extends ApiResponse {
    private final long id;

    public FolderCreateResponse(Element root) {
        super(root);
        id = number(root, "id");
    }

    public long getId() { return id; }
}
