// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.DateOfBirth: a date of birth, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class DateOfBirth {
    Long year;
    Long month;
    Long day;

    public Long getYear() {
        return year;
    }

    public Long getMonth() {
        return month;
    }

    public Long getDay() {
        return day;
    }
}
