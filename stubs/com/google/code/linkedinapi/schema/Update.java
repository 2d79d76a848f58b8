// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Update: a network update, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

/**
 * A network update; this stub class has getters only, where linkedin-j's Update interface also has
 * setters.
 */
public class Update {
    String updateKey;
    Long timestamp;
    NetworkUpdateReturnType updateType;
    UpdateContent updateContent;
    boolean isCommentable;
    boolean isLikable;
    boolean isLiked;
    Long numLikes;
    UpdateComments updateComments;

    public String getUpdateKey() {
        return updateKey;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public NetworkUpdateReturnType getUpdateType() {
        return updateType;
    }

    public UpdateContent getUpdateContent() {
        return updateContent;
    }

    public boolean isIsCommentable() {
        return isCommentable;
    }

    public boolean isIsLikable() {
        return isLikable;
    }

    public boolean isIsLiked() {
        return isLiked;
    }

    public Long getNumLikes() {
        return numLikes;
    }

    public UpdateComments getUpdateComments() {
        return updateComments;
    }
}
