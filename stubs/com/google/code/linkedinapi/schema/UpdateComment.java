// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.UpdateComment: a comment on a network update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class UpdateComment {
    String id;
    String comment;
    Long timestamp;
    Person person;

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Person getPerson() {
        return person;
    }
}
