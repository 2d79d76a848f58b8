/*
 * Keeps one Flickr wrapper per process that runs the OAuth web login and then makes signed reads
 * and writes. getAuthUrl stores a request token in mRequestToken, and getTokenAndVerifier needs
 * that same token to trade the callback's verifier for an access token, so the two must run in
 * that order on this instance; clearCookies drops the token. Every other call builds a signed
 * client from the token and secret stored under the Flickr account type. Answers are translated
 * through Utility into the shared SNS types, except the two photoset reads, which return library
 * objects.
 */
package com.teltario.socialnetwork.flickr.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.util.FlickrHelper;
import com.teltario.socialnetwork.flickr.util.Utility;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single wrapper around the Flickr client for the whole process, like LinkedinApi: the OAuth web
 * login, then calls signed with the stored account's token. A FlickrException goes to
 * Utility.apiErrorHandler, which turns it into an SNSException; any other failure is printed and
 * gives null (false for the comment calls).
 */
public class FlickrApi implements OAuthAPI {
    private static final String TAG = "Flickr";
    /**
     * The account type AccountUtils uses to look up the stored token, secret and user id.
     */
    private static final String ACCOUNT_TYPE = "com.teltario.zenui.account.flickr";
    /**
     * The request token is tied to this URI. getTokenAndVerifier later reads oauth_verifier from
     * whatever URI it is handed.
     */
    private static final String CALLBACK_URL = "flickr-login-oauthflow://callback";
    /**
     * The prefix of the pseudo album id for a user's photostream, made of this prefix followed by
     * the user id; getPhotosInfo strips it off to find the user.
     */
    private static final String PHOTOSTREAM = "myPhotostream_";
    /**
     * Extra fields asked for on every photo list. media is the value getPhotosInfo compares with
     * "video".
     */
    private static final Set<String> EXTRAS = new HashSet<String>(Arrays.asList("original_format", "url_o",
            "url_m", "media", "date_upload", "last_update", "o_dims", "owner_name", "count_comments"));

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile FlickrApi instance = null;

    private final Context mContext;
    /**
     * Set by getAuthUrl and read by getTokenAndVerifier. Starting a second login before the first
     * completes replaces the token the first one needs.
     */
    private OAuthToken mRequestToken;

    public static FlickrApi getInstance(Context context) {
        // Checked once without the lock and again inside it, so two threads racing here build only
        // one instance. Any context passed after the first call is ignored.
        if (instance == null) {
            synchronized (FlickrApi.class) {
                if (instance == null) {
                    // Prefers the application context so the singleton does not hold on to the
                    // caller's context. The given context is used only when the application
                    // context is null.
                    instance = new FlickrApi(context.getApplicationContext() != null
                            ? context.getApplicationContext() : context);
                }
            }
        }
        return instance;
    }

    private FlickrApi(Context context) {
        mContext = context;
    }

    /**
     * Gets a request token for the callback URL; the answer's "AUTH_URL" is the page where the
     * user grants write access.
     */
    @Override
    public Bundle getAuthUrl() {
        // Starts empty, so a failure in either call below ends in LOGIN_FAIL rather than in an
        // exception.
        String authUrl = "";
        try {
            // The token is stored before the URL is built, because the later exchange needs its
            // token and secret.
            mRequestToken = FlickrHelper.getInstance().getFlickr().getOAuthInterface().getRequestToken(CALLBACK_URL);
            authUrl = FlickrHelper.getInstance().getFlickr().getOAuthInterface()
                    .buildAuthenticationUrl(Permission.WRITE, mRequestToken).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(authUrl)) {
            bundle.putString("LOGIN_FAIL", "Url is null.");
        } else {
            bundle.putString("AUTH_URL", authUrl);
        }
        return bundle;
    }

    /**
     * Trades the callback's oauth_verifier for the access token; the member comes with it.
     */
    @Override
    public Bundle getTokenAndVerifier(Uri uri) {
        Bundle bundle = new Bundle();
        String verifier = uri.getQueryParameter("oauth_verifier");
        try {
            OAuth oauth = FlickrHelper.getInstance().getFlickr().getOAuthInterface().getAccessToken(
                    mRequestToken.getOauthToken(), mRequestToken.getOauthTokenSecret(), verifier);
            OAuthToken token = oauth.getToken();
            // Success needs both a token and a member id. If either is missing, LOGIN_FAIL is set
            // and none of the four result keys are present.
            if (token == null || TextUtils.isEmpty(token.getOauthToken()) || oauth.getUser() == null
                    || TextUtils.isEmpty(oauth.getUser().getId())) {
                bundle.putString("LOGIN_FAIL", "token is null...");
            } else {
                // These four keys are spelled out in full here, and code that reads the bundle
                // must use exactly the same strings.
                bundle.putString("com.teltario.socialnetwork.data.USER_ID", oauth.getUser().getId());
                bundle.putString("com.teltario.socialnetwork.data.USER_NAME", oauth.getUser().getUsername());
                bundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", token.getOauthToken());
                bundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", token.getOauthTokenSecret());
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putString("LOGIN_FAIL", String.valueOf(e.getMessage()));
        }
        return bundle;
    }

    @Override
    public void clearCookies() {
        // Forgets the pending request token as well as the web cookies, so getTokenAndVerifier
        // fails until getAuthUrl runs again.
        mRequestToken = null;
        CookieUtils.clearAllCookies(mContext);
    }

    /** A client signing with the stored account's token; null when none is stored. */
    private Flickr authed() {
        // Reads the stored token and secret afresh on every call and expects them at index 0 and
        // index 1.
        String[] auth = AccountUtils.getTokenAndSecret(mContext, ACCOUNT_TYPE);
        if (TextUtils.isEmpty(auth[0]) || TextUtils.isEmpty(auth[1])) {
            LogUtils.d(TAG, "No oauth token retrieved");
            // Callers use the result directly, so with no stored token their call falls into the
            // generic catch and returns null or false.
            return null;
        }
        return FlickrHelper.getInstance().getFlickrAuthed(auth[0], auth[1]);
    }

    public SNSUser getUserInfo() throws SNSException {
        try {
            // Fetches the stored account's own profile, never a user id the caller chooses.
            String uid = AccountUtils.getUserID(mContext, ACCOUNT_TYPE);
            return Utility.translateToStandardFormat(authed().getPeopleInterface().getInfo(uid));
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<SNSUser> getContacts() throws SNSException {
        try {
            return Utility.translateToStandardFormat(authed().getContactsInterface().getList());
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Photoset getSingleAlbum(String photosetId) throws SNSException {
        try {
            // Returns the library's Photoset untranslated.
            return authed().getPhotosetsInterface().getInfo(photosetId);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Photosets getAlbumsWithUserId(String userId) throws SNSException {
        try {
            // Also untranslated; userId picks whose photosets are listed.
            return authed().getPhotosetsInterface().getList(userId);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The user's photostream as an album, its newest photo as the cover. */
    public SNSAlbum getPhotostreamAlbum(String userId) throws SNSException {
        try {
            // Page size 1 on page 1 fetches a single photo. getTotal still reports the size of the
            // whole stream, and that total is passed along for the album.
            PhotoList newest = authed().getPeopleInterface().getPhotos(userId, EXTRAS, 1, 1);
            // A user with no photos gets null rather than an empty album.
            if (newest.isEmpty()) return null;
            return Utility.translateToStandardFormat_Photo(mContext, newest.get(0), newest.getTotal(), userId);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The photos of a photoset, or of the photostream album ("myPhotostream_" + user id; the user
     * is id2 when given). Videos get their sizes first, which name the video's URL.
     */
    public List<SNSMedia> getPhotosInfo(String setId, String id2) throws SNSException {
        try {
            Flickr f = authed();
            // setId must not be null. A photostream is recognised by its prefix alone.
            if (setId.startsWith(PHOTOSTREAM)) {
                // For setId "myPhotostream_42" and an empty id2 the user is "42"; a non-empty id2
                // takes precedence over the suffix.
                String userId = TextUtils.isEmpty(id2) ? setId.substring(PHOTOSTREAM.length()) : id2;
                // Fetches at most 500 items from page 1, and later pages are never requested.
                PhotoList photos = f.getPeopleInterface().getPhotos(userId, EXTRAS, 500, 1);
                List<SNSMedia> medias = new ArrayList<SNSMedia>();
                for (Photo photo : photos) {
                    // Each video costs one extra request, so a stream holding n videos makes n + 1
                    // calls.
                    if ("video".equals(photo.getMedia())) {
                        Utility.configureSizes(f.getPhotosInterface().getSizes(photo.getId()), photo);
                    }
                    SNSMedia media = Utility.translateToStandardFormat(photo, setId, false);
                    // The position is the index in the returned list, counting from 0 in the order
                    // Flickr listed the items.
                    media.setPosition(medias.size());
                    medias.add(media);
                }
                return medias;
            }
            Photoset photoset = f.getPhotosetsInterface().getPhotos(setId, EXTRAS, 0, 500, 1);
            // Sizes are written into the Photo objects in place, so they must be filled in before
            // the whole set is translated below.
            for (Photo photo : photoset.getPhotoList()) {
                if ("video".equals(photo.getMedia())) {
                    Utility.configureSizes(f.getPhotosInterface().getSizes(photo.getId()), photo);
                }
            }
            return Utility.translateToStandardFormat_SNSPhotoList(photoset);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** One photo (id) of an album (id2), with its sizes. */
    public SNSMedia getPhotoInfo(PhotoParameters param) throws SNSException {
        try {
            Flickr f = authed();
            Photo photo = f.getPhotosInterface().getInfo(param.getId(), null);
            // Sizes are fetched for every photo here, not only for videos, which adds a second
            // request to each call.
            Utility.configureSizes(f.getPhotosInterface().getSizes(photo.getId()), photo);
            // The media is translated against the album id from id2, the same role setId plays in
            // getPhotosInfo.
            return Utility.translateToStandardFormat(photo, param.getId2(), false);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<SNSComment> getPhotoComments(CommentParameters param) throws SNSException {
        try {
            return Utility.translateToStandardFormat(mContext,
                    authed().getCommentsInterface().getList(param.getId(), null, null));
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean addPhotoComments(CommentParameters param) throws SNSException {
        try {
            // Success means the library returned a non-null result; a null answer gives false.
            return authed().getCommentsInterface().addComment(param.getId(), param.getMessage()) != null;
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean addAlbumComments(CommentParameters param) throws SNSException {
        try {
            // Works like addPhotoComments but goes through the photoset comments interface, so
            // param's id must name a photoset.
            return authed().getPhotosetsCommentsInterface().addComment(param.getId(), param.getMessage()) != null;
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Uploads the local picture with the message as its title; the new photo's id. */
    public String uploadPicture(PostParameters param) throws SNSException {
        // Declared outside the try so the finally block can close the stream whatever happens.
        InputStream in = null;
        try {
            // The local picture path must name a readable file. A missing file throws
            // FileNotFoundException, which is printed and ends in null.
            File file = new File(param.getLocalPictureUrl());
            in = new FileInputStream(file);
            UploadMetaData meta = new UploadMetaData();
            // An empty or null message falls back to the file name, so uploading IMG_1.jpg with no
            // message gives the title IMG_1.jpg.
            meta.setTitle(TextUtils.isEmpty(param.getMessage()) ? file.getName() : param.getMessage());
            // Returns the id the uploader reports; the stream is read here and closed in finally.
            return authed().getUploader().upload(file.getName(), in, meta);
        } catch (FlickrException e) {
            Utility.apiErrorHandler(e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // A failure to close is only printed, so it never replaces the returned id or an
                // earlier error.
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
