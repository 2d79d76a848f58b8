// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Post: a group post, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

/**
 * A group post; unlike linkedin-j's Post interface, which pairs each getter with a setter, this
 * stub class has getters only.
 */
public class Post {
    String id;
    String title;
    PostType type;
    Long creationTimestamp;
    Creator creator;
    Comments comments;
    Likes likes;
    RelationToViewer relationToViewer;
    Attachment attachment;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public PostType getType() {
        return type;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public Creator getCreator() {
        return creator;
    }

    public Comments getComments() {
        return comments;
    }

    public Likes getLikes() {
        return likes;
    }

    public RelationToViewer getRelationToViewer() {
        return relationToViewer;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public static class PostType {
        PostTypeCode code;

        public PostTypeCode getCode() {
            return code;
        }
    }

    public static class RelationToViewer {
        boolean isLiked;
        boolean isFollowing;

        public boolean isIsLiked() {
            return isLiked;
        }

        public boolean isIsFollowing() {
            return isFollowing;
        }
    }
}
