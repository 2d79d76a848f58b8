// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.EntryInfo (not on Maven Central): one entry of a
// search reply.
package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

public class EntryInfo {
    public enum KIND {
        FOLDER(1), FILE(2);

        private final int value;

        KIND(int value) { this.value = value; }

        public int getInt() { return value; }
    }

    private final String id;
    private final String rawentryname;
    private final String parent;
    private final long size;
    private final KIND kind;
    private final Attribute attribute = new Attribute();

    EntryInfo(Element e) {
        id = ApiResponse.text(e, "id");
        rawentryname = ApiResponse.name(e, "rawentryname");
        parent = ApiResponse.text(e, "parent");
        size = ApiResponse.number(e, "size");
        long k = ApiResponse.number(e, "kind");
        kind = k == 1 ? KIND.FOLDER : k == 2 ? KIND.FILE : null;
        Element a = (Element) e.getElementsByTagName("attribute").item(0);
        if (a != null) {
            attribute.setCreationtime(ApiResponse.text(a, "creationtime"));
            attribute.setLastaccesstime(ApiResponse.text(a, "lastaccesstime"));
            attribute.setLastwritetime(ApiResponse.text(a, "lastwritetime"));
        }
    }

    public String getId() { return id; }
    public String getRawentryname() { return rawentryname; }
    public String getParent() { return parent; }
    public long getSize() { return size; }
    public Attribute getAttribute() { return attribute; }
    public KIND getKind() { return kind; }
}
