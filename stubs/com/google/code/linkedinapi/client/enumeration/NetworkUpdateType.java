// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.NetworkUpdateType: the update types a network updates request asks for (type=...).
package com.google.code.linkedinapi.client.enumeration;

/**
 * Only two of linkedin-j's update types; the library's enum has many more.
 */
public enum NetworkUpdateType {
    STATUS_UPDATE("STAT"), SHARED_ITEM("SHAR");

    private final String fieldName;

    NetworkUpdateType(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
