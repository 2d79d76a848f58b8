// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Attachment: a group post's attachment, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Attachment {
    String contentUrl;
    String imageUrl;
    String title;
    String summary;

    public String getContentUrl() {
        return contentUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
