// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.VisibilityType: who may see a share, as the REST API's XML writes it.
package com.google.code.linkedinapi.schema;

public enum VisibilityType {
    ANYONE("anyone"),
    ALL_MEMBERS("all-members"),
    CONNECTIONS_ONLY("connections-only");

    private final String value;

    VisibilityType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
