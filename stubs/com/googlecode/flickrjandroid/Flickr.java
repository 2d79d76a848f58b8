// Stand-in for flickrj-android's com.googlecode.flickrjandroid.Flickr: the entry point holding the API
// key, shared secret and transport, handing out the API interfaces the project uses.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.contacts.ContactsInterface;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.people.PeopleInterface;
import com.googlecode.flickrjandroid.photos.PhotosInterface;
import com.googlecode.flickrjandroid.photos.comments.CommentsInterface;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;
import com.googlecode.flickrjandroid.photosets.comments.PhotosetsCommentsInterface;
import com.googlecode.flickrjandroid.uploader.Uploader;

public class Flickr {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public Flickr(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public Flickr(String apiKey, String sharedSecret) {
        this(apiKey, sharedSecret, new REST());
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * Makes a new interface object on each call, unlike flickrj-android, which builds each
     * interface once and hands back the same object after that.
     */
    public OAuthInterface getOAuthInterface() {
        return new OAuthInterface(apiKey, sharedSecret, transport);
    }

    public PeopleInterface getPeopleInterface() {
        return new PeopleInterface(apiKey, sharedSecret, transport);
    }

    public ContactsInterface getContactsInterface() {
        return new ContactsInterface(apiKey, sharedSecret, transport);
    }

    public PhotosInterface getPhotosInterface() {
        return new PhotosInterface(apiKey, sharedSecret, transport);
    }

    public CommentsInterface getCommentsInterface() {
        return new CommentsInterface(apiKey, sharedSecret, transport);
    }

    public PhotosetsInterface getPhotosetsInterface() {
        return new PhotosetsInterface(apiKey, sharedSecret, transport);
    }

    public PhotosetsCommentsInterface getPhotosetsCommentsInterface() {
        return new PhotosetsCommentsInterface(apiKey, sharedSecret, transport);
    }

    public Uploader getUploader() {
        return new Uploader(apiKey, sharedSecret);
    }
}
