package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSPhotoTag;

/** A person tagged on a Facebook photo. */
public class PhotoTag extends SNSPhotoTag {
}
