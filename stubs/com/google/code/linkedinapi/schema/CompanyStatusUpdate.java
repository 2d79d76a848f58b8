// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.CompanyStatusUpdate: a company's share, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class CompanyStatusUpdate {
    Share share;

    public Share getShare() {
        return share;
    }
}
