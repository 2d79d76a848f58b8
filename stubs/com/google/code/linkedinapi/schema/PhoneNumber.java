// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.PhoneNumber: a phone number, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class PhoneNumber {
    String phoneNumber;
    String phoneType;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }
}
