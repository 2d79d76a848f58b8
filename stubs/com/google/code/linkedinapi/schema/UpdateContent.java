// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.UpdateContent: the content of a network update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class UpdateContent {
    Person person;
    Company company;
    Job job;
    CompanyJobUpdate companyJobUpdate;
    CompanyPersonUpdate companyPersonUpdate;
    CompanyStatusUpdate companyStatusUpdate;
    CompanyProfileUpdate companyProfileUpdate;

    public Person getPerson() {
        return person;
    }

    public Company getCompany() {
        return company;
    }

    public Job getJob() {
        return job;
    }

    public CompanyJobUpdate getCompanyJobUpdate() {
        return companyJobUpdate;
    }

    public CompanyPersonUpdate getCompanyPersonUpdate() {
        return companyPersonUpdate;
    }

    public CompanyStatusUpdate getCompanyStatusUpdate() {
        return companyStatusUpdate;
    }

    public CompanyProfileUpdate getCompanyProfileUpdate() {
        return companyProfileUpdate;
    }
}
