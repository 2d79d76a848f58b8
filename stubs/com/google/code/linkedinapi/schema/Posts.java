// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Posts: a group's posts, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Posts {
    List<Post> postList = new ArrayList<Post>();
    Long total;

    public List<Post> getPostList() {
        return postList;
    }

    public Long getTotal() {
        return total;
    }
}
