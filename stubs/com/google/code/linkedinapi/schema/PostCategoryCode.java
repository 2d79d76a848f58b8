// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.PostCategoryCode: the category of a group post, as the REST API's XML writes it.
package com.google.code.linkedinapi.schema;

public enum PostCategoryCode {
    DISCUSSION("discussion"),
    JOB("job"),
    PROMOTION("promotion");

    private final String value;

    PostCategoryCode(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
