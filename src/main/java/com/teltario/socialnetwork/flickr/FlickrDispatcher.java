/*
 * Implements the Flickr side of the social network engine interface by routing calls to a shared
 * FlickrApi helper and reshaping its results where needed. Login state comes from the token stored
 * for the Flickr account type, and each isLogin check also syncs the gallery's cloud state row.
 * Login launches a separate activity, which reports the result through the listener handed to it.
 * Only the profile, friend, upload, album, photo and photo- or album-comment calls reach the
 * helper.
 */
package com.teltario.socialnetwork.flickr;

import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.FlickrEngineInterface;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.api.FlickrApi;
import com.teltario.socialnetwork.flickr.ui.FlickrLoginActivity;
import com.teltario.socialnetwork.flickr.util.Utility;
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
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlickrDispatcher implements FlickrEngineInterface {
    private static final String TAG = "Flickr";

    private static volatile FlickrDispatcher instance;
    Context context;


    FlickrApi fapi;

    /**
     * One process-wide instance. The synchronized getter stops concurrent first calls from
     * creating two, and the context from the first call is kept even when later callers pass
     * another.
     */
    public static synchronized FlickrDispatcher getInstance(final Context activity) {
        if (instance == null) {
            instance = new FlickrDispatcher(activity);
        }
        return instance;
    }

    private FlickrDispatcher(final Context context) {
        this.context = context;
        // Fetched once here and reused by every dispatched call.
        fapi = FlickrApi.getInstance(context);

    }

    /**
     * Being already logged in is reported through onLoginFail with fixed codes instead of
     * reopening the login screen; a null listener is simply skipped.
     */
    @Override
    public void login(String account, LoginListener loginListener) {
        LogUtils.i(TAG, "<API> login()");
        if (isLogin(account)) {
            LogUtils.d(TAG, "Flickr is already login!");
            if (loginListener != null)
                loginListener.onLoginFail(6, 57604, "");
            return;
        }

        // The listener is registered on the login activity class before the activity starts, so
        // that activity can report the outcome. NEW_TASK then lets the stored context start it.
        FlickrLoginActivity.setLoginListener(loginListener);
        Intent flickrLoginIntent = new Intent(context, FlickrLoginActivity.class);
        // NEW_TASK allows starting from a non-Activity context.
        flickrLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(flickrLoginIntent);
    }

    @Override
    public void logout(String account) {
        LogUtils.i(TAG, "<API> logout()");
        // Logout is only the account removal plus clearing the helper's cookies; it does not
        // consult isLogin first.
        AccountUtils.removeAccount(context, "com.teltario.zenui.account.flickr");
        fapi.clearCookies();
    }

    @Override
    public boolean isLogin(String account) {
        LogUtils.i(TAG, "<API> isLogin()");
        String token = AccountUtils.getToken(context, "com.teltario.zenui.account.flickr");
        boolean isLogin = false;
        // A null or empty token means logged out. Any other value counts as logged in, with no
        // further check made here.
        if (token == null || token.isEmpty()) {
            isLogin = false;
        } else {
            isLogin = true;
        }
        LogUtils.d(TAG, "Login = " + isLogin);
        // Runs on every call, so even a plain status check, including the one at the start of
        // login, may insert or delete the gallery's cloud state row.
        Utility.syncGalleryDB(context, isLogin, AccountUtils.getAccount(context, "com.teltario.zenui.account.flickr"));
        return isLogin;
    }

    @Override
    public SNSUser getMyProfile(String account) throws SNSException {
        LogUtils.i(TAG, "<API> getMyProfile()");
        return fapi.getUserInfo();
    }

    @Override
    public HashMap<String, Object> getStream(StreamParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getStream()");
        return null;
    }

    @Override
    public String post(PostParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> post()");
        return null;
    }

    @Override
    public String postPicture(PostParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> postPicture()");
        return fapi.uploadPicture(param);
    }

    @Override
    public HashMap<String, Object> getNotifications() throws SNSException {
        LogUtils.i(TAG, "<API> getNotifications()");
        return null;
    }

    @Override
    public List<SNSUser> getFriendList() throws SNSException {
        LogUtils.i(TAG, "<API> getFriendList()");

        return fapi.getContacts();
    }

    @Override
    public boolean likeStream(LikeParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> likeStream()");
        return false;
    }

    @Override
    public List<SNSUser> getUserList(UserParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getUserList()");
        return null;
    }

    /**
     * The result depends on the id type. A photoset id gives that single album, a user id gives
     * the user's photosets followed by a photostream album, and any other type returns null.
     */
    @Override
    public List<? extends SNSAlbum> getAlbums(PhotoParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getAlbums()");

        String id = param.getId();
        int type = param.getIdType();
        List<SNSAlbum> albumList = null;

        switch (type) {
            // id is a photoset id
            case 1: {
                Photoset photoset = fapi.getSingleAlbum(id);
                albumList = (List<SNSAlbum>) Utility.translateToStandardFormat_Photoset(photoset);
                break;
            }

            // id is a user id
            case 8: {
                Photosets photosets = fapi.getAlbumsWithUserId(id);
                albumList = Utility.translateToStandardFormat_Photosets(photosets, id);
                // Appended after the translated photosets, so for a user id the photostream album
                // is the last element.
                SNSAlbum photostreamAlbum = fapi.getPhotostreamAlbum(id);
                albumList.add(photostreamAlbum);
                break;
            }

            default:
                break;
        }


        return albumList;
    }

    @Override
    public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getPhotos()");
        // Starts as an empty list, so any id type other than 1 returns empty rather than null. For
        // type 1 it is replaced by the helper's result, with getId2 passed as the second argument.
        List<SNSMedia> snsPhotoList = new ArrayList<>();
        if (param.getIdType() == 1) {
            snsPhotoList = fapi.getPhotosInfo(param.getId(), param.getId2());
        }
        return snsPhotoList;

    }

    @Override
    public List<SNSPhotoTag> getPhotoTags(PhotoParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getPhotoTags()");
        // Always returns a new empty list, never null, whatever the parameters.
        return new ArrayList<>();
    }

    @Override
    public List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> nearPlace()");
        return null;
    }

    @Override
    public String checkin(CheckinParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> checkin()");
        return null;
    }

    @Override
    public List<SNSComment> getStreamComments(CommentParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getStreamComments()");
        return null;
    }

    @Override
    public List<SNSComment> getPhotoComments(CommentParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getPhotoComments()");
        return fapi.getPhotoComments(param);
    }

    @Override
    public boolean addStreamComments(CommentParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> addStreamComments()");
        return false;
    }

    @Override
    public boolean addPhotoComments(CommentParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> addPhotoComments()");
        return fapi.addPhotoComments(param);
    }

    @Override
    public boolean likeComments(LikeParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> likeComments()");
        return false;
    }

    @Override
    public boolean likePhotos(LikeParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> likePhotos()");
        return false;
    }

    @Override
    public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> getPhoto()");
        return fapi.getPhotoInfo(param);
    }

    @Override
    public boolean readNotification(NotificationParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> readNotification()");
        return false;
    }

    @Override
    public void openPostActivity(PostParameters param) {
        LogUtils.i(TAG, "<API> openPostActivity()");
    }

    @Override
    public void openEventActivity(EventParameters param) {
        LogUtils.i(TAG, "<API> openEventActivity()");
    }

    @Override
    public void openAlbumActivity(AlbumParameters param) {
        LogUtils.i(TAG, "<API> openAlbumActivity()");
    }

    @Override
    public void openProfileActivity(UserParameters param) {
        LogUtils.i(TAG, "<API> openProfileActivity()");
    }

    @Override
    public void release() {
        LogUtils.i(TAG, "<API> release()");
    }


    public boolean addAlbumComments(CommentParameters param) throws SNSException {
        LogUtils.i(TAG, "<API> addAlbumComments()");
        return fapi.addAlbumComments(param);
    }
}
