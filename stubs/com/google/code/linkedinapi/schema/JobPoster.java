// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.JobPoster: the member who posted a job, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class JobPoster {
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
