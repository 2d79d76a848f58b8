// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.TwitterAccount: a Twitter account of a profile, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class TwitterAccount {
    String providerAccountId;

    public String getProviderAccountId() {
        return providerAccountId;
    }
}
