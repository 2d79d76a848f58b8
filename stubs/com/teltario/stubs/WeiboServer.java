/*
 * Stand-in for Sina Weibo (open.weibo.cn OAuth 2 authorize page, api.weibo.com API 2): the
 * implicit-grant page /oauth2/authorize (redirects to redirect_uri with a new token for the user
 * set by signInAs in the fragment, or with error=access_denied when denyNext was called), and
 * /2/account/get_uid.json, users/show.json, statuses/home_timeline.json, user_timeline.json,
 * update.json, comments/show.json, create.json, reply.json, friendships/friends.json. It answers
 * from the users a test adds and from what is posted, in the JSON that SinaWeiboApi reads; a call
 * without a granted token (or with a revoked one) gets error 21332. Point the code at it with the system property
 * host.api.weibo.com = base(); bound to 127.0.0.1 on a free port.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeiboServer {
    private final HttpServer mServer;
    private final Map<String, JSONObject> mUsers = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    /** uid -> the uids it follows */
    private final Map<String, List<String>> mFollows = new ConcurrentHashMap<String, List<String>>();
    /** newest first */
    private final List<JSONObject> mStatuses = new ArrayList<JSONObject>();
    private final List<JSONObject> mComments = new ArrayList<JSONObject>();
    private volatile String mSignInUid;
    private volatile boolean mDenyNext;
    private long mNextId = 1000;

    public WeiboServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setHostProperties() {
        System.setProperty("host.api.weibo.com", base());
    }

    public void stop() {
        mServer.stop(0);
    }

    public void addUser(String uid, String screenName, String location) {
        JSONObject u = new JSONObject();
        try {
            u.put("id", Long.parseLong(uid)).put("idstr", uid).put("screen_name", screenName).put("location", location)
                    .put("profile_image_url", base() + "/avatar/" + uid).put("gender", "f");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mUsers.put(uid, u);
        mFollows.put(uid, new ArrayList<String>());
    }

    public void follow(String uid, String followed) {
        mFollows.get(uid).add(followed);
    }

    public void signInAs(String uid) {
        mSignInUid = uid;
    }

    public void denyNext() {
        mDenyNext = true;
    }

    public void grant(String token, String uid) {
        mTokens.put(token, uid);
    }

    public void revoke(String token) {
        mTokens.remove(token);
    }

    /** A post by uid, as if it had posted it. */
    public synchronized String post(String uid, String text) {
        return status(uid, text).optString("idstr");
    }

    private synchronized JSONObject status(String uid, String text) {
        JSONObject s = new JSONObject();
        try {
            String id = String.valueOf(mNextId++);
            s.put("id", Long.parseLong(id)).put("idstr", id).put("text", text).put("created_at", now())
                    .put("user", mUsers.get(uid)).put("comments_count", 0).put("reposts_count", 0)
                    .put("attitudes_count", 0).put("favorited", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mStatuses.add(0, s);
        return s;
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = StubHttp.query("POST".equals(ex.getRequestMethod())
                    ? new String(StubHttp.body(ex), "UTF-8") : ex.getRequestURI().getRawQuery());
            if (path.equals("/oauth2/authorize")) {
                String to = q.get("redirect_uri");
                String uid = mSignInUid;
                if (mDenyNext || uid == null) {
                    mDenyNext = false;
                    to += "?error=access_denied&error_code=21330";
                } else {
                    String token = UUID.randomUUID().toString();
                    // A token issued here stays valid until revoke, whatever expires_in says,
                    // unlike Weibo, where a token stops working once its lifetime has passed.
                    mTokens.put(token, uid);
                    to += "#access_token=" + token + "&expires_in=3600&remind_in=3600&uid=" + uid;
                }
                ex.getResponseHeaders().set("Location", to);
                StubHttp.send(ex, 302, null, null);
                return;
            }
            String me = q.get("access_token") == null ? null : mTokens.get(q.get("access_token"));
            if (me == null) {
                reply(ex, 401, new JSONObject().put("error", "invalid_access_token").put("error_code", 21332));
                return;
            }
            reply(ex, 200, answer(path, q, me));
        } catch (JSONException e) {
            StubHttp.send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> q, String me) throws JSONException {
        switch (path) {
        case "/2/account/get_uid.json":
            return new JSONObject().put("uid", Long.parseLong(me));
        case "/2/users/show.json":
            // Looks users up only by uid; Weibo's users/show also accepts screen_name, which this
            // stub ignores.
            return mUsers.containsKey(q.get("uid")) ? mUsers.get(q.get("uid"))
                    : new JSONObject().put("error", "User does not exists!").put("error_code", 20003);
        case "/2/statuses/home_timeline.json":
        case "/2/statuses/user_timeline.json": {
            List<String> who = new ArrayList<String>();
            if (path.endsWith("home_timeline.json")) {
                who.addAll(mFollows.get(me));
                who.add(me);
            } else {
                who.add(q.containsKey("uid") ? q.get("uid") : me);
            }
            int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
            JSONArray out = new JSONArray();
            for (JSONObject s : mStatuses) {
                long id = s.getLong("id");
                if (who.contains(s.getJSONObject("user").getString("idstr")) && out.length() < count
                        && (!q.containsKey("since_id") || id > Long.parseLong(q.get("since_id")))
                        && (!q.containsKey("max_id") || id <= Long.parseLong(q.get("max_id"))))
                    out.put(s);
            }
            return new JSONObject().put("statuses", out);
        }
        case "/2/statuses/update.json":
            return status(me, q.get("status"));
        case "/2/friendships/friends.json": {
            JSONArray out = new JSONArray();
            // Returns every followed user in one response and ignores count and cursor, which
            // Weibo uses to page the friend list.
            for (String uid : mFollows.get(q.get("uid")))
                out.put(mUsers.get(uid));
            return new JSONObject().put("users", out);
        }
        case "/2/comments/show.json": {
            JSONArray out = new JSONArray();
            for (JSONObject c : mComments)
                if (c.getJSONObject("status").getString("idstr").equals(q.get("id")))
                    out.put(c);
            return new JSONObject().put("comments", out);
        }
        case "/2/comments/create.json":
        case "/2/comments/reply.json": {
            JSONObject status = null;
            JSONObject replyTo = null;
            for (JSONObject c : mComments)
                if (c.getString("idstr").equals(q.get("cid")))
                    replyTo = c;
            String statusId = q.get("id");
            for (JSONObject s : mStatuses)
                if (s.getString("idstr").equals(statusId))
                    status = s;
            if (status == null)
                return new JSONObject().put("error", "target weibo does not exist").put("error_code", 20101);
            String id = String.valueOf(mNextId++);
            JSONObject c = new JSONObject().put("id", Long.parseLong(id)).put("idstr", id).put("text", q.get("comment"))
                    .put("created_at", now()).put("user", mUsers.get(me)).put("status", status);
            if (replyTo != null)
                c.put("reply_comment", new JSONObject().put("idstr", replyTo.getString("idstr")));
            status.put("comments_count", status.getInt("comments_count") + 1);
            mComments.add(c);
            return c;
        }
        default:
            return new JSONObject().put("error", "Request Api not found!").put("error_code", 10014);
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        StubHttp.send(ex, body.has("error_code") && status == 200 ? 400 : status, "application/json",
                body.toString().getBytes("UTF-8"));
    }
}
