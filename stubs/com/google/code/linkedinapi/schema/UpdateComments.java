// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.UpdateComments: the comments on a network update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class UpdateComments {
    List<UpdateComment> updateCommentList = new ArrayList<UpdateComment>();
    Long total;

    public List<UpdateComment> getUpdateCommentList() {
        return updateCommentList;
    }

    public Long getTotal() {
        return total;
    }
}
