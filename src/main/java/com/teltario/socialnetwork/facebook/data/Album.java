package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSAlbum;

/** A Facebook album (Graph "album" object). */
public class Album extends SNSAlbum {
}
