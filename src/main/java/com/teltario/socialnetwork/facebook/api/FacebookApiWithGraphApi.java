/*
 * Wraps the Facebook Android SDK's Session and Graph API in a process-wide singleton that signs
 * the user in, remembers the signed-in user id, and reads or writes users, posts, comments, likes,
 * photos, albums, videos, places, check-ins, events and notifications. Apart from
 * checkPermissionAndGetUserInfo, each Graph call goes through graphRequest or graphBatchRequest.
 * Both run synchronously against Session.getActiveSession() and pass every Response to
 * ResponseToString, which turns Graph errors into SNSException and unwraps a top-level data field
 * into a JSON string. The public methods hand that string to the shared JacksonParserWithGraphApi.
 * A session must be opened through startSession, initSession or the createSessionToken helpers
 * before the fetchers return data.
 */
package com.teltario.socialnetwork.facebook.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSPage;
import com.teltario.socialnetwork.data.SNSPhoto;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.facebook.paser.JacksonParserWithGraphApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session bootstrap, the signed-in user id and the parser that every fetch shares. The
 * fetch methods keep no other state between calls, so each call builds its own requests from the
 * current active session.
 */
public class FacebookApiWithGraphApi {

    /**
     * Created lazily by getInstance. It is volatile so that a reference written inside the
     * synchronized block is seen by other threads.
     */
    private static volatile FacebookApiWithGraphApi instance = null;

    /**
     * new Handler() binds to the Looper of the thread that builds the singleton. The first
     * getInstance call must therefore come from a thread that has a Looper, such as the main
     * thread, or construction throws.
     */
    Handler mHandler = new Handler();
    /**
     * Shared by every fetch method to turn the JSON strings produced by ResponseToString into
     * model objects.
     */
    JacksonParserWithGraphApi mainJsonParser = new JacksonParserWithGraphApi();
    /**
     * Holds the sentinel "LOGOUT" until a user id is known. It is set from preferences when
     * createSession loads a cached token, by getUser("me()") and by checkPermissionAndGetUserInfo,
     * and reset by Logout. postPicture compares its target id against it.
     */
    String UserId = "LOGOUT";
    /**
     * This is the context given to the first getInstance call. The static singleton keeps it for
     * the life of the process, and contexts passed to later calls are ignored.
     */
    Context mContext;
    /**
     * The photo paging loops request pages of this many items, with offsets index * 100.
     */
    final int photo_batch_size = 100;
    final int user_batch_size = 200;
    /**
     * Used in getCommentsFromPostId to count pages. It matches the page size of 500 that
     * getComments asks for.
     */
    final int comment_batch_size = 500;
    /**
     * Together with photo_batch_size, this bounds the photo paging loops to indexes 0..100 (10000
     * / 100 = 100, inclusive). That is at most 101 requests, with offsets from 0 to 10000.
     */
    final int max_photo_size = 10000;

    /**
     * Returns the shared instance and builds it on first use. Building it also sets up the SDK
     * session through the constructor, so the context argument only matters on that first call.
     */
    public static FacebookApiWithGraphApi getInstance(Context activity) {
        if (instance == null) {
            synchronized (FacebookApiWithGraphApi.class) {
                instance = new FacebookApiWithGraphApi(activity);
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way in. It calls createSession so that an active Session
     * exists before any request runs.
     */
    private FacebookApiWithGraphApi(Context context) {
        mContext = context;
        createSession();
    }

    /**
     * Returns "LOGOUT" until one of the calls that record the user id has run.
     */
    public String getUserId() {
        return UserId;
    }

    // set token into Facebook's Session instance from Intent's Data
    public static boolean  createSessionTokenFromDialog(Context context, Bundle result){
        // Runs after a web login dialog returns its result bundle.
        LogUtils.d("Facebook" ,"createSessionTokenFromDialog");
        // Builds the token from the dialog's result bundle. It records the full PERMISSIONS_ALL
        // list as granted and marks the source as the web application.
        AccessToken accessToken = AccessToken.createFromWebBundle(
                Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL),
                result,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        LogUtils.d("Facebook" ,"Facebook token expired = " + accessToken.getExpires());
        // An empty token means the bundle carried none. In that case nothing is stored and the
        // active session is left as it was.
        if (TextUtils.isEmpty(accessToken.getToken())) {
            return false;
        } else {
            // The expiry is persisted before the session is opened, so the stored time belongs to
            // the token handed to bulidSession.
            storeExpire(context,accessToken.getExpires());
            bulidSession(context, accessToken);
            return true;
        }
    }

    /**
     * Follows the same steps as createSessionTokenFromDialog, but builds the token from a
     * native-login result bundle with the application-service source and passes no permission list
     * of its own.
     */
    public static boolean  createSessionTokenFromService(Context context, Bundle result){
        LogUtils.d("Facebook" ,"createSessionTokenFromDialog");
        AccessToken accessToken = AccessToken.createFromNativeLogin(result,
                AccessTokenSource.FACEBOOK_APPLICATION_SERVICE);
        if (TextUtils.isEmpty(accessToken.getToken())) {
            return false;
        } else {
            storeExpire(context,accessToken.getExpires());
            bulidSession(context, accessToken);
            return true;
        }
    }

    /**
     * Stores the expiry as epoch milliseconds, in string form, under the login key. A null date
     * makes getTime throw.
     */
    private static void storeExpire(Context context , Date expired){
        SharedPrefUtils.AUTH_DATA.storeExpire(context, "com.facebook.auth.login",
                String.valueOf(expired.getTime()));
    }

    /**
     * Opens a new active Session from the given token and installs it, then logs whether the
     * active session now holds a token. The status callback only logs state changes. Callers of
     * the createSessionToken helpers learn the outcome from the token check made before this runs.
     */
    public static void bulidSession(Context context, AccessToken accessToken){
        LogUtils.d("Facebook" ,"bulidSession");
        Session.openActiveSessionWithAccessToken(context,accessToken, new Session.StatusCallback(){
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                LogUtils.d("Facebook", "state.toString(): " + state.toString());
            }

        },FacebookUtils.getAppID());

        // Depends on openActiveSessionWithAccessToken, just above, having installed the active
        // session that is read here.
        LogUtils.d("Facebook", "session.getAccessToken() is "+
                (TextUtils.isEmpty(Session.getActiveSession().getAccessToken()) ? "empty." : "exist."));
    }

    /**
     * Makes sure an active Session exists when the instance is built. An existing session that is
     * not closed is kept; otherwise a new one is built for the app id. When the SDK's token cache
     * already held a token, the new session is opened for read without UI and the user id is
     * restored from preferences, so isLogin and the fetchers work without a new login.
     */
    private void createSession() {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID()).build();
            SessionState sessionState = session.getState();
            // The state is CREATED_TOKEN_LOADED only when the SDK found a cached token for the new
            // session.
            if (sessionState.equals(SessionState.CREATED_TOKEN_LOADED)) {
                // No OpenRequest is passed, so no activity or permission list is given and the
                // session opens from the cached token.
                session.openForRead(null);
                UserId = SharedPrefUtils.AUTH_DATA.getUserID(mContext,
						"com.facebook.auth.login");

            }
            // The new session is made active even when no token was loaded, so that startSession
            // and the requests find it later.
            Session.setActiveSession(session);
        }
    }


    /**
     * A non-null session is returned untouched. Otherwise a session is restored from
     * savedInstanceState when one is present, or a new one is built for the app id. The result is
     * made active, and openSession is started with the caller's callback when a cached token was
     * loaded. startSession passes null for both arguments, so it always gets a newly built
     * session.
     */
    public Session initSession(Activity activity, Session session, Bundle savedInstanceState, Session.StatusCallback mStatusCallback) {

        if (session == null) {
            if (savedInstanceState != null) {
                LogUtils.d("Facebook", "savedInstanceState != null");
                // restoreSession yields null when the bundle holds no saved session, and the check
                // below then builds a new session instead.
                session = Session.restoreSession(mContext, null, mStatusCallback, savedInstanceState);
            }
            if (session == null) {
                LogUtils.d("Facebook", "build session by APP ID");
                session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID()).build();
            }
            Session.setActiveSession(session);
            SessionState sessionState = session.getState();
            if (sessionState.equals(SessionState.CREATED_TOKEN_LOADED)) {
                LogUtils.d("Facebook", "state : SessionState.CREATED_TOKEN_LOADED");
                openSession(activity, session, mStatusCallback);
            }
        }
        return session;
    }

    /**
     * Starts an interactive login. A session that is neither opened nor closed is opened as it is.
     * An opened or closed session has its token cleared and is replaced through initSession before
     * being opened, so the call always leads to a new login rather than reusing the current token.
     */
    public void startSession(Activity activity, Session.StatusCallback mStatusCallback) {

        LogUtils.d("Facebook", "start login fb");
        Session session = Session.getActiveSession();
        // With no active session at all, one is built here so the open branch below has something
        // to open.
        if (session == null) {
            session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID()).build();
            Session.setActiveSession(session);
        }
        // A newly built session is in a created state, which is neither opened nor closed, so it
        // goes straight to openSession.
        if (!session.isOpened() && !session.isClosed()) {
            LogUtils.d("Facebook", "start open session ...");
            openSession(activity, session, mStatusCallback);

        } else {
            if (session.isOpened()) {
                LogUtils.d("Facebook", "clear & init & start open session ...");
                // The old session no longer reports to the screen: its pending OPENED would ask
                // for publish permissions on a closed session.
                session.removeCallback(mStatusCallback);
                // Clearing the token also wipes the SDK's cached token, so the session that
                // initSession builds next starts without a loaded token.
                session.closeAndClearTokenInformation();
                // must get a new session
                session = initSession(activity, null, null, mStatusCallback);
                // The replacement returned by initSession is opened with the same callback, so the
                // caller sees the new session's state changes.
                openSession(activity, session, mStatusCallback);

            } else if (session.isClosed()) {
                LogUtils.d("Facebook", "init & start open session ...");
                // The closed session is cleared as well, so that its cached token cannot be loaded
                // into the replacement.
                session.closeAndClearTokenInformation();
                // must get a new session
                session = initSession(activity, null, null, mStatusCallback);
                openSession(activity, session, mStatusCallback);
            }
        }
    }

    /**
     * Picks the open mode from the installed-app check. If the app is installed, the session is
     * opened for read with PERMISSIONS_READ; if not, it is opened for publish with
     * PERMISSIONS_ALL. In both cases the caller's callback receives the state changes.
     */
    private void openSession(Activity activity, Session session, Session.StatusCallback mStatusCallback) {
        // check if facebook install in device
        if (AppUtils.checkAppIsInstalled(mContext, "com.facebook.katana")) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(mStatusCallback).setPermissions(
                    Arrays.asList(FacebookEngineInfo.PERMISSIONS_READ)));
        } else {
            session.openForPublish(new Session.OpenRequest(activity).setCallback(mStatusCallback).setPermissions(
                    Arrays.asList(FacebookEngineInfo.PERMISSIONS_ALL)));
        }
    }

    @Deprecated
    public String checkPermissionAndGetUserInfo() {


        // Reads /me directly, without going through graphRequest. It stores the id both as UserId
        // and in preferences, along with the session expiry. It returns the email when
        // FacebookUtils reports that every permission was granted and "PERMISSION_DENY" when it
        // does not. A Graph error returns a string taken from the error, and any thrown exception
        // returns "LOGIN_FAIL".
        try {
            Session session = Session.getActiveSession();
            Request request = new Request(session, "me", null, HttpMethod.GET);
            Response temp = request.executeAndWait();
            FacebookRequestError error = temp.getError();
            if (error == null) {
                JSONObject jo = temp.getGraphObject().getInnerJSONObject();
                // getString throws when "id" or "email" is missing, and the catch below then turns
                // that into "LOGIN_FAIL".
                UserId = jo.getString("id");
                String email = jo.getString("email");
                SharedPrefUtils.AUTH_DATA.storeUserID(mContext,
								"com.facebook.auth.login", UserId);
                SharedPrefUtils.AUTH_DATA.storeExpire(mContext,
                        "com.facebook.auth.login",
                        String.valueOf(session.getExpirationDate().getTime()));
                // The permission check runs only after the id and expiry have been stored, so they
                // are saved even when "PERMISSION_DENY" is returned.
                boolean b = FacebookUtils.AreAllPermissionsAgreed();
                if (!b) {
                    return "PERMISSION_DENY";
                } else {
                    return email;
                }

            } else {
                String errorType = error.getErrorType();
                if (errorType.equals(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
                    //Facebook request needs to reopen the session to retry
                    return errorType;

                } else {
                    //fail
                    return error.getErrorMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "LOGIN_FAIL";
        }
    }

    /**
     * Returns true only when an active session exists, holds a non-empty token, is opened, and
     * FacebookUtils reports that every permission was agreed. A token whose session has not
     * finished opening counts as not logged in.
     */
    public boolean isLogin() {
        boolean result = false;
        Session session = Session.getActiveSession();
        if (session != null
                && session.getAccessToken() != null
                && !session.getAccessToken().isEmpty()) {
            if (Session.getActiveSession().isOpened() && FacebookUtils.AreAllPermissionsAgreed()) {
                result = true;
            }
            LogUtils.d("Facebook", "isLogin() result:" + result);
        } else {
            LogUtils.d("Facebook", "Facebook is not login with SNM...");
        }
        return result;
    }

    /**
     * Clears the sync settings for the login key and closes the active session while wiping its
     * cached token. It then detaches the session so getActiveSession returns null, and resets the
     * user id in memory to "LOGOUT" and in preferences to an empty string. The singleton stays
     * alive, so a later startSession builds a new session.
     */
    public void Logout() {

        SharedPrefUtils.SYNC_SET.clearSyncSettings(mContext,
				"com.facebook.auth.login");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        UserId = "LOGOUT";
        SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login",
                "");

    }


    public User getUser(String uid) throws MalformedURLException, IOException, JSONException,
            SNSException {
        User ret;
        // An empty id or the literal string "null" returns a blank User without any request.
        if (TextUtils.isEmpty(uid) || uid.equals("null")) {
            ret = new User();
        } else {
            String retJSON;
            // The special value "me()" becomes the Graph path "me". Its parsed id is then recorded
            // as the signed-in user's id, both in UserId and in preferences.
            boolean isGetMe = uid.equals("me()");
            String s = isGetMe ? "me" : uid;
            retJSON = graphRequest(GRAPH_METHOD.USER.getPath(s), GRAPH_METHOD.USER.getParams(), HttpMethod.GET);
            ret = mainJsonParser.getUser(new JSONObject(retJSON));
            if (isGetMe) {
                UserId = ret.getUserId();
                SharedPrefUtils.AUTH_DATA.storeUserID(mContext,
								"com.facebook.auth.login", UserId);
            }
        }
        return ret;
    }


    /**
     * Wraps a single id in a list so it can reuse the multi-id batch builder.
     */
    private RequestBatch getUserRequestBarch(String uid) {
        List<String> uids = new ArrayList<String>();
        uids.add(uid);
        return getUsersRequestBarch(uids);
    }


    /**
     * Adds one GET per id, with the USER fields. Batch responses come back in request order, so
     * the i-th response belongs to the i-th id.
     */
    private RequestBatch getUsersRequestBarch(List<String> uids) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < uids.size(); i++) {
            Request req_user = new Request(Session.getActiveSession(), GRAPH_METHOD.USER.getPath(uids.get(i)), GRAPH_METHOD.USER.getParams(),
                    HttpMethod.GET);
            rbs.add(req_user);
        }
        return rbs;
    }


    // input : a list of SNSUser with userId
    // 1. prepare to get SNSUser Info with request batch form graph API, and get result
    // 2. parse the result to SNSUser Object
    private List<User> getUsers(List<User> uids) throws MalformedURLException, IOException,
            SNSException, JSONException {

        // Each helper batch holds exactly one request, so the combined batch has one request per
        // input user, in the same order.
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < uids.size(); i++) {
            rbs.addAll(getUserRequestBarch(uids.get(i).getUserId()));
        }
        // ResponseToString throws on the first failed response, so one bad id makes the whole call
        // fail with SNSException.
        List<String> retJSON = graphBatchRequest(rbs);

        List<User> ret = new ArrayList<User>();
        for (int i = 0; i < retJSON.size(); i++) {
            User u = mainJsonParser.getUser(new JSONObject(retJSON.get(i)));
            ret.add(u);
        }
        return ret;
    }


    /**
     * Works like getUsers but takes plain ids. An empty list sends nothing and returns an empty
     * list, because graphBatchRequest returns early for an empty batch.
     */
    public List<User> fetchUsers(List<String> uids) throws MalformedURLException, IOException,
            SNSException, JSONException {

        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < uids.size(); i++) {
            rbs.addAll(getUserRequestBarch(uids.get(i)));
        }
        List<String> retJSON = graphBatchRequest(rbs);

        List<User> ret = new ArrayList<User>();
        for (int i = 0; i < retJSON.size(); i++) {
            User u = mainJsonParser.getUser(new JSONObject(retJSON.get(i)));
            ret.add(u);
        }
        return ret;
    }


    // fetch the home stream of the current user
    public HashMap<String, Object> getMyStream(ArticleQueryLimit limit)
            throws MalformedURLException, IOException, JSONException, ParseException,
            SNSException {
        // Reads the home feed of "me" within limit.since and limit.until, at offset 0, with
        // limit.quantity items. The map returned has a single "post" key.
        String ret = graphRequest(GRAPH_METHOD.HOME.getPath("me"), GRAPH_METHOD.HOME.getParams(limit.since, limit.until, 0, limit.quantity), HttpMethod.GET);
        List<Post> posts = mainJsonParser.getPosts(new JSONArray(ret));
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("post", posts);
        return hm;
    }


    /**
     * Clamps the page size to 1..200, with zero or a negative value meaning 200: for example, 0
     * gives 200, 50 stays 50 and 500 gives 200. A negative offset becomes 0. One page of the
     * object's likes is then read and parsed into users.
     */
    private List<User> getObjectLikeList(String oid, int limit, int offset) throws JSONException,
            SNSException {
        int queryLimit;
        if (limit <= 0) {
            queryLimit = 200;
        } else {
            queryLimit = limit < 200 ? limit : 200;
        }
        int i = offset < 0 ? 0 : offset;
        String ret = graphRequest(GRAPH_METHOD.OBJECT_LIKES.getPath(oid), GRAPH_METHOD.OBJECT_LIKES.getParams(i, queryLimit), HttpMethod.GET);

        List<User> tempus = mainJsonParser.getUserList(new JSONArray(ret));
        return tempus;
    }


    /**
     * Reads one page of likes from the same likes request as getObjectLikeList, with the same
     * clamping.
     */
    public List<User> getPostLikeList(String pid, final int limit, final int offset) throws MalformedURLException, IOException, JSONException, ParseException, SNSException {
        return getObjectLikeList(pid, limit, offset);
    }

    /**
     * Reads one page of likes from the same likes request that the post variant uses.
     */
    public List<User> getCommentLikeList(String cid, int limit, int offset) throws MalformedURLException, IOException,
            JSONException, ParseException, SNSException {
        return getObjectLikeList(cid, limit, offset);
    }


    public List<Comment> getCommentsFromPostId(String pid, int totalCount, int offset)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {

        // A negative offset is treated as 0 before either branch runs.
        if (offset < 0) {
            offset = 0;
        }

        // NORMAL situation
        if (totalCount < 0) {
            return getComments(pid, offset);
        } else {

            // Computes how many comments remain after the offset, then requests (remaining / 500)
            // + 1 pages. Each request starts where the previous one ended. For example, totalCount
            // 1200 with offset 100 leaves 1100, giving 1100 / 500 + 1 = 3 pages. A totalCount at
            // or below the offset still fetches one page.
            int i = ((totalCount - offset) > 0) ? (totalCount - offset) : 0;
            int off = offset;
            List<Comment> cs = new ArrayList<Comment>();
            for (int batch = 0; batch < ((i / comment_batch_size) + 1); batch++) {
                List<Comment> tempc = getComments(pid, off);
                cs.addAll(tempc);
                // The next offset grows by the number of comments actually returned, not by the
                // page size of 500.
                off += tempc.size();
            }
            return cs;
        }
    }

    private List<Comment> getComments(String oid, int offset) throws SNSException, JSONException {
        // Asks for a fixed 500 comments from the given offset, which matches comment_batch_size.
        // The object id is passed to the parser together with the array.
        String ret = graphRequest(GRAPH_METHOD.COMMENTS.getPath(oid), GRAPH_METHOD.COMMENTS.getParams(offset, 500), HttpMethod.GET);
        return mainJsonParser.getCommentList(new JSONArray(ret), oid);

    }


    /**
     * Posts a link with a message to /me/links. A non-empty returned id is prefixed with the
     * stored user id and an underscore, so user 42 and id 7 give "42_7". A JSON parse failure is
     * logged and "" is returned, while Graph errors propagate as SNSException.
     */
    public String wallPostWithLinks(String url, String comment)
            throws SNSException {

        String id = "";
        Bundle params = new Bundle();
        params.putString("message", comment);
        params.putString("link", url);

        try {
            String res = graphRequest("/me/links", params, HttpMethod.POST);
            id = mainJsonParser.getKeyValue(res, "id");
            // The prefix comes from the user id in preferences, not from the UserId field.
            id = ((id != null && id.length() > 0) ? SharedPrefUtils.AUTH_DATA.getUserID(mContext,
                    "com.facebook.auth.login")
                    + "_" + id : id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return id;
    }


    /**
     * Decodes the image file into a Bitmap and posts it, with the message, to /<userId>/photos.
     * The key read back depends on the target: "me" and ids other than the signed-in one read
     * "post_id", while the signed-in user's own id, matched against UserId, reads "id". An empty
     * path, a file that cannot be decoded, or an empty response for another target returns "".
     * userId must not be null.
     */
    public String postPicture(String PictureMessage, String ImgPath, String userId) throws SNSException {

        String id = "";

        if (TextUtils.isEmpty(ImgPath)) {
            return id;
        }

        // Decodes the whole file at full size. A null result means the file could not be decoded
        // into an image, and "" is returned.
        Bitmap temp = BitmapFactory.decodeFile(ImgPath);

        if (temp == null) {
            return id;
        }

        Bundle params = new Bundle();
        // The SDK request sends a Bitmap parameter as an image attachment under the key "picture".
        params.putParcelable("picture", temp);
        params.putString("message", PictureMessage);

        try {
            String res;
            if (userId.equals("me")) {
                res = graphRequest("/" + userId + "/photos", params, HttpMethod.POST);
                id = mainJsonParser.getKeyValue(res, "post_id");
            } else if (userId.equals(UserId)) {
                res = graphRequest("/" + userId + "/photos", params, HttpMethod.POST);
                id = mainJsonParser.getKeyValue(res, "id");
            } else {
                // post to friend's wall or group
                res = graphRequest("/" + userId + "/photos", params, HttpMethod.POST);
                // Only this branch checks for an empty response before looking up the key.
                if (TextUtils.isEmpty(res)) {
                    return "";
                }
                id = mainJsonParser.getKeyValue(res, "post_id");
            }
            if (id != null) {
                if (id.length() > 0) {

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }


    /**
     * Posts a plain message to /me/feed and returns the "id" from the response as getKeyValue
     * gives it. If the response cannot be parsed, the failure is logged and "" is returned.
     */
    public String wallPost(String PostMessage) throws SNSException {
        String id = "";
        Bundle params = new Bundle();
        params.putString("message", PostMessage);

        try {
            String res = graphRequest("/me/feed", params, HttpMethod.POST);
            id = mainJsonParser.getKeyValue(res, "id");
            if (id != null) {
                if (id.length() > 0) {

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }


    public List<FbNotification> getNotification() throws ConnectException,
            FileNotFoundException, MalformedURLException, IOException,
            JSONException, SNSException {
        String ret;
        // Reads the notifications for "me". The unwrapped data array is parsed into notification
        // objects.
        ret = graphRequest(GRAPH_METHOD.NOTIFICATIONS.getPath("me"), GRAPH_METHOD.NOTIFICATIONS.getParams(), HttpMethod.GET);
        List<FbNotification> tempNs = new ArrayList<FbNotification>();
        tempNs = mainJsonParser.getNotificationList(new JSONArray(ret));
        return tempNs;

    }


    /**
     * A negative range becomes 10000 and a negative limit becomes 50. Zero values are kept as they
     * are.
     */
    public List<SNSPlace> searchPlace(String key, double _lat, double _long, int range, int limit)
            throws ConnectException, FileNotFoundException, MalformedURLException, IOException,
            SNSException, JSONException {

        if (range < 0) {
            range = 10000;
        }
        if (limit < 0) {
            limit = 50;
        }

        Bundle params = new Bundle();
        if (!TextUtils.isEmpty(key)) {
            params.putString("q", key);
        }
        params.putString("type", "place");
        params.putString("center", String.valueOf(_lat) + "," + String.valueOf(_long));
        params.putString("distance", String.valueOf(range));
        params.putString("limit", String.valueOf(limit));

        // The request parameters come from GRAPH_METHOD.getSearchPlaceParams, using the given key
        // and coordinates, offset 0 and the normalized range and limit. For example, range -1 and
        // limit -1 are sent as distance 10000 and limit 50.
        String ret = graphRequest(GRAPH_METHOD.SEARCH_PLACE.getPath(""),
                GRAPH_METHOD.getSearchPlaceParams(key, _lat, _long, range, 0, limit),
                HttpMethod.GET);

        List<SNSPlace> retPs = mainJsonParser.getPlaceListForSearch(new JSONArray(ret));
        return retPs;
    }


    /**
     * Works in three phases. It reads the check-in locations of every friend since the given time,
     * then fetches the full page for each referenced place, and finally replaces each check-in's
     * page stub with the fetched page whose id matches.
     */
    public List<SNSCheckinPage> getFriendsCheckinPageInfo(long millisecond)
            throws SNSException, JSONException {

        // A negative time is clamped to 0, so the locations query starts from since(0).
        if (millisecond < 0) {
            millisecond = 0;
        }

        List<String> uids = getFriendUids();
        // 1. fetch id's location status created_time , place id
        // 2. fetch checkinfo page id's detail information including name,
        // location
        int friendBatchSize = 50;
        List<SNSCheckinPage> collectionCheckinPage = new ArrayList<SNSCheckinPage>();
        // Splits the friend ids into slices of 50, for indexes 0..size/50 inclusive. With 120
        // friends the slices are 0-50, 50-100 and 100-120. With exactly 100 friends the last slice
        // is 100-100 and empty, so its batch sends nothing.
        for (int index = 0; (index) <= (uids.size() / friendBatchSize); index++) {

            int start = index * friendBatchSize;
            int end = Math.min((index + 1) * friendBatchSize, uids.size());
            RequestBatch rbs = getLocationRequestBatch(uids.subList(start, end), millisecond);
            List<String> response = graphBatchRequest(rbs);
            List<SNSCheckinPage> temp = parseRawCheckinPage(response);
            collectionCheckinPage.addAll(temp);
        }
        // Page ids follow the order of the check-ins and may repeat. They are fetched in slices of
        // 200, using the same slicing as the friends above.
        List<String> pids = getPageIds(collectionCheckinPage);
        List<SNSPage> pages = new ArrayList<SNSPage>();

        int pageBatchSize = 200;
        for (int index = 0; (index) <= (pids.size() / pageBatchSize); index++) {
            int start = index * pageBatchSize;
            int end = Math.min((index + 1) * pageBatchSize, pids.size());
            List<SNSPage> ps = fatchPage(pids.subList(start, end));
            pages.addAll(ps);
        }

        // Only the first page seen for each id is kept, so duplicate fetches for a repeated id
        // collapse into one entry.
        HashMap<String, SNSPage> hm = new HashMap<String, SNSPage>();
        for (int i = 0; i < pages.size(); i++) {

            SNSPage page = pages.get(i);
            String id = page.getId();
            if (!hm.containsKey(id)) {
                hm.put(id, page);
            }

        }
        for (int i = 0; i < collectionCheckinPage.size(); i++) {
            SNSCheckinPage cp = collectionCheckinPage.get(i);
            // "--" is the fallback key for a check-in whose page or id cannot be read. Such a
            // check-in keeps the page the parser gave it.
            String pid = "--";
            try {
                pid = cp.getPage().getId();
            } catch (Exception e) {
            }
            if (hm.containsKey(pid)) {
                cp.setPage(hm.get(pid));
            }
        }

        LogUtils.w("Facebook", "collectionCheckinPage total size =  " + collectionCheckinPage.size());
        return collectionCheckinPage;


    }


    // input : the string array is checking page information which return from graph API
    // process :  get required information from the String
    // return : a list of SNSCheckinPage with place infomation.
    private List<SNSCheckinPage> parseRawCheckinPage(List<String> rs) throws JSONException {
        List<SNSCheckinPage> ret = new ArrayList<SNSCheckinPage>();
        for (int i = 0; i < rs.size(); i++) {
            String str = rs.get(i);
            // The user id is read from the raw string before it is parsed, and every check-in
            // built from that response is tagged with it.
            String uid = mainJsonParser.getKeyValue(str,"id");
            JSONObject tempo;
            // A response that is not a JSON object is logged and skipped, so one bad friend does
            // not fail the whole batch.
            try {
                tempo = new JSONObject(str);
            } catch (JSONException e) {
                LogUtils.e("Facebook", "Str = " + str);
                e.printStackTrace();
                continue;
            }
            // A user with no "locations" field adds nothing. When the field exists but lacks
            // "data", getJSONArray throws out of the whole call.
            if (tempo.has("locations")) {
                JSONObject tempuserJO = tempo.getJSONObject("locations");
                JSONArray arr = tempuserJO.getJSONArray("data");
                List<SNSCheckinPage> temp = mainJsonParser.getCheckinPage(arr, uid);
                ret.addAll(temp);
            }
        }
        return ret;
    }

    // input a list of SNSCheckinPage
    // with place information(pageid)
    // return : a list of page id
    private List<String> getPageIds(List<SNSCheckinPage> cp) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < cp.size(); i++) {

            try {
                String pid = cp.get(i).getPage().getId();
                ret.add(pid);
            } catch (Exception e) {
                LogUtils.e("Facebook", "got err at " + i);
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Adds one GET per page id, with the PAGE fields, in input order.
     */
    private RequestBatch getPageRequestBatch(List<String> pid) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < pid.size(); i++) {
            Request req = new Request(Session.getActiveSession(), GRAPH_METHOD.PAGE.getPath(pid.get(i)), GRAPH_METHOD.PAGE.getParams(), HttpMethod.GET);
            rbs.add(req);
        }
        return rbs;

    }

    // input : a list of page id
    // process : use request batch to get SNSPage information from graph API return a list of SNSPage
    private List<SNSPage> fatchPage(List<String> pids) throws SNSException,
            JSONException {
        List<SNSPage> ret = new ArrayList<SNSPage>();
        RequestBatch rbs = getPageRequestBatch(pids);
        List<String> retJSON = graphBatchRequest(rbs);
        // parser
        for (int i = 0; i < retJSON.size(); i++) {
            JSONObject pagejo;

            // A response that is not a JSON object throws JSONException out of the whole call,
            // whereas parseRawCheckinPage skips it.
            pagejo = new JSONObject(retJSON.get(i));
            SNSPage page = mainJsonParser.getPage(pagejo);

            ret.add(page);
        }
        return ret;
    }


    // posts a check-in to the user's feed, tagging the given users
    public String postCheckin(String placeId, String message, String[] uid) throws JSONException,
            ConnectException, FileNotFoundException, MalformedURLException, IOException,
            SNSException {
        // Joins the non-empty ids with commas, so {"11", "", "22"} gives "11,22". A null or empty
        // array adds no tags parameter at all.
        String _tags = "";
        if (uid != null && uid.length > 0) {
            for (int i = 0; i < uid.length; i++) {
                String id = uid[i];
                if (!TextUtils.isEmpty(id)) {
                    _tags = (i != 0) ? _tags + "," : _tags;
                    _tags = _tags + id;
                }
            }
        }

        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("place", placeId);
        if (!TextUtils.isEmpty(_tags)) {
            params.putString("tags", _tags);
        }

        String ret;

        // The check-in is an ordinary feed post that carries the place, plus the tags when
        // present. The returned "id" is passed back as it is.
        ret = graphRequest("/me/feed", params, HttpMethod.POST);
        String id = mainJsonParser.getKeyValue(ret, "id");

        return id;
    }

    // fetches the friend list and the details of each friend's partner;
    // the partners are returned along with the friends
    public List<User> getFriendList() throws ConnectException, FileNotFoundException,
            MalformedURLException, IOException, JSONException, ParseException, SNSException {
        String retJSON;
        // Reads the friends together with the extra fields that FRIENDS_INFO asks for, which
        // include each friend's partner stub.
        retJSON = graphRequest(GRAPH_METHOD.FRIENDS_INFO.getPath(""), GRAPH_METHOD.FRIENDS_INFO.getParams(), HttpMethod.GET);

        List<User> tempus = mainJsonParser.getUserList(new JSONArray(retJSON));
        for (int i = 0; i < tempus.size(); i++) {
            // A user whose id equals the stored user id gets relation 2, and every other user gets
            // 1.
            if (SharedPrefUtils.AUTH_DATA.getUserID(mContext,
							"com.facebook.auth.login").equals(tempus.get(i).getUserId())) {
                tempus.get(i).setMyRelation(2);
            } else {
                tempus.get(i).setMyRelation(1);
            }
        }

        List<User> ret;
        List<User> collectPartnerUser = new ArrayList<User>();
        Iterator<User> ps = tempus.iterator();
        // Only partners that have a non-empty id are collected for the detail fetch.
        while (ps.hasNext()) {
            User temp_p = ps.next();
            User partner = temp_p.getSignificant();
            if (partner != null && !TextUtils.isEmpty(partner.getUserId())) {
                collectPartnerUser.add(partner);
            }
        }
        ret = new ArrayList<User>();
        // Partner details come from one batch. An SNSException from that batch is swallowed, so
        // the friend list is still returned, only without partner details.
        if (collectPartnerUser.size() > 0) {
            try {
                List<User> mPartnerUser;
                mPartnerUser = getUsers(collectPartnerUser);
                fillPatnerData(tempus, mPartnerUser);
                // Partners come first in the result, followed by all friends. A partner who is
                // also a friend therefore appears twice, as two separate User objects.
                ret.addAll(mPartnerUser);
            } catch (SNSException e) {
                e.printStackTrace();

            }
        }
        ret.addAll(tempus);
        return ret;
    }

    // input : 1. main User List 2. Partner User List
    // process : link main user => partner user
    // output : main user with partner
    private List<User> fillPatnerData(List<User> main, List<User> moreInfoUser)
            throws ConnectException, FileNotFoundException, MalformedURLException, IOException,
            JSONException, SNSException {
        // Compares each friend with each fetched partner and replaces the friend's partner stub
        // with the fetched User that has the same id. The list is changed in place and also
        // returned.
        for (int i = 0; i < main.size(); i++) {
            for (int k = 0; k < moreInfoUser.size(); k++) {
                User a = main.get(i);
                User b = moreInfoUser.get(k);
                if (a != null && a.getSignificant() != null) {
                    if (b.getUserId().equals(a.getSignificant().getUserId())) {
                        a.setSignificant(b);
                    }
                }
            }
        }
        return main;
    }

    /**
     * Sends the pages request and the groups request in that order in one batch. Responses keep
     * request order, so index 0 holds pages and gets relation 5, and index 1 holds groups and gets
     * relation 4.
     */
    public List<User> getGroupsAndPages() throws MalformedURLException, IOException,
            JSONException, ParseException, SNSException {

        List<User> mGroupPageList = new ArrayList<User>();

        Request req_pages = new Request(Session.getActiveSession(), GRAPH_METHOD.PAGES.getPath("me"), GRAPH_METHOD.PAGES.getParams(), HttpMethod.GET);
        Request req_groups = new Request(Session.getActiveSession(), GRAPH_METHOD.GROUPS.getPath("me"), GRAPH_METHOD.GROUPS.getParams(), HttpMethod.GET);
        RequestBatch rbs = new RequestBatch();
        rbs.add(req_pages);
        rbs.add(req_groups);

        List<String> retJSON = graphBatchRequest(rbs);
        for (int i = 0; i < retJSON.size(); i++) {
            List<User> us = mainJsonParser.getUserList(new JSONArray(retJSON.get(i)));
            if (i == 0) {
                setRelation(us, 5);
            } else {
                setRelation(us, 4);
            }
            mGroupPageList.addAll(us);
        }
        return mGroupPageList;
    }

    /**
     * Sets the same relation value on every user in the list, in place.
     */
    private void setRelation(List<User> us, int relation) {
        for (int i = 0; i < us.size(); i++) {
            us.get(i).setMyRelation(relation);
        }
    }

    public HashMap<String, Object> getGroupPagePost(String _UserId, ArticleQueryLimit limit)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {
        // Group and page posts are read through the same feed request as a user's wall.
        return getUserWall(_UserId, limit);
    }

    public HashMap<String, Object> getUserWall(String mUserId, ArticleQueryLimit limit)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {
        // Reads the feed of the given id within the limit's time window, at offset 0, with
        // limit.quantity items. The result uses the same "post"-keyed map as getMyStream.
        String photoret = graphRequest(GRAPH_METHOD.FEED.getPath(mUserId),
                GRAPH_METHOD.FEED.getParams(limit.since, limit.until, 0, limit.quantity), HttpMethod.GET);

        // parser post
        List<Post> posts = mainJsonParser.getPosts(new JSONArray(photoret));
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("post", posts);

        return hm;
    }


    /**
     * Adds one FEED request per id, with since and until set to 0, offset 0, and the given number
     * of posts each.
     */
    private RequestBatch getUsersPublishedRequestBarch(List<String> uids, int limit) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < uids.size(); i++) {
            Request req = new Request(Session.getActiveSession(), GRAPH_METHOD.FEED.getPath(uids.get(i)), GRAPH_METHOD.FEED.getParams(0L, 0L, 0, limit),
                    HttpMethod.GET);
            rbs.add(req);
        }
        return rbs;
    }


    public HashMap<String, Object> getUserPublishedPosts(String uid, ArticleQueryLimit limit)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {
        // Published posts are read through the same feed request as the wall.
        return getUserWall(uid, limit);
    }


    public HashMap<String, Object> getFriendsAndMyLatestPublishedPosts(int limit)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {

        HashMap<String, Object> hm = new HashMap<String, Object>();
        // A limit of 0 returns an empty map with no "post" key and makes no request.
        if (limit == 0) {
            return hm;
        }
        // Values outside 1..5 become 5: for example, 3 stays 3, 8 gives 5 and -1 gives 5. The ids
        // come only from getFriendUids, and all friends go into one batch.
        int i = limit < 0 || limit > 5 ? 5 : limit;
        List<String> ids = getFriendUids();
        RequestBatch rbs_2 = getUsersPublishedRequestBarch(ids, i);
        List<String> retJSON = graphBatchRequest(rbs_2);
        List<Post> posts = new ArrayList<Post>();
        for (int j = 0; j < retJSON.size(); j++) {
            List<Post> ps = mainJsonParser.getPosts(new JSONArray(retJSON.get(j)));
            posts.addAll(ps);
        }
        hm.put("post", posts);
        return hm;
    }


    /**
     * Pages through the album 100 photos at a time and stops at the first empty page or after 101
     * pages. Photos and their tags are both parsed from the same page array. A page that fails to
     * parse is logged and skipped, SNSException is rethrown, and any other exception is logged
     * before the loop continues.
     */
    public HashMap<String, Object> getPhotosFromAid(String aid, boolean fetchTag) throws SNSException {

        HashMap<String, Object> hm = new HashMap<String, Object>();
        List<Photo> retps = new ArrayList<Photo>();
        List<PhotoTag> retpts = new ArrayList<PhotoTag>();

        List<Photo> ps;
        List<PhotoTag> pts;

        for (int index = 0; (index) <= (max_photo_size / photo_batch_size); index++) {
            int offset = (index * photo_batch_size);
            try {
                String photoret = graphRequest(GRAPH_METHOD.PHOTOS.getPath(aid),
                        GRAPH_METHOD.PHOTOS.getParams(offset, photo_batch_size), HttpMethod.GET);

                ps = mainJsonParser.getPhotoDetail(new JSONArray(photoret), true);
                pts = mainJsonParser.getTags(new JSONArray(photoret));
                if (ps.size() == 0) {
                    break;
                }
                retps.addAll(ps);
                retpts.addAll(pts);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SNSException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hm.put("media", retps);
        hm.put("photo_tag", retpts);

        return hm;
    }

    /**
     * Builds a one-request batch for the user's albums, so the result list has at most one entry.
     */
    private RequestBatch getUserAlbumsRequestBarch(String uid) {
        RequestBatch rbs = new RequestBatch();
        Request req_albums = new Request(Session.getActiveSession(), GRAPH_METHOD.ALBUMS.getPath(uid), GRAPH_METHOD.ALBUMS.getParams(),
                HttpMethod.GET);
        rbs.add(req_albums);
        return rbs;
    }

    /**
     * Adds a request only for albums that have a cover stub. The responses therefore do not line
     * up with the albums by position, which is why they are later matched by id.
     */
    private RequestBatch getAlbumsCoverRequestBarch(List<Album> as) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < as.size(); i++) {

            SNSPhoto cover = as.get(i).getCover();
            if (cover != null) {
                Request req_albums = new Request(Session.getActiveSession(), GRAPH_METHOD.ALBUM_COVER.getPath(as.get(i).getCover().getMediaId()),
                        GRAPH_METHOD.ALBUM_COVER.getParams(), HttpMethod.GET);
                rbs.add(req_albums);
            }
        }
        return rbs;
    }


    public List<Album> getUserAlbums(String uid) throws SNSException {

        // 1. fetch Album and return (batch request)
        // 2. get cover id from response and start another batch process
        // 3. return json array for album's information

        List<Album> albums = new ArrayList<Album>();
        List<Photo> photos = new ArrayList<Photo>();
        try {


            RequestBatch rbs = getUserAlbumsRequestBarch(uid);
            List<String> retJSON = graphBatchRequest(rbs);
            // The batch holds the single albums request, so the first response is the only one.
            albums = mainJsonParser.getAlbums(new JSONArray(retJSON.get(0)));


            // get covers
            RequestBatch albumCoverRbs = getAlbumsCoverRequestBarch(albums);
            List<String> albumCoverJson = graphBatchRequest(albumCoverRbs);
            for (int i = 0; i < albumCoverJson.size(); i++) {
                Photo tempphoto = mainJsonParser.getPhotoDetail(new JSONObject(albumCoverJson
                        .get(i)));
                photos.add(tempphoto);
            }

            // Replaces the cover stubs with the fetched cover photos, matching them by id.
            albums = mergeAlbumsAndCovers(albums, photos);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return albums;
    }

    /**
     * Builds an album, named "Videos", from the user's videos and returns null when there are
     * none. Its times, album id and cover thumbnail come from the first video, its photo count is
     * the number of videos, and its update time is twice the first video's created time.
     */
    public Album getVideoAlbum(String uid) throws SNSException {
        List<Video> vs = getUserVideos(uid);
        Album album = null;
        if (vs.size() > 0) {
            album = new Album();
            album.setAlbumCreatedTime(vs.get(0).getCreatedTime());
            album.setAlbumUpdatedTime(vs.get(0).getCreatedTime() * 2L);
            album.setAlbumFromId(uid);
            album.setAlbumPhotoCount(vs.size());
            album.setAlbumName("Videos");
            album.setAlbumId(vs.get(0).getAlbumId());
            Photo cover = new Photo();
            cover.setThumbnailUrl(vs.get(0).getThumbnailUrl());
            album.setCover(cover);
        }
        return album;
    }

    /**
     * Pages through the photos the user is tagged in, with the same 100-per-page loop as
     * getPhotosFromAid. Here only JSONException is caught and skipped, so SNSException and any
     * runtime exception leave the method.
     */
    public HashMap<String, Object> getTaggedUserPhotos(String uid, boolean fetchTag) throws SNSException {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        List<Photo> retps = new ArrayList<Photo>();
        List<PhotoTag> retpts = new ArrayList<PhotoTag>();

        List<Photo> ps;
        List<PhotoTag> pts;

        for (int index = 0; (index) <= (max_photo_size / photo_batch_size); index++) {
            int offset = (index * photo_batch_size);
            try {
                String photoret = graphRequest(GRAPH_METHOD.TAGGEDPHOTOS.getPath(uid),
                        GRAPH_METHOD.TAGGEDPHOTOS.getParams(offset, photo_batch_size), HttpMethod.GET);

                ps = mainJsonParser.getPhotoDetail(new JSONArray(photoret), true);
                pts = mainJsonParser.getTags(new JSONArray(photoret));
                if (ps.size() == 0) {
                    break;
                }
                retps.addAll(ps);
                retpts.addAll(pts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        hm.put("photo_tag", retpts);
        hm.put("media", retps);

        return hm;
    }


    /**
     * Posts the text to <postid>/comments. Returns true when the response carries a non-empty
     * "id".
     */
    public boolean AddPostComment(String postid, String inputData) throws FileNotFoundException,
            MalformedURLException, IOException, JSONException, SNSException {
        Bundle parameters = new Bundle();
        String target = postid + "/comments";
        parameters.putString("message", inputData);
        String ret;

        ret = graphRequest(target, parameters, HttpMethod.POST);
        String id = mainJsonParser.getKeyValue(ret, "id");
        return id != null && id.length() > 0;
    }

    /**
     * Uses the same comment post as AddPostComment, sent to the given object id.
     */
    public boolean AddPhotoComment(String obj_id, String inputData) throws FileNotFoundException,
            MalformedURLException, IOException, JSONException, SNSException {
        Bundle parameters = new Bundle();
        String target = obj_id + "/comments";
        parameters.putString("message", inputData);
        String ret;

        ret = graphRequest(target, parameters, HttpMethod.POST);
        String id = mainJsonParser.getKeyValue(ret, "id");
        return id != null && id.length() > 0;
    }


    /**
     * Success is judged by the raw response text: any text containing "true" counts. An empty
     * string, which is what a response without a graph object becomes, counts as failure.
     */
    public boolean setCommentLike(String cid) throws MalformedURLException, IOException,
            SNSException, JSONException {
        String Action = "/" + cid + "/likes";

        String ReturnData = graphRequest(Action, new Bundle(), HttpMethod.POST);
        return ReturnData.contains("true");
    }

    /**
     * Sends DELETE to the same likes path that setCommentLike POSTs to, and judges success the
     * same way.
     */
    public boolean setCommentUnLike(String cid) throws MalformedURLException, IOException,
            SNSException, JSONException {
        String Action = "/" + cid + "/likes";

        String ReturnData;

        ReturnData = graphRequest(Action, new Bundle(), HttpMethod.DELETE);
        return ReturnData.contains("true");

    }

    /**
     * Likes a post with a POST to /<pid>/likes. Any response text containing "true" counts as
     * success.
     */
    public boolean setPostLike(String pid) throws MalformedURLException, IOException, SNSException,
            JSONException {

        String Action = "/" + pid + "/likes";

        String ReturnData = graphRequest(Action, new Bundle(),
                HttpMethod.POST);
        return ReturnData.contains("true");
    }


    /**
     * Removes a like from a post with a DELETE to /<pid>/likes, using the same "true" text check.
     */
    public boolean setPostUnLike(String pid) throws MalformedURLException, IOException,
            SNSException, JSONException {

        String Action = "/" + pid + "/likes";

        String ReturnData;
        ReturnData = graphRequest(Action, new Bundle(),
                HttpMethod.DELETE);

        return ReturnData.contains("true");

    }

    /**
     * Likes a video with a POST to /<vid>/likes, using the same "true" text check.
     */
    public boolean setVideoLike(String vid) throws MalformedURLException, IOException,
            SNSException, JSONException {

        String Action = "/" + vid + "/likes";
        String ReturnData = graphRequest(Action, new Bundle(), HttpMethod.POST);
        return ReturnData.contains("true");
    }


    /**
     * Removes a like from a video with a DELETE to /<vid>/likes, using the same "true" text check.
     */
    public boolean setVideoUnLike(String vid) throws MalformedURLException, IOException,
            SNSException, JSONException {

        String Action = "/" + vid + "/likes";

        String ReturnData;
        ReturnData = graphRequest(Action, new Bundle(),
                HttpMethod.DELETE);

        return ReturnData.contains("true");

    }


    public Post getPostById(String pid) throws MalformedURLException, IOException, JSONException,
            ParseException, SNSException {

        // Reads a single post with the POST field set. ResponseToString returns the whole object,
        // because a post has no top-level data field.
        String ret = graphRequest(GRAPH_METHOD.POST.getPath(pid), GRAPH_METHOD.POST.getParams(), HttpMethod.GET);

        Post p = mainJsonParser.getPost(new JSONObject(ret));

        return p;
    }

    // if totalCount < 0 , only a single batch of comments is fetched
    public List<Comment> getCommentsOfPhoto(String oid, int totalCount, int offset)
            throws MalformedURLException, IOException, JSONException, ParseException, SNSException {
        // Photo comments use the same paging as post comments.
        return getCommentsFromPostId(oid, totalCount, offset);
    }


    public List<User> getPhotoLikeUser(String objectId, int limit, int offset)
            throws ConnectException, FileNotFoundException, MalformedURLException, IOException,
            JSONException, ParseException, SNSException {
        // Clamps the limit to 1..200 and the offset to at least 0 before delegating.
        // getObjectLikeList applies the same clamps again, which leaves the values unchanged.
        int queryLimit;
        if (limit <= 0) {
            queryLimit = 200;
        } else {
            queryLimit = limit < 200 ? limit : 200;
        }

        return getObjectLikeList(objectId, queryLimit, (offset < 0 ? 0 : offset));

    }


    /**
     * Adds one GET per photo id, with the PHOTO fields, in input order.
     */
    private RequestBatch getPhotoRequestBatch(List<String> pids) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < pids.size(); i++) {
            Request req_albums = new Request(Session.getActiveSession(), GRAPH_METHOD.PHOTO.getPath(pids.get(i)), GRAPH_METHOD.PHOTO.getParams(),
                    HttpMethod.GET);
            rbs.add(req_albums);
        }
        return rbs;

    }


    public List<PhotoTag> getPhotoTag(List<String> pids) throws SNSException {
        // 1. fetch the detail of a photo with id (batch request)
        // 2. get tags from response (parser)

        List<PhotoTag> ret = new ArrayList<PhotoTag>();
        RequestBatch rbs = getPhotoRequestBatch(pids);
        JSONObject o;
        try {
            List<String> retJSON = graphBatchRequest(rbs);
            for (int i = 0; i < retJSON.size(); i++) {
                o = new JSONObject(retJSON.get(i));
                List<PhotoTag> temp = mainJsonParser.getTags(o);
                // A photo with no tags is skipped.
                if (temp != null) {
                    ret.addAll(temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public List<Photo> getRecentPhotos() throws SNSException, JSONException {

        List<Photo> ret = new ArrayList<Photo>();
        List<String> uids = getFriendUids();

        // friends are fetched in batches
        int batch_size = 100;
        int off;


        // Splits the friend ids into slices of 100, for indexes 0..size/100 inclusive. With 250
        // friends the slices are 0-100, 100-200 and 200-250. An empty trailing slice sends
        // nothing.
        for (int index = 0; (index) <= (uids.size() / batch_size); index++) {
            off = index * batch_size;
            int start = off;
            int end = Math.min(((index + 1) * batch_size), (uids.size()));
            RequestBatch rbs = getRecentPhotosRequestBatch(uids.subList(start, end));
            List<Photo> ps = fetchRecentPhotos(rbs);
            ret.addAll(ps);
        }
        return ret;

    }


    /**
     * Each user gets one request for their first 30 photos, at offset 0.
     */
    private RequestBatch getRecentPhotosRequestBatch(List<String> uids) {
        RequestBatch rbs = new RequestBatch();
        for (int i = 0; i < uids.size(); i++) {

            Request r = getRequest(GRAPH_METHOD.PHOTOS.getPath(uids.get(i)), GRAPH_METHOD.PHOTOS.getParams(0, 30), HttpMethod.GET);
            rbs.add(r);
        }
        return rbs;

    }

    // fetch recent photos using graph api.
    private List<Photo> fetchRecentPhotos(RequestBatch rbs) throws SNSException, JSONException {
        List<Photo> ret = new ArrayList<Photo>();
        // Responses come back in request order, so photos are grouped by user in the same order as
        // the ids.
        List<String> retJson = graphBatchRequest(rbs);
        JSONArray ajo;
        for (int i = 0; i < retJson.size(); i++) {
            ajo = new JSONArray(retJson.get(i));
            List<Photo> ps = mainJsonParser.getPhotoDetail(ajo, false);
            ret.addAll(ps);
        }
        return ret;
    }


    /**
     * Likes a photo with a POST to /<id>/likes, using the same "true" text check as the other
     * likes.
     */
    public boolean setPhotoLike(String ObjIdOfPhoto) throws MalformedURLException, IOException,
            SNSException, JSONException {

        String Action = "/" + ObjIdOfPhoto + "/likes";
        String ReturnData = graphRequest(Action, new Bundle(), HttpMethod.POST);
        return ReturnData.contains("true");
    }


    /**
     * Removes a like from a photo with a DELETE to /<id>/likes, using the same "true" text check.
     */
    public boolean setPhotoUnLike(String ObjIdOfPhoto) throws MalformedURLException, IOException,
            SNSException, JSONException {

        String Action = "/" + ObjIdOfPhoto + "/likes";

        String ReturnData = graphRequest(Action, new Bundle(), HttpMethod.DELETE);
        return ReturnData.contains("true");
    }


    /**
     * Builds a two-request batch. The first request uses the EVENTS path and the second the
     * EVENTS_DECLIENED path, and both use the EVENTS parameters.
     */
    private RequestBatch getEventRequestBatch() {

        RequestBatch rbs = new RequestBatch();
        Request r_created = getRequest(GRAPH_METHOD.EVENTS.getPath("me"), GRAPH_METHOD.EVENTS.getParams(), HttpMethod.GET);
        rbs.add(r_created);
        Request n_created = getRequest(GRAPH_METHOD.EVENTS_DECLIENED.getPath("me"), GRAPH_METHOD.EVENTS.getParams(), HttpMethod.GET);
        rbs.add(n_created);
        return rbs;
    }


    /**
     * Joins the events from both responses in batch order, without removing duplicates.
     */
    public List<SNSEvent> getEvents() throws SNSException,
            JSONException {
        List<SNSEvent> es = new ArrayList<SNSEvent>();

        RequestBatch rbs = getEventRequestBatch();
        List<String> retJSON = graphBatchRequest(rbs);

        List<SNSEvent> es_created = new ArrayList<SNSEvent>();
        for (int i = 0; i < retJSON.size(); i++) {
            es_created.addAll(mainJsonParser.getEvents(new JSONArray(retJSON.get(i))));
        }
        es.addAll(es_created);

        return es;
    }


    /**
     * Builds the path from the stored user id and the notification id: user 42 with notification 9
     * gives "/notif_42_9". It posts unread=false and reports success when the response text
     * contains "true".
     */
    public boolean setNotificationReadMark(String notification_id)
            throws MalformedURLException, IOException, JSONException, SNSException {

        Bundle bundle1 = new Bundle();
        bundle1.putString("unread", "false");
        String nid = "/notif_"
                + SharedPrefUtils.AUTH_DATA.getUserID(mContext,
						"com.facebook.auth.login") + "_"
                + notification_id;
        String ReturnData = graphRequest(nid, bundle1, HttpMethod.POST);
        return ReturnData.contains("true");
    }

    // fetches the user's friend groups together with their members
    public List<SNSFriendGroup> getGroupOfFriends() throws SNSException,
            JSONException {
        List<SNSFriendGroup> ret = new ArrayList<SNSFriendGroup>();
        // A single request returns each friend group with its members, and the parser builds the
        // groups from the unwrapped array.
        String retJson = graphRequest(GRAPH_METHOD.GROUPS_MEMBERS.getPath("me"),GRAPH_METHOD.GROUPS_MEMBERS.getParams(), HttpMethod.GET);
        ret = mainJsonParser.getGroupsAndMembers(new JSONArray(retJson));
        return ret;
    }


    /**
     * All ids go into a single batch, with up to 30 photos per user. getRecentPhotos, by contrast,
     * splits its ids into slices of 100.
     */
    public List<Photo> getUserNewestPhoto(String[] uids) throws SNSException, JSONException {
        List<String> _uids = new ArrayList<String>();
        for (int i = 0; i < uids.length; i++) {
            _uids.add(uids[i]);
        }
        RequestBatch rbs = getRecentPhotosRequestBatch(_uids);
        List<Photo> ps = fetchRecentPhotos(rbs);
        return ps;
    }


    /**
     * Reads one album by id and wraps it in a list of one element.
     */
    public List<Album> getAlbum(String aid) throws SNSException, JSONException {
        String ret = graphRequest(GRAPH_METHOD.ALBUM.getPath(aid), GRAPH_METHOD.ALBUM.getParams(), HttpMethod.GET);
        Album a = mainJsonParser.getAlbum(new JSONObject(ret));
        List<Album> retAlbum = new ArrayList<Album>();
        retAlbum.add(a);
        return retAlbum;
    }


    /**
     * Replaces album cover stubs with fetched photos. An album with no stub takes the first
     * fetched photo from the same album. An album with a stub has its cover cleared and then set
     * to the fetched photo with the stub's media id, so it ends up with a null cover when no such
     * photo was fetched. A null input returns the albums unchanged.
     */
    private List<Album> mergeAlbumsAndCovers(List<Album> albums, List<Photo> covers) {
        if (albums != null && covers != null) {
            String coverId;
            for (Album album : albums) {
                if (album.getCover() == null) {
                    // no cover id: use the first fetched photo of the same album
                    for (Photo cover : covers) {
                        if (cover.getAlbumId().equals(album.getAlbumId())) {
                            album.setCover(cover);
                            break;
                        }
                    }
                } else {
                    // The stub's id is saved before the cover is cleared, because the lookup below
                    // needs it.
                    coverId = album.getCover().getMediaId();
                    album.setCover(null);
                    for (Photo cover : covers) {
                        if (cover.getMediaId().equals(coverId)) {
                            album.setCover(cover);
                            break;
                        }
                    }
                }

            }
        }
        return albums;
    }


    /**
     * Creates an album under /me/albums and returns its id. It returns null, not "", when no id
     * comes back or the JSON cannot be parsed.
     */
    public String createAlbum(String album_name, String msg) throws SNSException {

        String id;
        Bundle params = new Bundle();
        params.putString("name", album_name);
        params.putString("message", msg);
        String res;
        try {
            res = graphRequest("/me/albums", params, HttpMethod.POST);
            id = mainJsonParser.getKeyValue(res, "id");
            if (id != null && id.length() > 0) {
                return id;
            } else {
                id = null;
            }
        } catch (JSONException e) {
            id = null;
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Returns the builder with the listener attached; no dialog is built or shown here. The caller
     * is expected to build the dialog and show it from the activity.
     */
    public WebDialog.FeedDialogBuilder publishGreetingToFriend(Activity act, Bundle params,
                                                     WebDialog.OnCompleteListener les) {

        return (new WebDialog.FeedDialogBuilder(act, Session.getActiveSession(), params))
                .setOnCompleteListener(les);
    }

    /**
     * Opens the file read-only and passes the descriptor as a parameter keyed by the file's name,
     * which the SDK request sends as an attachment alongside the title and description. It returns
     * the new video's id, or "" when the file is missing, the JSON cannot be parsed, or no id
     * comes back.
     */
    public String uploadVideo(String dataPath, String title, String message) throws SNSException {
        try {
            File file = new File(dataPath);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            Bundle param = new Bundle();
            param.putString("title", title);
            param.putString("description", message);
            param.putParcelable(file.getName(), descriptor);

            String retJson = graphRequest("/me/videos", param, HttpMethod.POST);
            String keyValue = mainJsonParser.getKeyValue(retJson, "id");
            if (!TextUtils.isEmpty(keyValue)) {
                return keyValue;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Reads a single photo with the PHOTO fields and parses the whole object.
     */
    public Photo getPhoto(String pid) throws SNSException, JSONException {
        String json = graphRequest(GRAPH_METHOD.PHOTO.getPath(pid), GRAPH_METHOD.PHOTO.getParams(), HttpMethod.GET);
        Photo p = mainJsonParser.getPhotoDetail(new JSONObject(json));
        return p;
    }

    /**
     * Reads a single video with the VIDEO fields and parses the whole object.
     */
    public Video getVideo(String vid) throws SNSException, JSONException {
        String json = graphRequest(GRAPH_METHOD.VIDEO.getPath(vid), GRAPH_METHOD.VIDEO.getParams(), HttpMethod.GET);
        Video v = mainJsonParser.getVideo(new JSONObject(json));
        return v;
    }


    /**
     * A JSON failure is logged and an empty list is returned, so getVideoAlbum then yields null.
     */
    public List<Video> getUserVideos(String uid) throws SNSException {

        List<Video> ret = new ArrayList<Video>();
        try {
            String json = graphRequest(GRAPH_METHOD.VIDEOS.getPath(uid), GRAPH_METHOD.VIDEOS.getParams(), HttpMethod.GET);
            ret = mainJsonParser.getVideos(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the "id" of each friend from the unwrapped array. The check-in, recent-photo and
     * latest-post fetchers all start from this list.
     */
    private List<String> getFriendUids() throws SNSException, JSONException {
        String ret = graphRequest(GRAPH_METHOD.FRIENDS_ID.getPath("me"), GRAPH_METHOD.FRIENDS_ID.getParams(), HttpMethod.GET);
        List<String> strs = mainJsonParser.getStrings(new JSONArray(ret), "id");
        return strs;
    }

    // one request per id for its locations since the given time
    private RequestBatch getLocationRequestBatch(List<String> ids, long millisecond) {
        int limit = 200;

        // Converts milliseconds to whole seconds for since(). For example, 90500 ms becomes 90,
        // which gives "locations.since(90).limit(200).fields(created_time,place.id)".
        long since = (millisecond / 1000);
        String query = String
                .format("locations.since(%s).limit(%d).fields(created_time,place.id)", since,
                        limit);
        Bundle params = new Bundle();
        params.putString("fields", query);
        params.putString("format", "json");

        RequestBatch rbs = new RequestBatch();
        // The same parameter Bundle is shared by every request in the batch, and the id itself is
        // the Graph path.
        for (int i = 0; i < ids.size(); i++) {
            Request r = getRequest(ids.get(i), params, HttpMethod.GET);
            rbs.add(r);
        }
        return rbs;
    }

    /**
     * Turns a Response into a JSON string or throws. On error, it reads the body's "error.message"
     * and maps known phrases to UNAUTHORIZATION, PASSWORD_CHANGED or TOKEN_EXPIRED, with anything
     * else mapping to UNKNOW_ERROR. On success, it returns the value of a top-level "data" field
     * when that is an object or an array, and otherwise the whole object.
     */
    private String ResponseToString(Response response) throws SNSException, JSONException {

        String retJSON = "";
        GraphObject graphObject = response.getGraphObject();
        FacebookRequestError error = response.getError();
        if (error != null) {
            JSONObject j = error.getRequestResultBody();
            // A failed request with no result body gives no message to classify, so it becomes
            // UNKNOW_ERROR.
            if (j == null) {
                SNSException e = new SNSException();
                e.setCode(ERROR_CODE.UNKNOW_ERROR);
                e.setMessage("unknow error");
                throw e;
            } else {

                JSONObject o = j.getJSONObject("error");
                if (o != null) {
                    if (o.has("message")) {
                        String errorMessage;
                        // A JSON null message is treated as an empty string, which matches none of
                        // the phrases and so becomes UNKNOW_ERROR.
                        if (!o.isNull("message")) {
                            errorMessage = o.getString("message");
                        } else {
                            errorMessage = "";
                        }
                        SNSException e = new SNSException();
                        if (errorMessage.contains("has not authorized application")) {
                            e.setCode(ERROR_CODE.UNAUTHORIZATION);
                            e.setMessage(errorMessage);
                            throw e;
                        } else if (errorMessage
                                .contains("The session has been invalidated because the user has changed the password")) {
                            e.setCode(ERROR_CODE.PASSWORD_CHANGED);
                            e.setMessage(errorMessage);
                            throw e;
                        } else if (errorMessage
                                .contains("Session has expired at unix time")) {
                            e.setCode(ERROR_CODE.TOKEN_EXPIRED);
                            e.setMessage(errorMessage);
                            throw e;
                        } else {
                            e.setCode(ERROR_CODE.UNKNOW_ERROR);
                            e.setMessage(errorMessage);
                            throw e;
                        }

                    }

                } else {
                    SNSException e = new SNSException();
                    e.setCode(ERROR_CODE.UNKNOW_ERROR);
                    e.setMessage("unknow error");
                    throw e;
                }
            }
        } else {
            if (graphObject != null) {
                JSONObject o = graphObject.getInnerJSONObject();
                // Unwrapping "data" drops any sibling fields, so {"data":[...],"paging":{...}}
                // returns only the array. A data value that is neither an object nor an array
                // gives "".
                if (o.has("data")) {
                    Object obj = o.get("data");
                    if (obj instanceof JSONObject) {
                        JSONObject ar = o.getJSONObject("data");
                        retJSON = ar.toString();
                    } else if (obj instanceof JSONArray) {
                        JSONArray ar = o.getJSONArray("data");
                        retJSON = ar.toString();
                    }

                } else {
                    // Single objects such as a user or a post have no "data" field and are
                    // returned whole.
                    retJSON = o.toString();
                }

            }
        }
        // An empty result makes callers that do new JSONArray or new JSONObject on it throw
        // JSONException.
        return retJSON;
    }

    /**
     * Blocks the calling thread until the response arrives, so callers must run it off the main
     * thread. It uses whatever session is active at the time of the call.
     */
    private String graphRequest(String graphPath, Bundle params, HttpMethod m)
            throws SNSException, JSONException {
        Response response = Request.executeAndWait(new Request(Session.getActiveSession(), graphPath, params, m));
        return ResponseToString(response);
    }

    /**
     * An empty batch returns an empty list without touching the network. Otherwise it returns one
     * string per response, in request order. The first failed response throws SNSException, and
     * the results of the others are discarded.
     */
    private List<String> graphBatchRequest(RequestBatch rbs) throws SNSException, JSONException {
        List<String> ret;
        if (rbs.isEmpty()) {
            ret = new ArrayList<String>();
        } else {
            List<Response> response = Request.executeBatchAndWait(rbs);
            ret = new ArrayList<String>();
            for (int i = 0; i < response.size(); i++) {
                String s = ResponseToString(response.get(i));
                ret.add(s);
            }

        }

        return ret;
    }

    /**
     * Builds an unexecuted request bound to the current active session, to be added to a batch.
     */
    private Request getRequest(String graphPath, Bundle params, HttpMethod m) {
        return new Request(Session.getActiveSession(), graphPath, params, m);
    }

}
