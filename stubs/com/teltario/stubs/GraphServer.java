/*
 * Stand-in for the Facebook Graph API server (graph.facebook.com), answering from the objects a
 * test gave it (me, put, link) and from what was posted, in memory:
 *   GET    /<id>?fields=...                      one object; a field that names an edge (members,
 *                                               locations) expands to {"data":[...]}, with
 *                                               .since(s).limit(n).fields(...) modifiers
 *   GET    /<id>/<edge>?fields&offset&limit&since&until   {"data":[...]}, newest first; edges are
 *          the linked ones (friends, accounts, groups, friendlists, albums, photos of an album,
 *          events, videos, notifications, comments, likes, feed) and the derived ones: home (own
 *          and friends' feeds), photos of a user (uploaded, or type=tagged), locations (own posts
 *          with a place), events/declined (rsvp_status declined; events leaves those out)
 *   GET    /search?type=place&center=lat,lng&distance=m[&q=]   places (objects with
 *          location.latitude/longitude) within the distance whose name holds q
 *   POST   /<id>/feed (message, link, place, tags, ...)      a post on that wall -> {"id"}
 *   POST   /me/links (message, link)             a link post -> {"id"} without the owner prefix
 *   POST   /<id>/comments (message)              -> {"id"};  POST|DELETE /<id>/likes -> true
 *   POST   /<id>/photos (multipart: picture, message)         -> {"id","post_id"}
 *   POST   /me/albums (name, message)            -> {"id"};  POST /me/videos (multipart) -> {"id"}
 *   POST   /notif_<uid>_<nid> (unread=false)     marks that notification read -> true
 *   GET    /media/<id>                           the bytes of an uploaded photo or video
 *   GET    /<id>/picture                         302 to /media/<n>, the picture given for that user
 *                                               (picture()); a new picture gets a new address
 * Every Graph call but the picture and media needs an access_token; the token's user ("me") is the one given to me().
 * Bound to 127.0.0.1 on a free port; point the code at it with host.graph.facebook.com = base().
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(100000);
    private final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<String>> edges = new HashMap<String, List<String>>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private final Map<String, String> pictures = new HashMap<String, String>();
    private String me;

    public GraphServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                // A failure while handling a request is answered with status 500 and the exception
                // text as plain text, unlike the Graph API, which reports every error as a JSON
                // error object.
                StubHttp.send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The signed-in user, answered for "me". */
    public synchronized void me(JSONObject user) throws JSONException {
        put(user);
        me = user.getString("id");
    }

    /** An object (user, page, post, photo, album, event, notification, ...) under its "id". */
    public synchronized void put(JSONObject object) throws JSONException {
        objects.put(object.getString("id"), object);
    }

    /** Adds the object "to" to the edge of the object "from" (e.g. friends, albums, photos, feed). */
    public synchronized void link(String from, String edge, String to) {
        List<String> list = edges.get(from + "/" + edge);
        if (list == null) edges.put(from + "/" + edge, list = new ArrayList<String>());
        if (!list.contains(to)) list.add(to);
    }

    /** The profile picture of the user id; returns the address /<id>/picture leads to. */
    public synchronized String picture(String id, byte[] bytes) {
        String n = String.valueOf(ids.incrementAndGet());
        media.put(n, bytes);
        pictures.put(id, n);
        return base() + "/media/" + n;
    }

    public synchronized JSONObject get(String id) {
        return objects.get(id);
    }

    public synchronized List<String> edge(String from, String edge) {
        List<String> list = edges.get(from + "/" + edge);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        List<String> path = new ArrayList<String>();
        for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) path.add(s);
        if (path.size() == 2 && path.get(0).equals("media") && media.containsKey(path.get(1))) {
            StubHttp.send(ex, 200, "application/octet-stream", media.get(path.get(1)));
            return;
        }
        if (path.size() == 2 && path.get(1).equals("picture") && pictures.containsKey(path.get(0))) {
            ex.getResponseHeaders().set("Location", base() + "/media/" + pictures.get(path.get(0)));
            StubHttp.send(ex, 302, null, null);
            return;
        }
        Map<String, String> params = StubHttp.query(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        if (method.equals("POST")) readForm(ex, params, files);
        // Any non-empty access_token is accepted, and every token acts for the user given to me();
        // the Graph API checks the token, answers for the user it was issued to and rejects an
        // invalid or expired one with an OAuthException.
        if (params.get("access_token") == null || params.get("access_token").isEmpty()) {
            error(ex, 400, "OAuthException", "An active access token must be used to query information about the current user.");
            return;
        }
        if (path.isEmpty()) {
            error(ex, 400, "GraphMethodException", "Unsupported request.");
            return;
        }
        if (path.get(0).equals("me")) path.set(0, me);
        Object answer;
        if (method.equals("GET")) {
            answer = read(path, params);
        } else if (method.equals("POST")) {
            answer = write(path, params, files);
        } else if (method.equals("DELETE") && path.size() == 2 && path.get(1).equals("likes") && objects.containsKey(path.get(0))) {
            List<String> likes = edges.get(path.get(0) + "/likes");
            if (likes != null) likes.remove(me);
            answer = Boolean.TRUE;
        } else {
            answer = null;
        }
        if (answer == null) {
            error(ex, 400, "GraphMethodException", "Unsupported " + method.toLowerCase(Locale.US) + " request.");
        } else {
            StubHttp.send(ex, 200, "application/json", String.valueOf(answer).getBytes("UTF-8"));
        }
    }

    private Object read(List<String> path, Map<String, String> params) throws Exception {
        String id = path.get(0);
        // The type parameter of /search is never read, so every search returns places; the Graph
        // API also searches other types, such as users and pages, and picks among them by type.
        if (path.size() == 1 && id.equals("search")) {
            return page(places(params), params);
        }
        JSONObject object = objects.get(id);
        if (object == null) return null;
        if (path.size() == 1) return select(object, params.get("fields"));
        String edge = path.size() == 3 ? path.get(1) + "/" + path.get(2) : path.get(1);
        List<JSONObject> items = items(id, edge, params.get("type"));
        if (items == null) return null;
        return page(items, params);
    }

    /** The objects of an edge, newest first; null for an edge the object cannot have. */
    private List<JSONObject> items(String id, String edge, String type) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (edge.equals("home")) {
            List<String> walls = edge(id, "friends");
            walls.add(0, id);
            for (String wall : walls) out.addAll(objects(edge(wall, "feed")));
        } else if (edge.equals("photos") && isUser(id)) {
            for (JSONObject o : objects.values()) {
                if (!o.has("source") || !o.has("from")) continue;
                boolean tagged = false;
                JSONArray tags = o.has("tags") ? o.getJSONObject("tags").optJSONArray("data") : null;
                for (int i = 0; tags != null && i < tags.length(); i++) tagged |= id.equals(tags.getJSONObject(i).optString("id"));
                if ("tagged".equals(type) ? tagged : id.equals(o.getJSONObject("from").optString("id"))) out.add(o);
            }
        } else if (edge.equals("locations")) {
            for (JSONObject post : objects(edge(id, "feed"))) {
                if (post.has("place") && id.equals(post.getJSONObject("from").optString("id"))) out.add(post);
            }
        } else if (edge.equals("events") || edge.equals("events/declined")) {
            for (JSONObject event : objects(edge(id, "events"))) {
                if (edge.equals("events") != "declined".equals(event.optString("rsvp_status"))) out.add(event);
            }
        } else if (edges.containsKey(id + "/" + edge) || Arrays.asList("friends", "accounts", "groups", "friendlists",
                "albums", "photos", "events", "videos", "notifications", "comments", "likes", "feed", "members").contains(edge)) {
            out.addAll(objects(edge(id, edge)));
        } else {
            return null;
        }
        Collections.reverse(out); // among equal times, the later added first
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(time(b), time(a));
            }
        });
        return out;
    }

    /** A user or page: an object that no one posted or owns. */
    private boolean isUser(String id) {
        JSONObject o = objects.get(id);
        return o != null && !o.has("from") && !o.has("owner");
    }

    private List<JSONObject> objects(List<String> ids) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (String id : ids) if (objects.containsKey(id)) out.add(objects.get(id));
        return out;
    }

    private List<JSONObject> places(Map<String, String> params) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        String[] center = String.valueOf(params.get("center")).split(",");
        double lat = Double.parseDouble(center[0]), lng = Double.parseDouble(center[1]);
        double distance = Double.parseDouble(params.containsKey("distance") ? params.get("distance") : "1000");
        String q = params.get("q") == null ? "" : params.get("q").toLowerCase(Locale.US);
        for (JSONObject o : objects.values()) {
            JSONObject loc = o.optJSONObject("location");
            if (loc == null || !loc.has("latitude") || !loc.has("longitude")) continue;
            double dLat = Math.toRadians(loc.getDouble("latitude") - lat);
            double dLng = Math.toRadians(loc.getDouble("longitude") - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(loc.getDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
            double meters = 2 * 6371000 * Math.asin(Math.sqrt(a));
            if (meters <= distance && o.optString("name").toLowerCase(Locale.US).contains(q)) out.add(o);
        }
        return out;
    }

    /** {"data":[...]} after since/until (seconds), offset and limit, each item cut to the fields. */
    private JSONObject page(List<JSONObject> items, Map<String, String> params) throws JSONException {
        long since = params.containsKey("since") ? Long.parseLong(params.get("since")) * 1000 : Long.MIN_VALUE;
        long until = params.containsKey("until") ? Long.parseLong(params.get("until")) * 1000 : Long.MAX_VALUE;
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        if (limit <= 0) limit = 25;
        JSONArray data = new JSONArray();
        int skipped = 0;
        for (JSONObject o : items) {
            long t = time(o);
            if (t < since || t > until) continue;
            if (skipped++ < offset) continue;
            if (data.length() == limit) break;
            data.put(select(o, params.get("fields")));
        }
        // The answer holds only data, with no paging object of cursors or next and previous links
        // as the Graph API adds to edge results, so a caller that follows paging.next finds
        // nothing to follow here.
        return new JSONObject().put("data", data);
    }

    /** The object cut to the asked fields; a field naming an edge is expanded with its modifiers. */
    private JSONObject select(JSONObject o, String fields) throws JSONException {
        if (fields == null || fields.isEmpty()) return o;
        JSONObject out = new JSONObject();
        String id = o.optString("id");
        if (o.has("id")) out.put("id", o.get("id"));
        for (String spec : split(fields)) {
            String name = spec.split("[.(]", 2)[0];
            if (o.has(name)) {
                out.put(name, o.get(name));
                continue;
            }
            List<JSONObject> items = id.isEmpty() ? null : items(id, name, null);
            if (items == null || items.isEmpty()) continue;
            Map<String, String> params = new HashMap<String, String>();
            for (String m : spec.substring(name.length()).split("\\.(?![^(]*\\))")) {
                int open = m.indexOf('(');
                if (open > 0 && m.endsWith(")")) params.put(m.substring(0, open), m.substring(open + 1, m.length() - 1));
            }
            out.put(name, page(items, params));
        }
        return out;
    }

    /** Splits a fields list at the commas outside parentheses. */
    private static List<String> split(String fields) {
        List<String> out = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                out.add(fields.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(fields.substring(start).trim());
        return out;
    }

    private Object write(List<String> path, Map<String, String> params, Map<String, byte[]> files) throws Exception {
        String id = path.get(0);
        if (path.size() == 1 && id.startsWith("notif_")) {
            String[] parts = id.split("_", 3);
            if (parts.length < 3 || !edge(parts[1], "notifications").contains(parts[2])) return null;
            objects.get(parts[2]).put("unread", !"false".equals(params.get("unread")) && !"0".equals(params.get("unread")));
            return Boolean.TRUE;
        }
        if (path.size() != 2 || !objects.containsKey(id)) return null;
        String edge = path.get(1);
        JSONObject from = new JSONObject().put("id", me).put("name", objects.get(me).optString("name"));
        String now = stamp(System.currentTimeMillis());
        if (edge.equals("likes")) {
            link(id, "likes", me);
            return Boolean.TRUE;
        }
        if (edge.equals("comments")) {
            JSONObject c = new JSONObject().put("id", id + "_" + ids.incrementAndGet()).put("from", from)
                    .put("message", params.get("message")).put("created_time", now).put("like_count", 0).put("user_likes", false);
            put(c);
            link(id, "comments", c.getString("id"));
            return new JSONObject().put("id", c.getString("id"));
        }
        if (edge.equals("feed") || edge.equals("links")) {
            String n = String.valueOf(ids.incrementAndGet());
            JSONObject post = new JSONObject().put("id", id + "_" + n).put("from", from)
                    .put("created_time", now).put("updated_time", now).put("type", edge.equals("links") || params.containsKey("link") ? "link" : "status");
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getKey().equals("access_token")) continue;
                // A place is stored as an object with only its id, whereas the Graph API gives a
                // post's place with its name and location as well.
                post.put(p.getKey(), p.getKey().equals("place") ? new JSONObject().put("id", p.getValue()) : p.getValue());
            }
            put(post);
            link(id, "feed", post.getString("id"));
            return new JSONObject().put("id", edge.equals("links") ? n : post.getString("id"));
        }
        if (edge.equals("albums")) {
            JSONObject album = new JSONObject().put("id", String.valueOf(ids.incrementAndGet())).put("from", from)
                    .put("name", params.get("name")).put("description", params.get("message")).put("count", 0)
                    .put("created_time", now).put("updated_time", now);
            put(album);
            link(id, "albums", album.getString("id"));
            return new JSONObject().put("id", album.getString("id"));
        }
        if (edge.equals("photos") || edge.equals("videos")) {
            if (files.isEmpty()) return null;
            byte[] content = files.values().iterator().next();
            JSONObject m = new JSONObject().put("id", String.valueOf(ids.incrementAndGet())).put("from", from)
                    .put("created_time", now).put("updated_time", now).put("source", base() + "/media/" + ids.get());
            media.put(m.getString("id"), content);
            if (edge.equals("photos")) {
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
                if (image != null) m.put("width", image.getWidth()).put("height", image.getHeight());
                if (params.containsKey("message")) m.put("name", params.get("message"));
            } else {
                m.put("title", params.get("title")).put("description", params.get("description")).put("picture", m.getString("source"));
            }
            put(m);
            if (edge.equals("videos")) link(me, "videos", m.getString("id"));
            JSONObject post = new JSONObject().put("id", id + "_" + ids.incrementAndGet()).put("from", from)
                    .put("created_time", now).put("updated_time", now).put("type", edge.equals("photos") ? "photo" : "video")
                    .put("object_id", m.getString("id")).put("message", params.containsKey("message") ? params.get("message") : params.get("description"));
            put(post);
            link(id, "feed", post.getString("id"));
            return new JSONObject().put("id", m.getString("id")).put("post_id", post.getString("id"));
        }
        return null;
    }

    private static void readForm(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        byte[] body = StubHttp.body(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            params.putAll(StubHttp.query(new String(body, "UTF-8")));
            return;
        }
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (headers.contains("filename=")) files.put(name, value.getBytes("ISO-8859-1"));
            else params.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
        }
    }

    private static void error(HttpExchange ex, int status, String type, String message) throws Exception {
        // Every error carries code 100 whatever its type, while the Graph API gives other codes
        // for other errors, such as 190 for an invalid or expired access token.
        JSONObject e = new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", 100));
        StubHttp.send(ex, status, "application/json", e.toString().getBytes("UTF-8"));
    }

    private static long time(JSONObject o) {
        String t = o.optString("created_time", o.optString("updated_time", ""));
        try {
            return format().parse(t).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String stamp(long millis) {
        return format().format(new Date(millis));
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
