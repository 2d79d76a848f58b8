// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Comment: a comment on a group post, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Comment {
    String id;
    String text;
    Creator creator;
    Long creationTimestamp;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Creator getCreator() {
        return creator;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }
}
