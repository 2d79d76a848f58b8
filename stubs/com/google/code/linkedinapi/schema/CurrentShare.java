// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.CurrentShare: a member's current share, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class CurrentShare {
    String id;
    String comment;
    Long timestamp;
    Content content;

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Content getContent() {
        return content;
    }
}
