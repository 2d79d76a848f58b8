// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.MemberGroup: a group on a member's profile, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class MemberGroup {
    String id;
    String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
