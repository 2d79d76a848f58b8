/*
 * Stand-in for the Plurk API 2.0 server (www.plurk.com): OAuth 1.0a under /OAuth/ (request_token,
 * authorize, access_token) and the /APP/ paths: Users/me, Profile/getOwnProfile, getPublicProfile,
 * Timeline/getPlurks (offset, limit, filter only_user/only_favorite), getPublicPlurks,
 * getUnreadPlurks, getPlurk, plurkAdd, uploadPicture, markAsRead, favoritePlurks,
 * unfavoritePlurks, mutePlurks, unmutePlurks, replurk, unreplurk, Responses/get, responseAdd,
 * FriendsFans/getFriendsByOffset, getFansByOffset, getFollowingByOffset. It answers from the users
 * a test adds (addUser, befriend, follow, plurk, respond) and from what is posted to it. Times are
 * "EEE, dd MMM yyyy HH:mm:ss GMT"; an offset "yyyy-MM-ddTHH:mm:ss" (GMT) gives the plurks posted
 * at or before it. Uploaded pictures are served back under /pictures/. Point the project's Plurk
 * code at it with the system property host.www.plurk.com = base().
 */
package com.teltario.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlurkStubServer extends OAuth1StubServer {
    private static final Pattern ID = Pattern.compile("\\d+");

    static class User {
        long id;
        String nickName, displayName, location;
        Date birthday;
        Set<Long> friends = new LinkedHashSet<Long>();
        Set<Long> following = new LinkedHashSet<Long>();
    }

    static class Plurk {
        long id, owner;
        String content;
        Date posted = new Date();
        List<Response> responses = new ArrayList<Response>();
        Set<Long> favorers = new LinkedHashSet<Long>();
        Set<Long> replurkers = new LinkedHashSet<Long>();
        Set<Long> readBy = new LinkedHashSet<Long>();
        Set<Long> mutedBy = new LinkedHashSet<Long>();
    }

    static class Response {
        long id, user;
        String content;
        Date posted = new Date();
    }

    private final List<User> users = new ArrayList<User>();
    private final List<Plurk> plurks = new ArrayList<Plurk>();
    private final Map<Long, byte[]> pictures = new HashMap<Long, byte[]>();
    private long nextId = 1000;

    public PlurkStubServer(String appKey, String appSecret) throws IOException {
        super(appKey, appSecret, "/OAuth/request_token", "/OAuth/access_token", "/OAuth/authorize",
                "/m/authorize");
    }

    /** Adds an account (birthday may be null); the first one is the one the authorize page signs in. */
    public synchronized long addUser(String nickName, String displayName, String location, Date birthday) {
        User u = new User();
        u.id = users.size() + 1;
        u.nickName = nickName;
        u.displayName = displayName;
        u.location = location;
        u.birthday = birthday;
        users.add(u);
        if (u.id == 1) {
            setSignInUser(u.id);
        }
        return u.id;
    }

    public synchronized void befriend(long a, long b) {
        find(a).friends.add(b);
        find(b).friends.add(a);
    }

    public synchronized void follow(long fan, long user) {
        find(fan).following.add(user);
    }

    /** A plurk by the given user, as if posted elsewhere; its id. */
    public synchronized long plurk(long user, String content) {
        return add(user, content).id;
    }

    /** A response by the given user, as if posted elsewhere; its id. */
    public synchronized long respond(long user, long plurkId, String content) {
        return respond(find(user), plurk(plurkId), content).id;
    }

    @Override
    protected String accessTokenExtras(long user) {
        return "";
    }

    @Override
    protected void api(Call c) throws IOException {
        String p = c.path;
        if (p.startsWith("/pictures/")) {
            byte[] bytes = pictures.get(Long.valueOf(p.substring(10).replace(".jpg", "")));
            c.exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                OutputStream out = c.exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
            return;
        }
        User me = c.user < 0 ? null : find(c.user);
        if (me == null) {
            error(c, 400, "invalid access token");
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        Matcher m = ID.matcher(c.get("ids", ""));
        while (m.find()) {
            ids.add(Long.valueOf(m.group()));
        }
        if (p.equals("/APP/Users/me")) {
            json(c.exchange, 200, user(me));
        } else if (p.equals("/APP/Profile/getOwnProfile") || p.equals("/APP/Profile/getPublicProfile")) {
            User u = p.endsWith("getOwnProfile") ? me : find(c.getLong("user_id", -1));
            if (u == null) {
                error(c, 400, "Invalid user_id");
                return;
            }
            int fans = 0;
            for (User o : users) {
                fans += o.following.contains(u.id) ? 1 : 0;
            }
            List<Plurk> list = timeline(me, u, false, false, null, 20);
            // The privacy fields are fixed here: has_read_permission is always true and privacy is
            // always "world", whatever the account. Plurk answers these from each account's own
            // privacy settings.
            json(c.exchange, 200, "{\"user_info\":" + user(u) + ",\"friends_count\":" + u.friends.size()
                    + ",\"fans_count\":" + fans + ",\"are_friends\":" + me.friends.contains(u.id)
                    + ",\"is_fan\":" + me.following.contains(u.id) + ",\"is_following\":"
                    + me.following.contains(u.id) + ",\"has_read_permission\":true,\"privacy\":\"world\""
                    + ",\"plurks\":" + plurkList(list, me) + ",\"plurks_users\":" + userMap(list, me) + "}");
        } else if (p.startsWith("/APP/Timeline/get") && !p.equals("/APP/Timeline/getPlurk")) {
            User u = p.endsWith("getPublicPlurks") ? find(c.getLong("user_id", -1)) : me;
            if (u == null) {
                error(c, 400, "Invalid user_id");
                return;
            }
            String filter = c.get("filter", "");
            List<Plurk> list = timeline(me, p.endsWith("getPublicPlurks") || filter.equals("only_user") ? u : null,
                    filter.equals("only_favorite"), p.endsWith("getUnreadPlurks"), c.get("offset", null),
                    (int) c.getLong("limit", 20));
            json(c.exchange, 200, "{\"plurks\":" + plurkList(list, me) + ",\"plurk_users\":" + userMap(list, me) + "}");
        } else if (p.equals("/APP/Timeline/getPlurk")) {
            Plurk pl = plurk(c.getLong("plurk_id", -1));
            if (pl == null) {
                error(c, 400, "Plurk not found");
            } else {
                json(c.exchange, 200, "{\"plurk\":" + plurk(pl, me) + ",\"user\":" + user(find(pl.owner)) + "}");
            }
        } else if (p.equals("/APP/Timeline/plurkAdd")) {
            String content = c.get("content", "");
            if (content.length() == 0 || content.length() > 360) {
                error(c, 400, "Invalid data");
            } else {
                // The qualifier, limited_to and no_comments parameters of plurkAdd are ignored.
                // Every new plurk comes back with qualifier "says", plurk_type 0 and limited_to
                // null, while Plurk keeps the qualifier and limits the caller sends.
                json(c.exchange, 200, plurk(add(me.id, content), me));
            }
        } else if (p.equals("/APP/Timeline/uploadPicture")) {
            byte[] bytes = c.files.get("image");
            if (bytes == null) {
                error(c, 400, "Missing image");
            } else {
                long id = ++nextId;
                pictures.put(id, bytes);
                // The full and thumbnail fields point to the same URL, so the thumbnail is the
                // uploaded bytes unscaled. Plurk gives a separate, smaller thumbnail image.
                json(c.exchange, 200, "{\"full\":" + q(base() + "/pictures/" + id + ".jpg")
                        + ",\"thumbnail\":" + q(base() + "/pictures/" + id + ".jpg") + "}");
            }
        } else if (p.matches("/APP/Timeline/(markAsRead|favoritePlurks|unfavoritePlurks|mutePlurks"
                + "|unmutePlurks|replurk|unreplurk)")) {
            StringBuilder results = new StringBuilder();
            boolean all = !ids.isEmpty();
            for (long id : ids) {
                Plurk pl = plurk(id);
                boolean replurk = p.contains("eplurk");
                boolean ok = pl != null && !(replurk && pl.owner == me.id);
                if (ok) {
                    Set<Long> set = p.endsWith("markAsRead") ? pl.readBy
                            : p.contains("avorite") ? pl.favorers : p.contains("ute") ? pl.mutedBy : pl.replurkers;
                    boolean changed = p.contains("/un") ? set.remove(me.id) : set.add(me.id);
                    ok = changed || !replurk;
                }
                all &= ok;
                results.append(results.length() == 0 ? "" : ",").append("\"").append(id)
                        .append("\":{\"success\":").append(ok).append(",\"error\":")
                        .append(ok ? "\"\"" : pl == null ? q("Plurk not found") : q("Not allowed")).append("}");
            }
            if (p.contains("replurk")) {
                json(c.exchange, 200, "{\"success\":" + all + ",\"results\":{" + results + "}}");
            } else if (all) {
                json(c.exchange, 200, "{\"success_text\":\"ok\"}");
            } else {
                error(c, 400, "Plurk not found");
            }
        } else if (p.equals("/APP/Responses/get")) {
            Plurk pl = plurk(c.getLong("plurk_id", -1));
            if (pl == null) {
                error(c, 400, "Plurk not found");
                return;
            }
            int from = (int) Math.min(pl.responses.size(), Math.max(0, c.getLong("from_response", 0)));
            StringBuilder list = new StringBuilder();
            Set<Long> who = new LinkedHashSet<Long>();
            for (Response r : pl.responses.subList(from, pl.responses.size())) {
                list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(r.id)
                        .append(",\"plurk_id\":").append(pl.id).append(",\"user_id\":").append(r.user)
                        .append(",\"content\":").append(q(html(r.content))).append(",\"content_raw\":")
                        .append(q(r.content)).append(",\"qualifier\":\"says\",\"posted\":")
                        .append(date(r.posted)).append(",\"lang\":\"en\"}");
                who.add(r.user);
            }
            json(c.exchange, 200, "{\"responses_seen\":" + pl.responses.size() + ",\"response_count\":"
                    + pl.responses.size() + ",\"responses\":[" + list + "],\"friends\":" + users(who) + "}");
        } else if (p.equals("/APP/Responses/responseAdd")) {
            Plurk pl = plurk(c.getLong("plurk_id", -1));
            String content = c.get("content", "");
            if (pl == null || content.length() == 0 || content.length() > 360) {
                error(c, 400, pl == null ? "Plurk not found" : "Invalid data");
            } else {
                Response r = respond(me, pl, content);
                json(c.exchange, 200, "{\"id\":" + r.id + ",\"plurk_id\":" + pl.id + ",\"user_id\":" + me.id
                        + ",\"content\":" + q(html(content)) + ",\"content_raw\":" + q(content)
                        + ",\"qualifier\":\"says\",\"posted\":" + date(r.posted) + ",\"lang\":\"en\"}");
            }
        } else if (p.matches("/APP/FriendsFans/get(Friends|Fans|Following)ByOffset")) {
            String of = p.substring(p.lastIndexOf('/'));
            User u = of.contains("Following") ? me : find(c.getLong("user_id", -1));
            if (u == null) {
                error(c, 400, "Invalid user_id");
                return;
            }
            List<User> list = new ArrayList<User>();
            for (User o : users) {
                if (of.contains("Friends") ? u.friends.contains(o.id)
                        : of.contains("Fans") ? o.following.contains(u.id) : u.following.contains(o.id)) {
                    list.add(o);
                }
            }
            int from = (int) Math.min(list.size(), c.getLong("offset", 0));
            int to = (int) Math.min(list.size(), from + c.getLong("limit", 10));
            StringBuilder b = new StringBuilder();
            for (User o : list.subList(from, to)) {
                b.append(b.length() == 0 ? "" : ",").append(user(o));
            }
            json(c.exchange, 200, "[" + b + "]");
        } else {
            error(c, 404, "Not found");
        }
    }

    /**
     * Plurks newest first: of one owner (when given) or of the signed-in user's circle (own, friends',
     * followed users' and those they replurked); only favourites or only unread ones when asked.
     */
    private List<Plurk> timeline(User me, User owner, boolean favorites, boolean unread, String offset, int limit) {
        long until = Long.MAX_VALUE;
        if (offset != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                until = f.parse(offset).getTime() / 1000;
            } catch (ParseException e) {
                until = Long.MAX_VALUE;
            }
        }
        List<Plurk> list = new ArrayList<Plurk>();
        for (int i = plurks.size() - 1; i >= 0 && list.size() < limit; i--) {
            Plurk pl = plurks.get(i);
            boolean in = owner != null ? pl.owner == owner.id : inCircle(me, pl.owner);
            for (long r : pl.replurkers) {
                in |= owner == null && inCircle(me, r);
            }
            if (in && (!favorites || pl.favorers.contains(me.id)) && (!unread || unread(pl, me) == 1)
                    && pl.posted.getTime() / 1000 <= until) {
                list.add(pl);
            }
        }
        return list;
    }

    private static boolean inCircle(User me, long user) {
        return user == me.id || me.friends.contains(user) || me.following.contains(user);
    }

    /** 2 muted, 0 read or own, 1 unread. */
    private static int unread(Plurk pl, User me) {
        return pl.mutedBy.contains(me.id) ? 2 : pl.readBy.contains(me.id) ? 0 : 1;
    }

    private User find(long id) {
        return id >= 1 && id <= users.size() ? users.get((int) id - 1) : null;
    }

    private Plurk plurk(long id) {
        for (Plurk pl : plurks) {
            if (pl.id == id) {
                return pl;
            }
        }
        return null;
    }

    private Plurk add(long user, String content) {
        Plurk pl = new Plurk();
        pl.id = ++nextId;
        pl.owner = user;
        pl.content = content;
        pl.readBy.add(user);
        plurks.add(pl);
        return pl;
    }

    /** A new response makes the plurk unread again for everyone but its writer. */
    private Response respond(User user, Plurk pl, String content) {
        Response r = new Response();
        r.id = ++nextId;
        r.user = user.id;
        r.content = content;
        pl.responses.add(r);
        pl.readBy.clear();
        pl.readBy.add(user.id);
        return r;
    }

    private void error(Call c, int status, String text) throws IOException {
        json(c.exchange, status, "{\"error_text\":" + q(text) + "}");
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return q(f.format(d));
    }

    /** Plurk's HTML form of a text: escaped, with links, and pictures as images. */
    private static String html(String raw) {
        String s = raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        s = s.replaceAll("(https?://\\S+\\.(?:jpg|jpeg|png|gif))(?=\\s|$)",
                "<a href=\"$1\" class=\"ex pictureservices\"><img src=\"$1\" /></a>");
        return s.replaceAll("(?<!\")(https?://[^\\s<\"]+)(?=\\s|$)", "<a href=\"$1\" class=\"ex\">$1</a>");
    }

    private String plurkList(List<Plurk> list, User me) {
        StringBuilder b = new StringBuilder();
        for (Plurk pl : list) {
            b.append(b.length() == 0 ? "" : ",").append(plurk(pl, me));
        }
        return "[" + b + "]";
    }

    private String userMap(List<Plurk> list, User me) {
        Set<Long> who = new LinkedHashSet<Long>();
        for (Plurk pl : list) {
            who.add(pl.owner);
            who.addAll(pl.replurkers);
        }
        return users(who);
    }

    private String users(Set<Long> who) {
        StringBuilder b = new StringBuilder();
        for (long id : who) {
            b.append(b.length() == 0 ? "" : ",").append("\"").append(id).append("\":").append(user(find(id)));
        }
        return "{" + b + "}";
    }

    private String plurk(Plurk pl, User me) {
        return "{\"plurk_id\":" + pl.id + ",\"owner_id\":" + pl.owner + ",\"user_id\":" + me.id
                + ",\"content\":" + q(html(pl.content)) + ",\"content_raw\":" + q(pl.content)
                + ",\"qualifier\":\"says\",\"qualifier_translated\":\"says\",\"posted\":" + date(pl.posted)
                + ",\"response_count\":" + pl.responses.size() + ",\"responses_seen\":"
                + (unread(pl, me) == 1 ? 0 : pl.responses.size()) + ",\"is_unread\":" + unread(pl, me)
                + ",\"favorite\":" + pl.favorers.contains(me.id) + ",\"favorite_count\":" + pl.favorers.size()
                + ",\"favorers\":" + pl.favorers + ",\"replurked\":" + pl.replurkers.contains(me.id)
                + ",\"replurkers\":" + pl.replurkers + ",\"replurkers_count\":" + pl.replurkers.size()
                + ",\"replurkable\":" + (pl.owner != me.id) + ",\"no_comments\":0,\"plurk_type\":0"
                + ",\"limited_to\":null,\"lang\":\"en\"}";
    }

    private String user(User u) {
        String avatar = base() + "/avatars/" + u.id;
        // The fields gender 2, karma 0.0, an empty about, avatar 0 and null timezone are the same
        // for every user here. Plurk answers each account's own values.
        return "{\"id\":" + u.id + ",\"nick_name\":" + q(u.nickName) + ",\"display_name\":" + q(u.displayName)
                + ",\"full_name\":" + q(u.displayName) + ",\"location\":" + q(u.location)
                + ",\"date_of_birth\":" + (u.birthday == null ? "null" : date(u.birthday))
                + ",\"has_profile_image\":1,\"avatar\":0,\"avatar_small\":" + q(avatar + "-small.gif")
                + ",\"avatar_medium\":" + q(avatar + "-medium.gif") + ",\"avatar_big\":" + q(avatar + "-big.jpg")
                + ",\"about\":\"\",\"gender\":2,\"karma\":0.0,\"default_lang\":\"en\",\"timezone\":null}";
    }
}
