// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Group: a group, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Group {
    String id;
    String name;
    String description;
    String largeLogoUrl;
    long numMembers;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLargeLogoUrl() {
        return largeLogoUrl;
    }

    public long getNumberOfMembers() {
        return numMembers;
    }
}
