// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Jobs: a list of jobs, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Jobs {
    List<Job> jobList = new ArrayList<Job>();
    Long total;

    public List<Job> getJobList() {
        return jobList;
    }

    public Long getTotal() {
        return total;
    }
}
