// Stand-in for the web-storage SDK's net.yostore.aws.api.ApiConfig (not on Maven Central): the hosts, token and
// folder state the callers set and read.
package net.yostore.aws.api;

public class ApiConfig {
    public String token;
    public String webRelay;
    public String infoRelay;
    public String ServiceGateway;
    public String searchServer;
    public String userid;
    public String packageDisplay;
    public String capacity;
    public String expireDate;
    public String teamFolderId;
    public String teamAdmin;
    public String diskFreeSpace;
    public String currentFolderId;
    public String mySyncFolderId;
    public String parentFolderId;
    public String parentName;
    public String folderName;
}
