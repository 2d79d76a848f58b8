// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.GroupMembershipField: the group membership fields a request selects.
package com.google.code.linkedinapi.client.enumeration;

public enum GroupMembershipField {
    GROUP("group:(id,name,description,large-logo-url,num-members)"), MEMBERSHIP_STATE("membership-state"),
    POSTS("posts");

    private final String fieldName;

    GroupMembershipField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
