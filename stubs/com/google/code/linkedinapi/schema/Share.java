// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Share: a share, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Share {
    String comment;
    Content content;

    public String getComment() {
        return comment;
    }

    public Content getContent() {
        return content;
    }
}
