/*
 * Adds the cover and recent-photo data rows of a user on top of the inherited avatar, stream item
 * and album methods. Each call casts the user to DetailFacebookUser, so any other user type throws
 * ClassCastException. The rows are linked and stored the same way as the avatar, through
 * imageValues and the inherited addDataRow or updateDataRow.
 */
package com.teltario.server.snm.assistants.transitdata;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Provider rows of Facebook data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitFacebookDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations, AlbumOperations {

    public void addUserCover(SocialNetworkUser user) {
        addDataRow(SocialNetworkContract.UserData.Cover.CONTENT_COVER_URI, "raw_user_id",
                imageValues(((DetailFacebookUser) user).getCoverUrl(), ((DetailFacebookUser) user).getCoverPath()));
    }

    /**
     * Unlike updateUserAvator, nothing here skips a user that has neither url nor path, so the
     * cover row is written with a null url.
     */
    public void updateUserCover(SocialNetworkUser user) {
        updateDataRow(SocialNetworkContract.UserData.Cover.CONTENT_COVER_URI, "raw_user_id",
                imageValues(((DetailFacebookUser) user).getCoverUrl(), ((DetailFacebookUser) user).getCoverPath()));
    }

    public void addUserRecentPhoto(SocialNetworkUser user) {
        addDataRow(SocialNetworkContract.UserData.RecentPhoto.CONTENT_RECENTPHOTO_URI, "raw_user_id",
                imageValues(((DetailFacebookUser) user).getRecentPhotoUrl(), ((DetailFacebookUser) user).getRecentPhotoPath()));
    }

    public void updateUserRecentPhoto(SocialNetworkUser user) {
        updateDataRow(SocialNetworkContract.UserData.RecentPhoto.CONTENT_RECENTPHOTO_URI, "raw_user_id",
                imageValues(((DetailFacebookUser) user).getRecentPhotoUrl(), ((DetailFacebookUser) user).getRecentPhotoPath()));
    }
}
