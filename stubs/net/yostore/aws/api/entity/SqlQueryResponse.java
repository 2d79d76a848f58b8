// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.SqlQueryResponse (not on Maven Central): one page
// of search hits and their total.
package net.yostore.aws.api.entity;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SqlQueryResponse extends ApiResponse {
    private final int total;
    private final List<EntryInfo> entries = new ArrayList<EntryInfo>();

    public SqlQueryResponse(Element root) {
        super(root);
        total = (int) number(root, "total");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "entry".equals(n.getNodeName())) entries.add(new EntryInfo((Element) n));
    }

    public int getTotal() { return total; }
    public List<EntryInfo> getEntryList() { return entries; }
}
