// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Action: the action code of a company update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Action {
    String code;

    public String getCode() {
        return code;
    }
}
