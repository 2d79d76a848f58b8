// Stand-in for flickrj-android's com.googlecode.flickrjandroid.contacts.ContactsInterface:
// flickr.contacts.getList.
package com.googlecode.flickrjandroid.contacts;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public ContactsInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public Collection<Contact> getList() throws IOException, FlickrException, JSONException {
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.contacts.getList",
                new LinkedHashMap<String, String>(), false);
        List<Contact> contacts = new ArrayList<Contact>();
        JSONArray a = r.getJSONObject("contacts").optJSONArray("contact");
        for (int i = 0; a != null && i < a.length(); i++) contacts.add(Contact.fromJson(a.getJSONObject(i)));
        return contacts;
    }
}
