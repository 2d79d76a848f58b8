// Stand-in for linkedin-j's com.google.code.linkedinapi.client.enumeration.JobField: the job fields a request selects.
package com.google.code.linkedinapi.client.enumeration;

public enum JobField {
    ID("id"), CUSTOMER_JOB_CODE("customer-job-code"), COMPANY("company"), POSITION("position"),
    DESCRIPTION("description"), DESCRIPTION_SNIPPET("description-snippet"),
    SKILLS_AND_EXPERIENCE("skills-and-experience"), POSTING_TIMESTAMP("posting-timestamp"),
    EXPIRATION_TIMESTAMP("expiration-timestamp"), JOB_POSTER("job-poster"),
    LOCATION_DESCRIPTION("location-description"), SALARY("salary"), REFERRAL_BONUS("referral-bonus"),
    SITE_JOB_URL("site-job-url"), SITE_JOB_REQUEST("site-job-request");

    private final String fieldName;

    JobField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the REST API uses for it (a field selector or a query value). */
    public String fieldName() {
        return fieldName;
    }
}
