/*
 * Stand-in for Tencent Weibo's open API (open.t.qq.com): the implicit-grant page
 * /cgi-bin/oauth2/authorize (redirects to redirect_uri with a new access token and the openid of
 * the user set by signInAs in the fragment, or with error=access_denied when none is set) and,
 * under /api/, user/info, user/other_info, friends/idollist (the users followed, a page from
 * startindex, without the birthday as Tencent's list leaves it out), statuses/home_timeline,
 * statuses/user_timeline, private/home_timeline and private/user_timeline, answering
 * {"ret", "msg", "data"} in the shapes the project's JsonParser reads, from the users, follows,
 * posts and private messages a test adds. A call
 * without a granted token and its openid gets ret 3. Point the code at it with the system property
 * host.open.t.qq.com = base(); bound to 127.0.0.1 on a free port.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TencentWeiboServer {
    private final HttpServer mServer;
    private final Map<String, JSONObject> mUsers = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> mIdols = new ConcurrentHashMap<String, List<String>>();
    /** newest first */
    private final List<JSONObject> mPosts = new ArrayList<JSONObject>();
    /** {from, to, text, time} newest first */
    private final List<String[]> mMessages = new ArrayList<String[]>();
    private volatile String mSignInOpenId;
    private long mNextId = 5000;
    private long mClock = 1400000000L;

    public TencentWeiboServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setHostProperties() {
        System.setProperty("host.open.t.qq.com", base());
    }

    public void stop() {
        mServer.stop(0);
    }

    public void addUser(String openId, String nick, String location) {
        try {
            mUsers.put(openId, new JSONObject().put("openid", openId).put("nick", nick).put("name", nick.toLowerCase())
                    .put("https_head", base() + "/head/" + openId).put("location", location).put("sex", 1)
                    .put("idolnum", 0).put("fansnum", 0).put("favnum", 0).put("birth_year", 1990)
                    .put("birth_month", 5).put("birth_day", 4));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mIdols.put(openId, new ArrayList<String>());
    }

    public synchronized void follow(String openId, String idol) throws JSONException {
        mIdols.get(openId).add(idol);
        mUsers.get(openId).put("idolnum", mIdols.get(openId).size());
        mUsers.get(idol).put("fansnum", mUsers.get(idol).getInt("fansnum") + 1);
    }

    public void signInAs(String openId) {
        mSignInOpenId = openId;
    }

    public void grant(String token, String openId) {
        mTokens.put(token, openId);
    }

    /** A post by openId; repostOf (or null) is the id of the post it forwards. */
    public synchronized String post(String openId, String text, String repostOf) throws JSONException {
        String id = String.valueOf(mNextId++);
        JSONObject p = new JSONObject(mUsers.get(openId).toString()).put("id", id).put("origtext", text)
                .put("timestamp", mClock++).put("count", 0).put("mcount", 0).put("image", new JSONArray());
        for (JSONObject o : mPosts) {
            if (o.getString("id").equals(repostOf)) {
                p.put("source", o);
                o.put("count", o.getInt("count") + 1);
            }
        }
        mPosts.add(0, p);
        return id;
    }

    public synchronized void message(String from, String to, String text) {
        mMessages.add(0, new String[] {from, to, text, String.valueOf(mClock++), String.valueOf(mNextId++)});
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery());
            // Every parameter except redirect_uri is ignored, so no client_id or response_type is
            // checked, though OAuth 2.0 requires both at the authorization endpoint. The answer is
            // always an implicit-grant fragment.
            if (path.equals("/cgi-bin/oauth2/authorize")) {
                String to = q.get("redirect_uri");
                if (mSignInOpenId == null) {
                    to += "?error=access_denied";
                } else {
                    String token = UUID.randomUUID().toString();
                    mTokens.put(token, mSignInOpenId);
                    // The expires_in and openkey values are fixed. A granted token stays valid for
                    // as long as the server runs, because nothing in this stub ever removes one
                    // from mTokens.
                    to += "#access_token=" + token + "&expires_in=604800&openid=" + mSignInOpenId + "&openkey=k";
                }
                ex.getResponseHeaders().set("Location", to);
                StubHttp.send(ex, 302, null, null);
                return;
            }
            String me = q.get("access_token") == null ? null : mTokens.get(q.get("access_token"));
            JSONObject out = new JSONObject();
            if (me == null || !me.equals(q.get("openid"))) {
                out.put("ret", 3).put("errcode", 36).put("msg", "check sign error");
            } else {
                JSONObject data = answer(path.substring("/api/".length()), q, me);
                if (data == null)
                    out.put("ret", 1).put("errcode", 404).put("msg", "no such api");
                else
                    out.put("ret", 0).put("errcode", 0).put("msg", "ok").put("data", data);
            }
            StubHttp.send(ex, 200, "application/json", out.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            StubHttp.send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private synchronized JSONObject answer(String api, Map<String, String> q, String me) throws JSONException {
        int reqnum = q.containsKey("reqnum") ? Integer.parseInt(q.get("reqnum")) : 20;
        long pagetime = "1".equals(q.get("pageflag")) ? Long.parseLong(q.get("pagetime")) : Long.MAX_VALUE;
        JSONArray info = new JSONArray();
        switch (api) {
        case "user/info":
            return mUsers.get(me);
        case "user/other_info":
            return mUsers.get(q.get("fopenid"));
        case "friends/idollist": {
            List<String> idols = mIdols.get(me);
            int start = Integer.parseInt(q.get("startindex"));
            for (int i = start; i < idols.size() && info.length() < reqnum; i++) {
                JSONObject u = new JSONObject(mUsers.get(idols.get(i)).toString());
                u.remove("birth_year");
                u.remove("birth_month");
                u.remove("birth_day");
                info.put(u);
            }
            // hasnext 0: more to fetch, 1: all fetched.
            return new JSONObject().put("info", info).put("hasnext", start + info.length() < idols.size() ? 0 : 1)
                    .put("nextstartpos", start + info.length()).put("timestamp", mClock);
        }
        case "statuses/home_timeline":
        case "statuses/user_timeline": {
            List<String> who = new ArrayList<String>();
            if (api.startsWith("statuses/home")) {
                who.addAll(mIdols.get(me));
                who.add(me);
            } else {
                who.add(q.get("fopenid"));
            }
            for (JSONObject p : mPosts)
                if (who.contains(p.getString("openid")) && p.getLong("timestamp") < pagetime && info.length() < reqnum)
                    info.put(p);
            return new JSONObject().put("info", info).put("hasnext", 0);
        }
        case "private/home_timeline":
            // The plain fields are the account's side, the "to" fields the other party's.
            for (String[] m : mMessages) {
                String other = m[0].equals(me) ? m[1] : m[0];
                if ((m[0].equals(me) || m[1].equals(me)) && info.length() < reqnum)
                    info.put(message(m, me).put("https_head", head(me)).put("nick", nick(me)).put("openid", me)
                            .put("https_tohead", head(other)).put("tonick", nick(other)).put("toopenid", other));
            }
            return new JSONObject().put("info", info);
        case "private/user_timeline": {
            String other = q.get("fopenid");
            for (String[] m : mMessages)
                if (((m[0].equals(me) && m[1].equals(other)) || (m[1].equals(me) && m[0].equals(other))) && info.length() < reqnum)
                    info.put(message(m, me));
            return new JSONObject().put("info", info).put("https_head", head(me)).put("nick", nick(me)).put("openid", me)
                    .put("https_tohead", head(other)).put("tonick", nick(other)).put("toopenid", other);
        }
        default:
            return null;
        }
    }

    /** msgbox 1: me received it, 2: me sent it. */
    private JSONObject message(String[] m, String me) throws JSONException {
        return new JSONObject().put("tweetid", m[4]).put("origtext", m[2]).put("pubtime", Long.parseLong(m[3]))
                .put("msgbox", m[0].equals(me) ? 2 : 1);
    }

    private String head(String openId) throws JSONException {
        return mUsers.get(openId).getString("https_head");
    }

    private String nick(String openId) throws JSONException {
        return mUsers.get(openId).getString("nick");
    }
}
