// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.B_FileInfo (not on Maven Central): a file of a
// browse reply.
package net.yostore.aws.api.entity;

public class B_FileInfo extends B_FolderInfo {
    private long size;

    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
}
