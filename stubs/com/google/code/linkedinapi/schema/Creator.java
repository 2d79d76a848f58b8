// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Creator: the author of a group post or comment, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Creator {
    String id;
    String firstName;
    String lastName;
    String pictureUrl;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
