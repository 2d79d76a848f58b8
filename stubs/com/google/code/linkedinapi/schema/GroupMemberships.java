// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.GroupMemberships: a member's group memberships, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberships {
    List<GroupMembership> groupMembershipList = new ArrayList<GroupMembership>();
    Long total;

    public List<GroupMembership> getGroupMembershipList() {
        return groupMembershipList;
    }

    public Long getTotal() {
        return total;
    }
}
