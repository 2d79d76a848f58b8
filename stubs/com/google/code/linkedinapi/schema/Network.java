// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Network: a network updates answer, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Network {
    Updates updates;

    public Updates getUpdates() {
        return updates;
    }

    public static class Updates {
        List<Update> updateList = new ArrayList<Update>();
        Long total;

        public List<Update> getUpdateList() {
            return updateList;
        }

        public Long getTotal() {
            return total;
        }
    }
}
