// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.CompanyPersonUpdate: a company's update about a person, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class CompanyPersonUpdate {
    Person person;
    Action action;

    public Person getPerson() {
        return person;
    }

    public Action getAction() {
        return action;
    }
}
