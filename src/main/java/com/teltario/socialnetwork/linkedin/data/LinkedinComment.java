/*
 * Builds a shared comment from either LinkedIn comment schema type. Both constructors copy the id
 * and text, set the time only when present, and attach the parent id.
 */
package com.teltario.socialnetwork.linkedin.data;

import com.teltario.socialnetwork.data.SNSComment;
import com.google.code.linkedinapi.schema.Comment;
import com.google.code.linkedinapi.schema.UpdateComment;

/**
 * A comment on a network update or on a group post. The author's "private" id is replaced by the
 * id the caller gives, and the update or post it belongs to becomes its source id.
 */
public class LinkedinComment extends SNSComment {

    { setSource(5); } // LinkedIn's engine code

    public LinkedinComment(UpdateComment c, String id, String parentId) {
        mCommentId = c.getId();
        mMessage = c.getComment();
        if (c.getTimestamp() != null) {
            // A null timestamp skips this setter and leaves the created time untouched.
            setCommentCreatedTime(c.getTimestamp());
        }
        mCommentFrom = new LinkedinUser(c.getPerson(), id);
        setSourceId(parentId);
    }

    public LinkedinComment(Comment c, String id, String parentId) {
        mCommentId = c.getId();
        mMessage = c.getText();
        if (c.getCreationTimestamp() != null) {
            setCommentCreatedTime(c.getCreationTimestamp());
        }
        // Group comments take their author from getCreator, where update comments use getPerson.
        mCommentFrom = new LinkedinUser(c.getCreator(), id);
        setSourceId(parentId);
    }
}
