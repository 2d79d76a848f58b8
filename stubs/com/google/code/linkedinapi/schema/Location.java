// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Location: a location, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Location {
    String name;
    Address address;

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }
}
