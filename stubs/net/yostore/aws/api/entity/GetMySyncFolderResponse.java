// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.GetMySyncFolderResponse (not on Maven Central):
// the id of the account's root folder.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

public class GetMySyncFolderResponse extends ApiResponse {
    private final String id;

    public GetMySyncFolderResponse(Element root) {
        super(root);
        id = text(root, "id");
    }

    public String getId() { return id; }
}
