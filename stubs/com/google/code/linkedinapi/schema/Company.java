// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Company: a company, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

public class Company {
    String id;
    String name;
    String logoUrl;
    String squareLogoUrl;
    String industry;
    String twitterId;
    String description;
    Locations locations;
    long numFollowers;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSquareLogoUrl() {
        return squareLogoUrl;
    }

    public String getIndustry() {
        return industry;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getDescription() {
        return description;
    }

    public Locations getLocations() {
        return locations;
    }

    public long getNumFollowers() {
        return numFollowers;
    }

    public static class Locations {
        List<Location> locationList = new ArrayList<Location>();

        public List<Location> getLocationList() {
            return locationList;
        }
    }
}
