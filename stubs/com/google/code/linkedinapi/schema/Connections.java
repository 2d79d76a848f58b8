// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Connections: a member's connections, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Connections {
    List<Person> personList = new ArrayList<Person>();
    Long total;

    public List<Person> getPersonList() {
        return personList;
    }

    public Long getTotal() {
        return total;
    }
}
