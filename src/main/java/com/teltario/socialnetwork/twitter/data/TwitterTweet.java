/*
 * Turns a twitter4j Status into the app's post model. Each constructor copies ids, time, retweet
 * and favorite flags, and takes the message text and entities from the retweeted original when
 * there is one. It then sorts the post into status, photo, video or link by checking media
 * entities first and URL entities second, and fills the matching field of the owned
 * TwitterContent. The poster's profile, with any location turned into an SNSPlace, goes into the
 * owned TwitterUser, read from the status's own user or from a separately supplied User.
 */
package com.teltario.socialnetwork.twitter.data;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;

import java.util.Date;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

public class TwitterTweet extends SNSPost {

    public boolean isRead = true;
    protected boolean isRetweetByMe = false;
    protected boolean isFavorite = false;
    int retweetCount = 0;
    /**
     * Content and From are created with the object, so the constructors write straight into them,
     * and getContent and getPoster return these same instances.
     */
    protected TwitterContent Content = new TwitterContent();
    protected TwitterUser From = new TwitterUser();
    /**
     * Only these four prefixes, matched against the start of the expanded URL, mark a post as
     * video.
     */
    final String[] VIDEO_TAG = {"http://goo.gl/", "https://goo.gl/", "http://www.youtube.com/", "https://www.youtube.com/"};
    final String[] PHOTO_TAG = {"pic.twitter.com/"};
    final String[] LINK_TAG = {"http://", "https://"};
    /**
     * Id of the retweeted original; stays null unless the status was retweeted by the current user
     * and also carries a retweeted status.
     */
    public Long _reTweet;

    /*
    **   Basic functions:
    */
    public TwitterTweet() {
        this.Content = new TwitterContent();
    }
    public TwitterTweet(Status batchTweet) {

        mPostId = String.valueOf(batchTweet.getId());
        mCreatedTime = batchTweet.getCreatedAt();
        mPosterId = Long.toString(batchTweet.getUser().getId());
        mProfileImageUrl = batchTweet.getUser().getProfileImageURL().toString();
        isRetweetByMe = batchTweet.isRetweetedByMe();
        if ((isRetweetByMe == true) && (batchTweet.getRetweetedStatus() != null))
        {
            _reTweet = batchTweet.getRetweetedStatus().getId();
        }
        isFavorite = batchTweet.isFavorited();
        retweetCount = batchTweet.getRetweetCount();
        mType = "status";


        // For a retweet, text and both entity arrays are all read from the original status, so
        // they always come from the same status.
        Status st = batchTweet.getRetweetedStatus();
        String thisMessage = null;

        MediaEntity[] me = null;
        URLEntity[] u = null;


        if (st != null)
        {
            thisMessage = st.getText();
            me = st.getMediaEntities();
            u = st.getURLEntities();
        }
        else
        {
            thisMessage = batchTweet.getText();
            u = batchTweet.getURLEntities();
            me = batchTweet.getMediaEntities();
        }

        // The character class holds carriage return, '|' and line feed, so each of these becomes a
        // space and the message keeps no line breaks; the text must not be null here.
        thisMessage = thisMessage.replaceAll( "[\r|\n]", " ");
        Content.setMessage(thisMessage);

        // Media wins over links, and only the last entity of either kind is used. Example: one
        // photo and two URLs give photo with the photo's https URL; no media and a last URL
        // starting with VIDEO_TAG[3] give video; any other prefix gives link. With neither array
        // filled, mType stays status.
        if (me != null && me.length > 0)
        {
            String url = me[me.length-1].getMediaURLHttps();
            mType = "photo";
            Content.setImgSrc(url);
        }
        else if (u != null && u.length > 0)
        {
            String url = u[u.length-1].getExpandedURL();
            if (url.startsWith(VIDEO_TAG[0]) || url.startsWith(VIDEO_TAG[1]) || url.startsWith(VIDEO_TAG[2]) || url.startsWith(VIDEO_TAG[3])) {
                mType = "video";
                Content.setYouTubeSrc(url);
            } else {
                mType = "link";
                Content.setLinkSrc(url);
            }
        }

        // A non-empty profile location becomes a place whose id is the location text prefixed with
        // "twitterloc-", so the same text always gives the same id.
        if (!TextUtils.isEmpty(batchTweet.getUser().getLocation())) {
            SNSPlace place = new SNSPlace();
            place.setPlaceId("twitterloc-" + batchTweet.getUser().getLocation());
            place.setName(batchTweet.getUser().getLocation());
            From.setUserCurrentLocation(place);
        }

        From.setDescription(batchTweet.getUser().getDescription());
        From.setUserName(batchTweet.getUser().getScreenName());
        From.setUserId(Long.toString(batchTweet.getUser().getId()));
        From.setUserImageUrl(batchTweet.getUser().getProfileImageURL().toString());
        From.setFriendsCount(batchTweet.getUser().getFriendsCount());
        From.setFollowersCount(batchTweet.getUser().getFollowersCount());
    }
    /**
     * Same mapping as above, but the poster id, image and profile come from batchUser instead of
     * the status's user; text, media and flags still come from batchTweet.
     */
    public TwitterTweet(Status batchTweet, User batchUser) {
        mPostId = String.valueOf(batchTweet.getId());
        mCreatedTime = batchTweet.getCreatedAt();
        mPosterId = String.valueOf(batchUser.getId());
        mProfileImageUrl = batchUser.getProfileImageURL().toString();
        isRetweetByMe = batchTweet.isRetweetedByMe();
        if ((isRetweetByMe == true) && (batchTweet.getRetweetedStatus() != null))
        {
            _reTweet = batchTweet.getRetweetedStatus().getId();
        }
        isFavorite = batchTweet.isFavorited();
        retweetCount = batchTweet.getRetweetCount();
        mType = "status";


        Status st = batchTweet.getRetweetedStatus();
        String thisMessage = null;

        MediaEntity[] me = null;
        URLEntity[] u = null;


        if (st != null)
        {
            thisMessage = st.getText();
            me = st.getMediaEntities();
            u = st.getURLEntities();
        }
        else
        {
            thisMessage = batchTweet.getText();
            u = batchTweet.getURLEntities();
            me = batchTweet.getMediaEntities();
        }

        thisMessage = thisMessage.replaceAll( "[\r|\n]", " ");
        Content.setMessage(thisMessage);

        if (me != null && me.length > 0)
        {
            String url = me[me.length-1].getMediaURLHttps();
            mType = "photo";
            Content.setImgSrc(url);
        }
        else if (u != null && u.length > 0)
        {
            String url = u[u.length-1].getExpandedURL();
            if (url.startsWith(VIDEO_TAG[0]) || url.startsWith(VIDEO_TAG[1]) || url.startsWith(VIDEO_TAG[2]) || url.startsWith(VIDEO_TAG[3])) {
                mType = "video";
                Content.setYouTubeSrc(url);
            } else {
                mType = "link";
                Content.setLinkSrc(url);
            }
        }

        if (!TextUtils.isEmpty(batchUser.getLocation())) {
            SNSPlace place = new SNSPlace();
            place.setPlaceId("twitterloc-" + batchUser.getLocation());
            place.setName(batchUser.getLocation());
            From.setUserCurrentLocation(place);
        }

        From.setDescription(batchUser.getDescription());
        From.setUserName(batchUser.getScreenName());
        From.setUserId(Long.toString(batchUser.getId()));
        From.setUserImageUrl(batchUser.getProfileImageURL().toString());
        From.setFriendsCount(batchUser.getFriendsCount());
        From.setFollowersCount(batchUser.getFollowersCount());
    }
    public boolean IsRetweetByMe()
    {
        return isRetweetByMe;
    }
    public TwitterContent getContent() {
        return Content;
    }
    public TwitterUser getPoster() {
        return From;
    }
    @Override
    public Date getCreatedTime()
    {
        return mCreatedTime;
    }
    /**
     * Built from the poster's parsed id rather than mPosterId, so it reads "0" whenever From's
     * user id can't be parsed as a long.
     */
    @Override
    public String getPosterId()
    {
        return String.valueOf(From.getId());
    }
}
