/*
 * Comment type whose constructor always sets source 7, the same value GoogleLoginActivity reports
 * logins with.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSComment;

/**
 * A comment on a Picasa photo.
 */
public class PicasaComment extends SNSComment {
    public PicasaComment() {
        setSource(7);
    }
}
