/*
 * Stand-in for the Twitter REST API 1.1 (api.twitter.com, upload.twitter.com) as twitter4j 4.0.7
 * calls it: OAuth 1.0a under /oauth/ (request_token, authorize, authenticate, access_token) and,
 * under /1.1/, account/verify_credentials, users/show, users/lookup, statuses/home_timeline,
 * user_timeline, mentions_timeline, show, update, update_with_media, media/upload, favorites/list,
 * create, destroy, friends/list, followers/list, friends/ids, followers/ids. It answers from the
 * users a test adds (addUser, follow, tweet) and from what is posted to it, in the JSON that
 * twitter4j parses. Uploaded pictures are served back under /media/. Point twitter4j at it with
 * the system properties host.api.twitter.com and host.upload.twitter.com = base().
 */
package com.teltario.stubs;

import java.io.IOException;
import java.io.OutputStream;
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

public class TwitterStubServer extends OAuth1StubServer {
    private static final Pattern URL = Pattern.compile("https?://\\S+");
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");

    static class User {
        long id;
        String screenName, name, location;
        Date created = new Date();
        Set<Long> friends = new LinkedHashSet<Long>();
        Set<Long> favorites = new LinkedHashSet<Long>();
    }

    static class Tweet {
        long id, user, inReplyTo;
        String text;
        Long media;
        Date created = new Date();
    }

    private final List<User> users = new ArrayList<User>();
    private final List<Tweet> tweets = new ArrayList<Tweet>();
    private final Map<Long, byte[]> media = new HashMap<Long, byte[]>();
    private long nextId = 1000;

    public TwitterStubServer(String consumerKey, String consumerSecret) throws IOException {
        super(consumerKey, consumerSecret, "/oauth/request_token", "/oauth/access_token",
                "/oauth/authorize", "/oauth/authenticate");
    }

    /** Adds an account; the first one added is the one the authorize page signs in. */
    public synchronized long addUser(String screenName, String name, String location) {
        User u = new User();
        u.id = users.size() + 1;
        u.screenName = screenName;
        u.name = name;
        u.location = location;
        users.add(u);
        if (u.id == 1) {
            setSignInUser(u.id);
        }
        return u.id;
    }

    public synchronized void follow(long user, long friend) {
        find(user).friends.add(friend);
    }

    /** A tweet by the given user, as if posted elsewhere; its id. */
    public synchronized long tweet(long user, String text) {
        return add(user, text, 0, null).id;
    }

    @Override
    protected String accessTokenExtras(long user) {
        return "&user_id=" + user + "&screen_name=" + find(user).screenName;
    }

    @Override
    protected void api(Call c) throws IOException {
        String p = c.path;
        if (p.startsWith("/media/")) {
            byte[] bytes = media.get(Long.valueOf(p.substring(7).replace(".jpg", "")));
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
            error(c, 401, 32, "Could not authenticate you.");
            return;
        }
        p = p.replaceFirst("^/1\\.1/", "").replaceFirst("\\.json$", "");
        if (p.equals("account/verify_credentials")) {
            json(c.exchange, 200, user(me, me, true));
        } else if (p.equals("users/show")) {
            User u = target(c, null);
            if (u == null) {
                error(c, 404, 50, "User not found.");
            } else {
                json(c.exchange, 200, user(u, me, true));
            }
        } else if (p.equals("users/lookup")) {
            StringBuilder b = new StringBuilder();
            // Only user_id is read here. Twitter's users/lookup also accepts screen_name, but this
            // stub ignores it, so a lookup by name alone gives an empty array.
            for (String id : c.get("user_id", "").split(",")) {
                User u = id.length() == 0 ? null : find(Long.parseLong(id.trim()));
                if (u != null) {
                    b.append(b.length() == 0 ? "" : ",").append(user(u, me, true));
                }
            }
            json(c.exchange, 200, "[" + b + "]");
        } else if (p.equals("statuses/home_timeline") || p.equals("statuses/user_timeline")
                || p.equals("statuses/mentions_timeline") || p.equals("favorites/list")) {
            User u = target(c, me);
            List<Tweet> list = new ArrayList<Tweet>();
            for (int i = tweets.size() - 1; i >= 0; i--) {
                Tweet t = tweets.get(i);
                boolean in = p.startsWith("statuses/home") ? t.user == me.id || me.friends.contains(t.user)
                        : p.startsWith("statuses/user") ? t.user == u.id
                        : p.startsWith("favorites") ? u.favorites.contains(t.id)
                        : t.user != me.id && mentions(t.text, me.screenName);
                // count is used as given with no upper bound, whereas Twitter caps a timeline page
                // at 200 tweets.
                if (in && t.id > c.getLong("since_id", 0) && t.id <= c.getLong("max_id", Long.MAX_VALUE)
                        && list.size() < c.getLong("count", 20)) {
                    list.add(t);
                }
            }
            json(c.exchange, 200, statuses(list, me));
        } else if (p.startsWith("statuses/show")) {
            Tweet t = tweet(c.getLong("id", p.startsWith("statuses/show/")
                    ? Long.parseLong(p.substring(14)) : -1));
            if (t == null) {
                error(c, 404, 144, "No status found with that ID.");
            } else {
                json(c.exchange, 200, status(t, me));
            }
        } else if (p.equals("statuses/update") || p.equals("statuses/update_with_media")) {
            Long mediaId = null;
            if (c.files.containsKey("media[]")) {
                mediaId = ++nextId;
                media.put(mediaId, c.files.get("media[]"));
            } else if (c.get("media_ids", null) != null) {
                mediaId = Long.valueOf(c.get("media_ids", null).split(",")[0].trim());
            }
            String text = c.get("status", "");
            // The limit uses Java's character count of the raw text. Twitter instead weighs
            // characters and counts every link as 23, so texts near 280 can pass or fail
            // differently from the real service. There is also no check for a duplicate status,
            // which Twitter rejects with error 187.
            if (text.length() == 0 && mediaId == null || text.length() > 280) {
                error(c, 403, 186, "Status is empty or over 280 characters.");
            } else if (mediaId != null && !media.containsKey(mediaId)) {
                error(c, 400, 44, "media_ids parameter is invalid.");
            } else {
                json(c.exchange, 200, status(add(me.id, text, c.getLong("in_reply_to_status_id", 0),
                        mediaId), me));
            }
        } else if (p.equals("media/upload")) {
            byte[] bytes = c.files.get("media");
            if (bytes == null) {
                error(c, 400, 38, "media parameter is missing.");
            } else {
                long id = ++nextId;
                media.put(id, bytes);
                // w and h are always 0 here, while Twitter reports the uploaded picture's real
                // dimensions.
                json(c.exchange, 200, "{\"media_id\":" + id + ",\"media_id_string\":\"" + id
                        + "\",\"size\":" + bytes.length + ",\"image\":{\"image_type\":\"image/jpeg\",\"w\":0,\"h\":0}}");
            }
        } else if (p.equals("favorites/create") || p.equals("favorites/destroy")) {
            Tweet t = tweet(c.getLong("id", -1));
            boolean create = p.endsWith("create");
            if (t == null || !create && !me.favorites.contains(t.id)) {
                error(c, 404, 144, "No status found with that ID.");
            } else if (create && !me.favorites.add(t.id)) {
                error(c, 403, 139, "You have already favorited this status.");
            } else {
                if (!create) {
                    me.favorites.remove(t.id);
                }
                json(c.exchange, 200, status(t, me));
            }
        } else if (p.matches("(friends|followers)/(list|ids)")) {
            User u = target(c, me);
            List<User> list = new ArrayList<User>();
            for (User o : users) {
                if (p.startsWith("friends") ? u.friends.contains(o.id) : o.friends.contains(u.id)) {
                    list.add(o);
                }
            }
            int from = (int) Math.max(0, c.getLong("cursor", -1));
            int to = (int) Math.min(list.size(), from + c.getLong("count", p.endsWith("ids") ? 5000 : 20));
            StringBuilder b = new StringBuilder();
            for (User o : list.subList(Math.min(from, to), to)) {
                b.append(b.length() == 0 ? "" : ",").append(p.endsWith("ids") ? String.valueOf(o.id)
                        : user(o, me, true));
            }
            long next = to < list.size() ? to : 0;
            json(c.exchange, 200, "{\"" + (p.endsWith("ids") ? "ids" : "users") + "\":[" + b
                    + "],\"next_cursor\":" + next + ",\"next_cursor_str\":\"" + next
                    + "\",\"previous_cursor\":0,\"previous_cursor_str\":\"0\"}");
        } else {
            error(c, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private User find(long id) {
        return id >= 1 && id <= users.size() ? users.get((int) id - 1) : null;
    }

    /** The user named by user_id or screen_name, else the given one. */
    private User target(Call c, User given) {
        if (c.get("user_id", null) != null) {
            return find(c.getLong("user_id", -1));
        }
        for (User u : users) {
            if (u.screenName.equalsIgnoreCase(c.get("screen_name", ""))) {
                return u;
            }
        }
        return c.get("screen_name", null) == null ? given : null;
    }

    private Tweet tweet(long id) {
        for (Tweet t : tweets) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private Tweet add(long user, String text, long inReplyTo, Long mediaId) {
        Tweet t = new Tweet();
        t.id = ++nextId;
        t.user = user;
        t.text = text;
        t.inReplyTo = tweet(inReplyTo) == null ? 0 : inReplyTo;
        t.media = mediaId;
        tweets.add(t);
        return t;
    }

    private static boolean mentions(String text, String screenName) {
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(screenName)) {
                return true;
            }
        }
        return false;
    }

    private void error(Call c, int status, int code, String message) throws IOException {
        json(c.exchange, status, "{\"errors\":[{\"code\":" + code + ",\"message\":" + q(message) + "}]}");
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return q(f.format(d));
    }

    private String statuses(List<Tweet> list, User me) {
        StringBuilder b = new StringBuilder("[");
        for (Tweet t : list) {
            b.append(b.length() == 1 ? "" : ",").append(status(t, me));
        }
        return b.append("]").toString();
    }

    private String status(Tweet t, User me) {
        User by = find(t.user);
        Tweet replied = tweet(t.inReplyTo);
        int favorers = 0;
        for (User u : users) {
            favorers += u.favorites.contains(t.id) ? 1 : 0;
        }
        StringBuilder urls = new StringBuilder();
        Matcher m = URL.matcher(t.text);
        while (m.find()) {
            // Each link is reported unchanged as its url, expanded_url and display_url. Twitter
            // rewrites links in the text to t.co short links and keeps the original only in
            // expanded_url.
            urls.append(urls.length() == 0 ? "" : ",").append("{\"url\":").append(q(m.group()))
                    .append(",\"expanded_url\":").append(q(m.group())).append(",\"display_url\":")
                    .append(q(m.group())).append(",\"indices\":[").append(m.start()).append(",")
                    .append(m.end()).append("]}");
        }
        StringBuilder mentioned = new StringBuilder();
        m = MENTION.matcher(t.text);
        while (m.find()) {
            for (User u : users) {
                if (u.screenName.equalsIgnoreCase(m.group(1))) {
                    mentioned.append(mentioned.length() == 0 ? "" : ",").append("{\"id\":").append(u.id)
                            .append(",\"id_str\":\"").append(u.id).append("\",\"screen_name\":")
                            .append(q(u.screenName)).append(",\"name\":").append(q(u.name))
                            .append(",\"indices\":[").append(m.start()).append(",").append(m.end()).append("]}");
                }
            }
        }
        String mediaJson = "";
        if (t.media != null) {
            String url = q(base() + "/media/" + t.media + ".jpg");
            // The media entity points straight at the stored picture and covers an empty range at
            // the end of the text. On Twitter a t.co link is appended to the text, and the
            // entity's indices span that link.
            mediaJson = ",\"media\":[{\"id\":" + t.media + ",\"id_str\":\"" + t.media + "\",\"indices\":["
                    + t.text.length() + "," + t.text.length() + "],\"media_url\":" + url
                    + ",\"media_url_https\":" + url + ",\"url\":" + url + ",\"display_url\":" + url
                    + ",\"expanded_url\":" + url + ",\"type\":\"photo\",\"sizes\":{}}]";
        }
        // retweet_count and retweeted are always 0 and false, hashtags and symbols are always
        // empty, and source is plain "web". Twitter reports real counts, the parsed hashtags and
        // an HTML link as the source.
        return "{\"created_at\":" + date(t.created) + ",\"id\":" + t.id + ",\"id_str\":\"" + t.id
                + "\",\"text\":" + q(t.text) + ",\"source\":\"web\",\"truncated\":false"
                + ",\"in_reply_to_status_id\":" + (replied == null ? "null" : String.valueOf(replied.id))
                + ",\"in_reply_to_user_id\":" + (replied == null ? "null" : String.valueOf(replied.user))
                + ",\"in_reply_to_screen_name\":" + (replied == null ? "null" : q(find(replied.user).screenName))
                + ",\"user\":" + user(by, me, false) + ",\"retweet_count\":0,\"favorite_count\":" + favorers
                + ",\"favorited\":" + me.favorites.contains(t.id) + ",\"retweeted\":false,\"lang\":\"en\""
                + ",\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[" + mentioned
                + "],\"urls\":[" + urls + "]" + mediaJson + "}}";
    }

    /** A user; with its latest tweet as "status" when withStatus. */
    private String user(User u, User me, boolean withStatus) {
        int followers = 0;
        int count = 0;
        Tweet latest = null;
        for (User o : users) {
            followers += o.friends.contains(u.id) ? 1 : 0;
        }
        for (Tweet t : tweets) {
            if (t.user == u.id) {
                count++;
                latest = t;
            }
        }
        String image = q(base() + "/profile_images/" + u.id + ".png");
        // description, url and protected are fixed at empty, null and false for every account,
        // where Twitter returns each user's own values.
        return "{\"id\":" + u.id + ",\"id_str\":\"" + u.id + "\",\"name\":" + q(u.name)
                + ",\"screen_name\":" + q(u.screenName) + ",\"location\":" + q(u.location)
                + ",\"description\":\"\",\"url\":null,\"protected\":false,\"followers_count\":" + followers
                + ",\"friends_count\":" + u.friends.size() + ",\"listed_count\":0,\"created_at\":"
                + date(u.created) + ",\"favourites_count\":" + u.favorites.size() + ",\"statuses_count\":"
                + count + ",\"lang\":\"en\",\"profile_image_url\":" + image + ",\"profile_image_url_https\":"
                + image + ",\"profile_banner_url\":" + q(base() + "/profile_banners/" + u.id)
                + ",\"following\":" + me.friends.contains(u.id)
                + (withStatus && latest != null ? ",\"status\":" + status(latest, me) : "") + "}";
    }
}
