// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.BrowseFolderHelper (not on Maven Central): lists one page of a
// folder (page size 0: all of it) from the info relay.
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.BrowseFolderResponse;
import net.yostore.aws.api.exception.APIException;

public class BrowseFolderHelper extends BaseHelper {
    private final String folderId;
    private final int pageSize;
    private final int page;

    /** The two middle arguments are not sent: the stand-in server lists folders first, each group by name. */
    public BrowseFolderHelper(String folderId, int sortBy, int sortOrder, int pageSize, int page) {
        this.folderId = folderId;
        this.pageSize = pageSize;
        this.page = page;
    }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        return new BrowseFolderResponse(postXml(cfg.infoRelay, "/folder/browse/", "<browse>" + tag("token", cfg.token)
                + tag("folderid", folderId) + tag("pagesize", pageSize) + tag("page", page) + "</browse>"));
    }
}
