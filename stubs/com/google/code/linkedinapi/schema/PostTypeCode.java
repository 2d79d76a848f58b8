// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.PostTypeCode: the type code of a group post, as the REST API's XML writes it.
package com.google.code.linkedinapi.schema;

public enum PostTypeCode {
    STANDARD("standard"),
    NEWS("news");

    private final String value;

    PostTypeCode(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
