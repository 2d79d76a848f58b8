/*
 * Comment type for Flickr data; its constructor always sets source 6.
 */
package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSComment;

/**
 * A comment on a Flickr photo.
 */
public class FlickrComment extends SNSComment {
    public FlickrComment() {
        setSource(6);
    }
}
