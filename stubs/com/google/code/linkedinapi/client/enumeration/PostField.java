// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.PostField: the group post fields a request selects.
package com.google.code.linkedinapi.client.enumeration;

public enum PostField {
    ID("id"), TYPE("type"), CREATION_TIMESTAMP("creation-timestamp"), CREATOR("creator"), TITLE("title"),
    SUMMARY("summary"), LIKES("likes"), COMMENTS("comments"), RELATION_TO_VIEWER("relation-to-viewer"),
    ATTACHMENT("attachment");

    private final String fieldName;

    PostField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
