package com.teltario.socialnetwork.flickr.type;

import com.teltario.socialnetwork.data.SNSPhoto;

/**
 * A Flickr photo.
 */
public class FlickrPhoto extends SNSPhoto {
}
