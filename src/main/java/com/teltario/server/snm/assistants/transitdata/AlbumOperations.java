/*
 * Lets a caller add or update the media rows of an album through one interface.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.socialnetwork.model.media.SocialNetworkMedia;

/**
 * Operations of the sources whose album rows carry extra rows.
 */
public interface AlbumOperations {
    void addAlbumMedia(SocialNetworkMedia media);

    void updateAlbumMedia(SocialNetworkMedia media);
}
