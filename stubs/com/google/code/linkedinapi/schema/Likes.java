// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Likes: the likes of an update or post, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Likes {
    List<Like> likeList = new ArrayList<Like>();
    Long total;

    public List<Like> getLikeList() {
        return likeList;
    }

    public Long getTotal() {
        return total;
    }
}
