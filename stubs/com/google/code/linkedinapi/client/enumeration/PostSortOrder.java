// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.PostSortOrder: the order of the posts a group request asks for (order=...).
package com.google.code.linkedinapi.client.enumeration;

/**
 * linkedin-j's enum also has POPULARITY; this stub offers only RECENCY.
 */
public enum PostSortOrder {
    RECENCY("recency");

    private final String fieldName;

    PostSortOrder(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
