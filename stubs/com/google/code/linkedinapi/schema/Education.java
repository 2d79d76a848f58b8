// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Education: a school entry of a profile, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Education {
    String schoolName;

    public String getSchoolName() {
        return schoolName;
    }
}
