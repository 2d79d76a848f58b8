// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.JobBookmark: a job bookmark, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class JobBookmark {
    Job job;

    public Job getJob() {
        return job;
    }
}
