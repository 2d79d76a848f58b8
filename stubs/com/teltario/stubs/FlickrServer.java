/*
 * Stand-in server for Flickr (www.flickr.com, api.flickr.com, up.flickr.com and the static photo
 * host): the OAuth 1.0a paths /services/oauth/request_token, /authorize (grants the sign-in user,
 * OAuth1StubServer) and /access_token (answering user_nsid, username, fullname), the REST JSON
 * methods at /services/rest that the app calls (people.getInfo/getPhotos, contacts.getList,
 * photos.getInfo/getSizes, photos.comments.getList/addComment, photosets.getList/getInfo/
 * getPhotos, photosets.comments.addComment), the upload at /services/upload/ and the photo bytes
 * under /<server>/<id>_... . It answers from the users, contacts, photosets, photos and comments a
 * test gave it and from what was posted; REST calls not signed with a granted access token get
 * code 98. A user's nsid is the number given + "@N01". Bound to 127.0.0.1 on a free port; point
 * the host.www.flickr.com, host.api.flickr.com, host.up.flickr.com and host.staticflickr.com
 * properties at base().
 */
package com.teltario.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FlickrServer extends OAuth1StubServer {
    static class User {
        long id;
        String username;
        String realname;
        String location;
        final Map<Long, boolean[]> contacts = new LinkedHashMap<Long, boolean[]>(); // friend, family
    }

    static class Photo {
        String id;
        long owner;
        String title;
        String mime;
        byte[] content;
        int width;
        int height;
        long posted;
        final List<String[]> comments = new ArrayList<String[]>(); // id, author nsid, text, seconds
    }

    static class Photoset {
        String id;
        long owner;
        String title;
        String description;
        long created;
        long updated;
        final List<String> photos = new ArrayList<String>();
        final List<String[]> comments = new ArrayList<String[]>();
    }

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
    private final Map<String, Photoset> photosets = new LinkedHashMap<String, Photoset>();
    private long nextId = 7200000000L;

    public FlickrServer(String consumerKey, String consumerSecret) throws IOException {
        super(consumerKey, consumerSecret, "/services/oauth/request_token", "/services/oauth/access_token",
                "/services/oauth/authorize");
    }

    /** Points the Flickr hosts at this server. */
    public void setHostProperties() {
        for (String host : new String[] {"www.flickr.com", "api.flickr.com", "up.flickr.com", "staticflickr.com"}) {
            System.setProperty("host." + host, base());
        }
    }

    public static String nsid(long user) {
        return user + "@N01";
    }

    public synchronized void addUser(long id, String username, String realname, String location) {
        User u = new User();
        u.id = id;
        u.username = username;
        u.realname = realname;
        u.location = location;
        users.put(id, u);
    }

    public synchronized void addContact(long user, long contact, boolean friend, boolean family) {
        users.get(user).contacts.put(contact, new boolean[] {friend, family});
    }

    /** A photoset of the user; its id. */
    public synchronized String addPhotoset(long user, String title, String description) {
        Photoset s = new Photoset();
        s.id = String.valueOf(++nextId);
        s.owner = user;
        s.title = title;
        s.description = description;
        s.created = s.updated = System.currentTimeMillis() / 1000L;
        photosets.put(s.id, s);
        return s.id;
    }

    /** A photo (or a video, for a video/* type) of the user, in the photoset if one is named; its id. */
    public synchronized String addPhoto(long user, String photosetId, String title, String mime, byte[] content) {
        Photo p = new Photo();
        p.id = String.valueOf(++nextId);
        p.owner = user;
        p.title = title;
        p.mime = mime;
        p.content = content;
        p.posted = System.currentTimeMillis() / 1000L;
        try {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
            if (image != null) {
                p.width = image.getWidth();
                p.height = image.getHeight();
            }
        } catch (IOException e) {
            // not an image: the size stays 0
        }
        photos.put(p.id, p);
        if (photosetId != null) {
            Photoset s = photosets.get(photosetId);
            s.photos.add(p.id);
            s.updated = p.posted;
        }
        return p.id;
    }

    /** A comment by the author on the photo; its id. */
    public synchronized String addComment(String photoId, long author, String text) {
        return comment(photos.get(photoId).comments, nsid(author), text);
    }

    /** The texts of the comments on a photo or a photoset. */
    public synchronized List<String> comments(String id) {
        List<String> texts = new ArrayList<String>();
        for (String[] c : (photos.containsKey(id) ? photos.get(id).comments : photosets.get(id).comments)) {
            texts.add(c[2]);
        }
        return texts;
    }

    private String comment(List<String[]> list, String author, String text) {
        String id = String.valueOf(++nextId);
        list.add(new String[] {id, author, text, String.valueOf(System.currentTimeMillis() / 1000L)});
        return id;
    }

    @Override
    protected String accessTokenExtras(long user) {
        User u = users.get(user);
        return "&user_nsid=" + nsid(user) + "&username=" + u.username + "&fullname=" + u.realname;
    }

    @Override
    protected void api(Call c) throws IOException {
        if (c.path.equals("/services/rest") || c.path.equals("/services/rest/")) {
            String answer;
            if (c.user < 0) {
                answer = fail(98, "Invalid auth token");
            } else {
                answer = rest(c, c.get("method", ""));
            }
            json(c.exchange, 200, answer);
        } else if (c.path.startsWith("/services/upload")) {
            byte[] file = c.files.get("photo");
            String body = c.user < 0 ? "<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\"/></rsp>"
                    : file == null ? "<rsp stat=\"fail\"><err code=\"2\" msg=\"No photo specified\"/></rsp>"
                    : "<rsp stat=\"ok\"><photoid>" + addPhoto(c.user, null, c.get("title", "Untitled"),
                            file.length > 3 && file[0] == (byte) 0x89 ? "image/png" : "image/jpeg", file)
                            + "</photoid></rsp>";
            StubHttp.send(c.exchange, 200, "text/xml; charset=UTF-8", body.getBytes("UTF-8"));
        } else {
            String name = c.path.substring(c.path.lastIndexOf('/') + 1);
            Photo p = photos.get(name.split("[_.]")[0]);
            if (p == null) {
                StubHttp.send(c.exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } else {
                StubHttp.send(c.exchange, 200, p.mime, p.content);
            }
        }
    }

    private String rest(Call c, String method) {
        Photo photo = photos.get(c.get("photo_id", ""));
        Photoset set = photosets.get(c.get("photoset_id", ""));
        long userId = c.params.containsKey("user_id") ? Long.parseLong(c.get("user_id", "").split("@")[0]) : c.user;
        User user = users.get(userId);
        if (method.equals("flickr.people.getInfo")) {
            if (user == null) return fail(1, "User not found");
            int count = 0;
            for (Photo p : photos.values()) count += p.owner == userId ? 1 : 0;
            return ok("\"person\":{\"id\":" + q(nsid(userId)) + ",\"nsid\":" + q(nsid(userId)) + ",\"iconserver\":\"1\","
                    + "\"iconfarm\":0,\"username\":" + content(user.username) + ",\"realname\":" + content(user.realname)
                    + ",\"location\":" + content(user.location) + ",\"photos\":{\"count\":" + content(String.valueOf(count))
                    + "}}");
        } else if (method.equals("flickr.people.getPhotos")) {
            if (user == null) return fail(1, "User not found");
            List<Photo> list = new ArrayList<Photo>();
            for (Photo p : photos.values()) {
                if (p.owner == userId) list.add(0, p); // newest first
            }
            return ok("\"photos\":" + page(c, list, ""));
        } else if (method.equals("flickr.contacts.getList")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<Long, boolean[]> e : users.get(c.user).contacts.entrySet()) {
                User u = users.get(e.getKey());
                b.append(b.length() == 0 ? "" : ",").append("{\"nsid\":").append(q(nsid(u.id))).append(",\"username\":")
                        .append(q(u.username)).append(",\"realname\":").append(q(u.realname)).append(",\"location\":")
                        .append(q(u.location)).append(",\"iconserver\":\"1\",\"iconfarm\":0,\"friend\":")
                        .append(e.getValue()[0] ? 1 : 0).append(",\"family\":").append(e.getValue()[1] ? 1 : 0).append("}");
            }
            return ok("\"contacts\":{\"total\":" + users.get(c.user).contacts.size() + ",\"contact\":[" + b + "]}");
        } else if (method.equals("flickr.photos.getInfo")) {
            // Flickr's flickr.photos.getInfo nests title inside a _content object and gives dates
            // and owner as objects, but here it gets the same flat record that the photo lists
            // use.
            return photo == null ? fail(1, "Photo not found") : ok("\"photo\":" + photo(photo));
        } else if (method.equals("flickr.photos.getSizes")) {
            if (photo == null) return fail(1, "Photo not found");
            // Only an "Original" entry is listed, plus "Video Original" for a video, whereas
            // Flickr's flickr.photos.getSizes lists several sizes (Square, Thumbnail, Small,
            // Medium, Large and so on) for every photo.
            String source = base() + "/1/" + photo.id + "_s_o." + format(photo);
            String size = "{\"label\":\"Original\",\"width\":" + photo.width + ",\"height\":" + photo.height
                    + ",\"source\":" + q(source) + "}";
            if (photo.mime.startsWith("video/")) {
                size += ",{\"label\":\"Video Original\",\"width\":" + photo.width + ",\"height\":" + photo.height
                        + ",\"source\":" + q(base() + "/1/" + photo.id + "_v?fn=" + photo.id + "." + format(photo)
                        + "&bt=1") + "}";
            }
            return ok("\"sizes\":{\"size\":[" + size + "]}");
        } else if (method.equals("flickr.photos.comments.getList")) {
            return photo == null ? fail(1, "Photo not found") : ok("\"comments\":{\"photo_id\":" + q(photo.id)
                    + ",\"comment\":" + comments(photo.comments) + "}");
        } else if (method.equals("flickr.photos.comments.addComment")) {
            return photo == null ? fail(1, "Photo not found")
                    : ok("\"comment\":{\"id\":" + q(comment(photo.comments, nsid(c.user), c.get("comment_text", ""))) + "}");
        } else if (method.equals("flickr.photosets.comments.addComment")) {
            return set == null ? fail(1, "Photoset not found")
                    : ok("\"comment\":{\"id\":" + q(comment(set.comments, nsid(c.user), c.get("comment_text", ""))) + "}");
        } else if (method.equals("flickr.photosets.getList")) {
            StringBuilder b = new StringBuilder();
            for (Photoset s : photosets.values()) {
                if (s.owner == userId) b.append(b.length() == 0 ? "" : ",").append(photoset(s));
            }
            return ok("\"photosets\":{\"photoset\":[" + b + "]}");
        } else if (method.equals("flickr.photosets.getInfo")) {
            return set == null ? fail(1, "Photoset not found") : ok("\"photoset\":" + photoset(set));
        } else if (method.equals("flickr.photosets.getPhotos")) {
            if (set == null) return fail(1, "Photoset not found");
            List<Photo> list = new ArrayList<Photo>();
            for (String id : set.photos) list.add(photos.get(id));
            return ok("\"photoset\":" + page(c, list, "\"id\":" + q(set.id) + ",\"owner\":" + q(nsid(set.owner))
                    + ",\"ownername\":" + q(users.get(set.owner).username) + ",\"title\":" + q(set.title) + ","));
        }
        return fail(112, "Method \"" + method + "\" not found");
    }

    private String page(Call c, List<Photo> list, String head) {
        // No upper limit is applied to per_page in this stub, while Flickr caps it at 500.
        int perPage = (int) c.getLong("per_page", 100);
        int page = (int) Math.max(1, c.getLong("page", 1));
        StringBuilder b = new StringBuilder();
        for (int i = (page - 1) * perPage; i < list.size() && i < page * perPage; i++) {
            b.append(b.length() == 0 ? "" : ",").append(photo(list.get(i)));
        }
        return "{" + head + "\"page\":" + page + ",\"pages\":" + ((list.size() + perPage - 1) / perPage) + ",\"perpage\":"
                + perPage + ",\"total\":" + list.size() + ",\"photo\":[" + b + "]}";
    }

    private String photo(Photo p) {
        User owner = users.get(p.owner);
        String url = base() + "/1/" + p.id + "_s";
        // Every photo gets the fixed secret "s", server "1" and farm 1, and url_o, url_m,
        // originalformat, dateupload and the other extra fields are always present, whether or not
        // the call's extras argument asks for them. Flickr gives each photo its own secret and
        // returns these fields only when extras asks for them.
        return "{\"id\":" + q(p.id) + ",\"secret\":\"s\",\"server\":\"1\",\"farm\":1,\"title\":" + q(p.title)
                + ",\"media\":" + q(p.mime.startsWith("video/") ? "video" : "photo") + ",\"originalsecret\":\"s\""
                + ",\"originalformat\":" + q(format(p)) + ",\"o_width\":" + q(String.valueOf(p.width))
                + ",\"o_height\":" + q(String.valueOf(p.height)) + ",\"url_o\":" + q(url + "_o." + format(p))
                + ",\"url_m\":" + q(url + ".jpg") + ",\"owner\":" + q(nsid(p.owner)) + ",\"ownername\":"
                + q(owner == null ? null : owner.username) + ",\"count_comments\":" + q(String.valueOf(p.comments.size()))
                + ",\"dateupload\":" + q(String.valueOf(p.posted)) + ",\"lastupdate\":" + q(String.valueOf(p.posted)) + "}";
    }

    private String photoset(Photoset s) {
        String primary = s.photos.isEmpty() ? "" : "\"primary\":" + q(s.photos.get(0)) + ",\"secret\":\"s\","
                + "\"server\":\"1\",\"farm\":1,";
        return "{\"id\":" + q(s.id) + "," + primary + "\"owner\":" + q(nsid(s.owner)) + ",\"photos\":" + s.photos.size()
                + ",\"title\":" + content(s.title) + ",\"description\":" + content(s.description) + ",\"date_create\":"
                + q(String.valueOf(s.created)) + ",\"date_update\":" + q(String.valueOf(s.updated)) + "}";
    }

    private String comments(List<String[]> list) {
        StringBuilder b = new StringBuilder();
        for (String[] c : list) {
            User author = users.get(Long.parseLong(c[1].split("@")[0]));
            b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(q(c[0])).append(",\"author\":").append(q(c[1]))
                    .append(",\"authorname\":").append(q(author == null ? c[1] : author.username))
                    .append(",\"datecreate\":").append(q(c[3])).append(",\"_content\":").append(q(c[2])).append("}");
        }
        return "[" + b + "]";
    }

    private static String format(Photo p) {
        String sub = p.mime.substring(p.mime.indexOf('/') + 1);
        return sub.equals("jpeg") ? "jpg" : sub;
    }

    private static String content(String text) {
        return "{\"_content\":" + q(text == null ? "" : text) + "}";
    }

    private static String ok(String fields) {
        return "{" + fields + ",\"stat\":\"ok\"}";
    }

    private static String fail(int code, String message) {
        return "{\"stat\":\"fail\",\"code\":" + code + ",\"message\":" + q(message) + "}";
    }
}
