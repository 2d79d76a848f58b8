// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.GroupMembership: a group membership, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class GroupMembership {
    Group group;

    public Group getGroup() {
        return group;
    }
}
