// Stand-in for the web-storage SDK's net.yostore.aws.api.entity.Attribute (not on Maven Central): an entry's
// times, as the <attribute> XML carries them.
package net.yostore.aws.api.entity;

public class Attribute {
    private String creationtime;
    private String lastaccesstime;
    private String lastwritetime;

    public String getCreationtime() { return creationtime; }
    public void setCreationtime(String v) { creationtime = v; }
    public String getLastaccesstime() { return lastaccesstime; }
    public void setLastaccesstime(String v) { lastaccesstime = v; }
    public String getLastwritetime() { return lastwritetime; }
    public void setLastwritetime(String v) { lastwritetime = v; }

    public String toXml() {
        return "<creationtime>" + (creationtime == null ? "" : creationtime) + "</creationtime>"
                + "<lastaccesstime>" + (lastaccesstime == null ? "" : lastaccesstime) + "</lastaccesstime>"
                + "<lastwritetime>" + (lastwritetime == null ? "" : lastwritetime) + "</lastwritetime>";
    }
}
