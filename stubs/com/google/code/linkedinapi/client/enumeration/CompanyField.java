// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.CompanyField: the company fields a request selects.
package com.google.code.linkedinapi.client.enumeration;

public enum CompanyField {
    ID("id"), NAME("name"), DESCRIPTION("description"), INDUSTRY("industry"), LOGO_URL("logo-url"),
    SQUARE_LOGO_URL("square-logo-url"), TWITTER_ID("twitter-id"), LOCATIONS("locations"),
    NUM_FOLLOWERS("num-followers");

    private final String fieldName;

    CompanyField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
