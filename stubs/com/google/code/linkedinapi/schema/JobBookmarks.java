// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.JobBookmarks: a member's job bookmarks, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class JobBookmarks {
    List<JobBookmark> jobBookmarkList = new ArrayList<JobBookmark>();
    Long total;

    public List<JobBookmark> getJobBookmarkList() {
        return jobBookmarkList;
    }

    public Long getTotal() {
        return total;
    }
}
