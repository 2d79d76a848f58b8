package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSMedia;

/** A Facebook video (Graph "video" object). */
public class Video extends SNSMedia {
}
