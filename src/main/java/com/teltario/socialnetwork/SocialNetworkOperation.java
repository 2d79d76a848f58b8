/*
 * Sets the contract every network dispatcher fulfils for the service: login state keyed by account
 * name, fetches that return model objects or untyped maps, write actions that return a String or a
 * success flag, and calls that open an activity. Fetch and write methods declare SNSException for
 * failures, while login, logout, isLogin, the open calls and release declare no checked exception.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.HashMap;
import java.util.List;

/**
 * The operations every network dispatcher offers to the service.
 */
public interface SocialNetworkOperation {
    /**
     * Returns nothing; the outcome reaches the caller only through loginListener.
     */
    void login(String accountName, LoginListener loginListener);

    void logout(String accountName);

    boolean isLogin(String accountName);

    /**
     * Takes a uid string, unlike the other fetches, which take a parameter object or nothing.
     */
    SNSUser getMyProfile(String uid) throws SNSException;

    /**
     * Callers must know which keys a dispatcher fills, since the map's values are untyped.
     */
    HashMap<String, Object> getStream(StreamParameters param) throws SNSException;

    String post(PostParameters param) throws SNSException;

    String postPicture(PostParameters param) throws SNSException;

    HashMap<String, Object> getNotifications() throws SNSException;

    List<SNSUser> getFriendList() throws SNSException;

    boolean likeStream(LikeParameters param) throws SNSException;

    List<SNSUser> getUserList(UserParameters param) throws SNSException;

    /**
     * The wildcard element type lets a dispatcher return a list of its own SNSAlbum subtype.
     */
    List<? extends SNSAlbum> getAlbums(PhotoParameters param) throws SNSException;

    List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException;

    SNSMedia getPhoto(PhotoParameters param) throws SNSException;

    List<SNSPhotoTag> getPhotoTags(PhotoParameters param) throws SNSException;

    List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException;

    String checkin(CheckinParameters param) throws SNSException;

    List<SNSComment> getStreamComments(CommentParameters param) throws SNSException;

    List<SNSComment> getPhotoComments(CommentParameters param) throws SNSException;

    /**
     * Write actions like this one report the outcome as a boolean, yet may still throw
     * SNSException on failure.
     */
    boolean addStreamComments(CommentParameters param) throws SNSException;

    boolean addPhotoComments(CommentParameters param) throws SNSException;

    boolean likeComments(LikeParameters param) throws SNSException;

    boolean likePhotos(LikeParameters param) throws SNSException;

    boolean readNotification(NotificationParameters param) throws SNSException;

    void openPostActivity(PostParameters param);

    void openEventActivity(EventParameters param);

    void openAlbumActivity(AlbumParameters param);

    void openProfileActivity(UserParameters param);

    /**
     * Takes no account or parameters, so it concerns the whole dispatcher rather than one request.
     */
    void release();
}
