// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Recommendation: a recommendation, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Recommendation {
    String recommendationSnippet;
    Person recommender;
    Person recommendee;

    public String getRecommendationSnippet() {
        return recommendationSnippet;
    }

    public Person getRecommender() {
        return recommender;
    }

    public Person getRecommendee() {
        return recommendee;
    }
}
