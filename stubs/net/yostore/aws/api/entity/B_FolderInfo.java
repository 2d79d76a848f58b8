// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.B_FolderInfo (not on Maven Central): a folder of a
// browse reply.
package net.yostore.aws.api.entity;

public class B_FolderInfo {
    private String id;
    private String display;
    private String createdtime;

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getDisplay() { return display; }
    public void setDisplay(String v) { display = v; }
    public String getCreatedtime() { return createdtime; }
    public void setCreatedtime(String v) { createdtime = v; }
}
