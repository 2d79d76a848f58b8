// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.ProfileField: the profile fields a request selects.
package com.google.code.linkedinapi.client.enumeration;

/**
 * A small subset of linkedin-j's profile fields; the library's enum has many more, such as
 * positions and summary.
 */
public enum ProfileField {
    ID("id"), FIRST_NAME("first-name"), LAST_NAME("last-name"), HEADLINE("headline"),
    LOCATION_NAME("location:(name)"), INDUSTRY("industry"), CURRENT_STATUS("current-status"),
    CURRENT_SHARE("current-share"), NUM_CONNECTIONS("num-connections"), PICTURE_URL("picture-url"),
    INTERESTS("interests"), SKILLS("skills"), EDUCATIONS("educations"), PHONE_NUMBERS("phone-numbers"),
    TWITTER_ACCOUNTS("twitter-accounts"), DATE_OF_BIRTH("date-of-birth"), MAIN_ADDRESS("main-address"),
    IM_ACCOUNTS("im-accounts");

    private final String fieldName;

    ProfileField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
