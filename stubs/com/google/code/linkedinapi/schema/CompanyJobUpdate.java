// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.CompanyJobUpdate: a company's job update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class CompanyJobUpdate {
    Job job;
    Action action;

    public Job getJob() {
        return job;
    }

    public Action getAction() {
        return action;
    }
}
