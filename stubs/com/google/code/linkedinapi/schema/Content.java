// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Content: the link content of a share, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Content {
    String title;
    String description;
    String submittedUrl;
    String submittedImageUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubmittedUrl() {
        return submittedUrl;
    }

    public String getSubmittedImageUrl() {
        return submittedImageUrl;
    }
}
