// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Comments: a group post's comments, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Comments {
    List<Comment> commentList = new ArrayList<Comment>();
    Long total;

    public List<Comment> getCommentList() {
        return commentList;
    }

    public Long getTotal() {
        return total;
    }
}
