// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Like: a like, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Like {
    Person person;

    public Person getPerson() {
        return person;
    }
}
