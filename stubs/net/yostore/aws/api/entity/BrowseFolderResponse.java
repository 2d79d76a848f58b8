// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.BrowseFolderResponse (not on Maven Central): one
// page of a folder's listing, parsed from the XML reply.
package net.yostore.aws.api.entity;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BrowseFolderResponse extends ApiResponse {
    private final String parent;
    private final String rawfoldername;
    private final int totalcount;
    private final List<B_FolderInfo> folders = new ArrayList<B_FolderInfo>();
    private final List<B_FileInfo> files = new ArrayList<B_FileInfo>();

    public BrowseFolderResponse(Element root) {
        super(root);
        parent = text(root, "parent");
        rawfoldername = name(root, "rawfoldername");
        totalcount = (int) number(root, "totalcount");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            B_FolderInfo info;
            if ("folder".equals(e.getNodeName())) {
                info = new B_FolderInfo();
                folders.add(info);
            } else if ("file".equals(e.getNodeName())) {
                B_FileInfo fi = new B_FileInfo();
                fi.setSize(number(e, "size"));
                files.add(fi);
                info = fi;
            } else continue;
            info.setId(text(e, "id"));
            info.setDisplay(name(e, "display"));
            info.setCreatedtime(text(e, "createdtime"));
        }
    }

    public String getParent() { return parent; }
    public String getRawfoldername() { return rawfoldername; }
    public int getTotalcount() { return totalcount; }
    public List<B_FolderInfo> getFolderList() { return folders; }
    public List<B_FileInfo> getFileList() { return files; }
}
