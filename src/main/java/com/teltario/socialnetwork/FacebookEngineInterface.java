/*
 * Declares the Facebook-only calls layered on the shared social network operations. Every data
 * call reports failure by throwing SNSException, and results come back as the package's SNS data
 * types.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;

import java.util.List;

/**
 * The Facebook operations the service calls beyond SocialNetworkOperation.
 */
public interface FacebookEngineInterface extends SocialNetworkOperation {
    /**
     * Takes a callback instead of returning, so its outcome arrives through the LoginListener.
     */
    void loginFollowOfficial(String name, LoginListener loginListener);

    boolean likeMedia(LikeParameters param) throws SNSException;

    List<SNSEvent> getEvents() throws SNSException;

    /**
     * Typed only as Object, so callers must know which concrete type the engine returns.
     */
    Object getFunFacts() throws SNSException;

    List<SNSFriendGroup> getGroupOfMyFriends() throws SNSException;

    List<SNSMedia> getUserNewestPhoto(String[] uids) throws SNSException;

    List<SNSMedia> getRecentPhotos() throws SNSException;

    String createAlbum(AlbumParameters ap) throws SNSException;

    String uploadVideo(VideoParameters vp) throws SNSException;

    List<SNSCheckinPage> getFreindsCheckinPlaceInfo(CheckinParameters params) throws SNSException;

    SNSMedia getVideo(VideoParameters param) throws SNSException;

    /**
     * Takes ids as a List, while getUserNewestPhoto takes a String array.
     */
    List<SNSUser> getUserList(List<String> uids) throws SNSException;
}
