// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Companies: a list of companies, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Companies {
    List<Company> companyList = new ArrayList<Company>();
    Long total;

    public List<Company> getCompanyList() {
        return companyList;
    }

    public Long getTotal() {
        return total;
    }
}
