// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Address: an address, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Address {
    String street1;
    String city;

    public String getStreet1() {
        return street1;
    }

    public String getCity() {
        return city;
    }
}
