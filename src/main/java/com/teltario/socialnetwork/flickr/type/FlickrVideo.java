package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSMedia;

/**
 * A Flickr video.
 */
public class FlickrVideo extends SNSMedia {
}
