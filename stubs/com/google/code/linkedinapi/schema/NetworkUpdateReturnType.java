// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.NetworkUpdateReturnType: the type code of a network update, as the REST API's XML writes it.
package com.google.code.linkedinapi.schema;

/**
 * No fromValue(String) here, unlike linkedin-j's enum, which maps an XML code back to its
 * constant.
 */
public enum NetworkUpdateReturnType {
    STATUS_UPDATED("STAT"),
    CONNECTION_ADDED_CONNECTIONS("CONN"),
    SHARED_ITEM("SHAR"),
    CONNECTION_UPDATED_PICTURE("PICU"),
    CONNECTION_RECOMMENDED("PREC"),
    APPLICATION_TO_MEMBER_UPDATE("APPM"),
    APPLICATION_CONNECTION_UPDATE("APPS"),
    COMPANY_UPDATED("CMPY"),
    CONNECTION_UPDATED_PROFILE("PRFU"),
    CONNECTION_JOINED_GROUP("JGRP"),
    JOB_POSTED("JOBP"),
    NEW_CONNECTIONS("NCON"),
    EXTENDED_PROFILE_UPDATED("PRFX"),
    CONTACT_JOINED("CCEM");

    private final String value;

    NetworkUpdateReturnType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
