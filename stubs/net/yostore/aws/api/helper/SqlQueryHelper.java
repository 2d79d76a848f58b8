// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.SqlQueryHelper (not on Maven Central): searches a folder's
// subtree by keyword, kind (1 folders, 2 files, else both) and extensions on the search server (the info relay when
// the config names none).
package net.yostore.aws.api.helper;

import static net.yostore.aws.api.BaseApi.name;
import static net.yostore.aws.api.BaseApi.postXml;
import static net.yostore.aws.api.BaseApi.tag;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.SqlQueryResponse;
import net.yostore.aws.api.exception.APIException;

public class SqlQueryHelper extends BaseHelper {
    private final String keyword;
    private final int kind;
    private String extensions;
    private String ancestorId;
    private int offset;
    private int pageSize;

    public SqlQueryHelper(String keyword, String extensions, int kind, int offset) {
        this.keyword = keyword;
        this.extensions = extensions;
        this.kind = kind;
        this.offset = offset;
    }

    public void setAncestorId(String ancestorId) { this.ancestorId = ancestorId; }
    public void setExtensions(String extensions) { this.extensions = extensions; }
    public void setOffset(int offset) { this.offset = offset; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    @Override
    public ApiResponse process(ApiConfig cfg) throws APIException {
        String host = cfg.searchServer != null ? cfg.searchServer : cfg.infoRelay;
        return new SqlQueryResponse(postXml(host, "/fulltext/sqlquery/", "<sqlquery>" + tag("token", cfg.token)
                + tag("userid", cfg.userid) + tag("keyword", name(keyword)) + tag("kind", kind)
                + tag("ancestorid", ancestorId) + tag("extensions", extensions) + tag("offset", offset)
                + tag("pagesize", pageSize) + "</sqlquery>"));
    }
}
