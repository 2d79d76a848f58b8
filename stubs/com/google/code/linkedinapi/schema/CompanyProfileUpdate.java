// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.CompanyProfileUpdate: a company's profile change, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class CompanyProfileUpdate {
    Person editor;
    Action action;
    Action profileField;

    public Person getEditor() {
        return editor;
    }

    public Action getAction() {
        return action;
    }

    public Action getProfileField() {
        return profileField;
    }
}
