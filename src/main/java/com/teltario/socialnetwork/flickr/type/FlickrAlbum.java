/*
 * Album type for Flickr data; every new instance starts with source 6.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSAlbum;

/**
 * A Flickr photoset, or the user's photostream shown as an album.
 */
public class FlickrAlbum extends SNSAlbum {
    public FlickrAlbum() {
        setSource(6);
    }
}
