/*
 * Stand-in for the Picasa Web Albums GData v2 server (picasaweb.google.com), answering from what
 * a test gave it (addUser, addAlbum, addPhoto, addComment) and what was posted, in memory:
 *   GET  /data/feed/api/user/<u>                                   albums feed (user profile in the feed head)
 *   GET  /data/feed/api/user/<u>/albumid/<a>?start-index&max-results  photos and videos feed
 *   GET  /data/feed/api/user/<u>/albumid/<a>/photoid/<p>?kind=comment comments feed
 *   POST /data/feed/api/user/<u>/albumid/<a>/photoid/<p>            Atom comment entry, 201
 *   POST /data/feed/api/user/<u>/albumid/<a>                        image/video bytes, Slug = title, 201
 *   GET  /data/entry/api/user/<u>/albumid/<a>/photoid/<p>           one photo entry
 *   GET  /data/media/<p>[?s=<size>]                                 the content, or a scaled JPEG thumbnail
 * Requests under /data/feed and /data/entry need "Authorization: OAuth <token>" with a token
 * given to addUser; user "default" is the token's user. Bound to 127.0.0.1 on a free port;
 * point the code at it with the system property host.picasaweb.google.com = base().
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class PicasaServer {
    private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
            + " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
            + " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'";
    private static final String KIND = "<category scheme='http://schemas.google.com/g/2005#kind'"
            + " term='http://schemas.google.com/photos/2007#";

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(5000000000000000000L + System.currentTimeMillis());
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();

    private static final class User {
        String id;
        String nickname;
        final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    }

    private static final class Album {
        String id;
        String title;
        String access;
        String type;
        long published;
        long updated;
        final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
    }

    private static final class Photo {
        String id;
        String title;
        String mime;
        byte[] content;
        int width;
        int height;
        long published;
        Album album;
        final List<String[]> comments = new ArrayList<String[]>(); // id, author id, text, published
    }

    public PicasaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (RuntimeException | IOException e) {
                StubHttp.send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /** The base URL to use instead of https://picasaweb.google.com. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A user and the OAuth token that the user's requests carry. */
    public synchronized void addUser(String userId, String nickname, String token) {
        User user = users.containsKey(userId) ? users.get(userId) : new User();
        user.id = userId;
        user.nickname = nickname;
        users.put(userId, user);
        tokens.put(token, userId);
    }

    /** An album (access "public", "protected" or "private"; type e.g. "Buzz", or null); its id. */
    public synchronized String addAlbum(String userId, String title, String access, String albumType) {
        Album album = new Album();
        album.id = String.valueOf(ids.incrementAndGet());
        album.title = title;
        album.access = access;
        album.type = albumType;
        album.published = album.updated = System.currentTimeMillis();
        user(userId).albums.put(album.id, album);
        return album.id;
    }

    /** A photo, or a video when the type is video/*; its id. */
    public synchronized String addPhoto(String userId, String albumId, String title, String mimeType, byte[] content) {
        Album album = user(userId).albums.get(albumId);
        if (album == null) {
            throw new IllegalArgumentException("No album " + albumId);
        }
        Photo photo = new Photo();
        photo.id = String.valueOf(ids.incrementAndGet());
        photo.title = title;
        photo.mime = mimeType;
        photo.content = content;
        photo.album = album;
        photo.published = album.updated = System.currentTimeMillis();
        try {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
            if (image != null) {
                photo.width = image.getWidth();
                photo.height = image.getHeight();
            }
        } catch (IOException e) {
            // no image: the size stays 0
        }
        album.photos.put(photo.id, photo);
        return photo.id;
    }

    /** A comment by authorId on a photo of userId; its id. */
    public synchronized String addComment(String userId, String albumId, String photoId, String authorId, String text) {
        Photo photo = photo(userId, albumId, photoId);
        if (photo == null) {
            throw new IllegalArgumentException("No photo " + photoId);
        }
        String id = String.valueOf(ids.incrementAndGet());
        photo.comments.add(new String[] {id, authorId, text, String.valueOf(System.currentTimeMillis())});
        return id;
    }

    private User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userId);
        }
        return user;
    }

    private Photo photo(String userId, String albumId, String photoId) {
        User user = users.get(userId);
        Album album = user == null ? null : user.albums.get(albumId);
        return album == null ? null : album.photos.get(photoId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery());
        if (p.length == 3 && p[0].equals("data") && p[1].equals("media")) {
            media(ex, p[2], q.get("s"));
            return;
        }
        if (p.length < 5 || !p[0].equals("data") || !p[2].equals("api") || !p[3].equals("user")
                || (!p[1].equals("feed") && !p[1].equals("entry"))) {
            text(ex, 404, "Not found");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String caller = auth == null ? null : tokens.get(auth.replaceFirst("^(OAuth|Bearer) ", ""));
        if (caller == null) {
            text(ex, 401, "Token invalid - Invalid token: Token not found");
            return;
        }
        User user = users.get(p[4].equals("default") ? caller : p[4]);
        Album album = user != null && p.length >= 7 && p[5].equals("albumid") ? user.albums.get(p[6]) : null;
        Photo photo = album != null && p.length == 9 && p[7].equals("photoid") ? album.photos.get(p[8]) : null;
        int thumb = size(q.get("thumbsize"), 160);
        boolean post = ex.getRequestMethod().equals("POST");
        if (user == null || (p.length >= 7 && album == null) || (p.length >= 9 && photo == null)
                || (p.length != 5 && p.length != 7 && p.length != 9)) {
            text(ex, 404, user == null ? "Unknown user." : album == null ? "No album found." : "Photo not found");
        } else if (p[1].equals("entry")) {
            if (photo == null || post) {
                text(ex, 400, "Only photo entries are served");
            } else {
                xml(ex, 200, photoEntry(user, photo, thumb, true));
            }
        } else if (p.length == 5 && !post) {
            xml(ex, 200, albumsFeed(user, thumb));
        } else if (p.length == 7 && !post) {
            xml(ex, 200, photosFeed(user, album, thumb, size(q.get("start-index"), 1), size(q.get("max-results"), 1000)));
        } else if (p.length == 7) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!caller.equals(user.id)) {
                text(ex, 403, "Not your album");
            } else if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
                text(ex, 400, "Content-Type must be an image or video type");
            } else {
                String slug = ex.getRequestHeaders().getFirst("Slug");
                String id = addPhoto(user.id, album.id, slug != null ? slug : "Untitled",
                        type.split(";")[0].trim(), StubHttp.body(ex));
                xml(ex, 201, photoEntry(user, album.photos.get(id), thumb, true));
            }
        } else if (!post) {
            xml(ex, 200, commentsFeed(user, photo));
        } else {
            String content = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(StubHttp.body(ex)))
                        .getDocumentElement().getElementsByTagName("content");
                content = nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
            } catch (Exception e) {
                content = null;
            }
            if (content == null || content.trim().isEmpty()) {
                text(ex, 400, "Comment content missing");
            } else {
                addComment(user.id, album.id, photo.id, caller, content);
                xml(ex, 201, commentEntry(user, photo, photo.comments.get(photo.comments.size() - 1), true));
            }
        }
    }

    // ---- XML

    private String albumsFeed(User user, int thumb) {
        long bytes = 0;
        StringBuilder entries = new StringBuilder();
        for (Album album : user.albums.values()) {
            for (Photo photo : album.photos.values()) {
                bytes += photo.content.length;
            }
            Photo cover = album.photos.isEmpty() ? null : album.photos.values().iterator().next();
            String coverUrl = cover != null ? media(cover) : base() + "/data/media/none";
            entries.append("<entry><id>").append(base()).append("/data/entry/user/").append(user.id)
                    .append("/albumid/").append(album.id).append("</id>")
                    .append(dates(album.published, album.updated)).append(KIND).append("album'/>")
                    .append(el("title", album.title)).append("<summary type='text'/>").append(el("rights", album.access))
                    .append(links(albumFeed(user, album), base() + "/" + user.id + "/" + album.id,
                            base() + "/data/entry/api/user/" + user.id + "/albumid/" + album.id))
                    .append(author(user)).append(albumInfo(user, album))
                    .append("<media:group><media:content url='").append(esc(coverUrl))
                    .append("' type='image/jpeg' medium='image'/>").append(el("media:credit", user.nickname))
                    .append("<media:description type='plain'/><media:keywords/><media:thumbnail url='")
                    .append(esc(coverUrl + "?s=" + thumb)).append("' height='").append(thumb).append("' width='")
                    .append(thumb).append("'/>").append(el("media:title", album.title)).append("</media:group></entry>");
        }
        return "<feed" + NAMESPACES + "><id>" + base() + "/data/feed/user/" + user.id + "</id>"
                + el("updated", time(System.currentTimeMillis())) + KIND + "user'/>" + el("title", user.id)
                + links(base() + "/data/feed/api/user/" + user.id, base() + "/" + user.id,
                        base() + "/data/feed/api/user/" + user.id)
                + author(user) + search(user.albums.size(), 1, user.albums.size()) + el("gphoto:user", user.id)
                + el("gphoto:nickname", user.nickname) + el("gphoto:quotalimit", "1073741824")
                + el("gphoto:quotacurrent", String.valueOf(bytes)) + el("gphoto:maxPhotosPerAlbum", "2000")
                + entries + "</feed>";
    }

    private String photosFeed(User user, Album album, int thumb, int start, int max) {
        List<Photo> photos = new ArrayList<Photo>(album.photos.values());
        StringBuilder entries = new StringBuilder();
        for (int i = Math.max(1, start) - 1; i < photos.size() && i < start - 1 + max; i++) {
            entries.append(photoEntry(user, photos.get(i), thumb, false));
        }
        return "<feed" + NAMESPACES + "><id>" + albumFeed(user, album).replace("/api/", "/") + "</id>"
                + el("updated", time(album.updated)) + KIND + "album'/>" + el("title", album.title)
                + el("rights", album.access) + links(albumFeed(user, album), base() + "/" + user.id + "/" + album.id,
                        albumFeed(user, album))
                + author(user) + search(photos.size(), start, max) + albumInfo(user, album)
                + el("gphoto:allowPrints", "true") + el("gphoto:allowDownloads", "true") + entries + "</feed>";
    }

    private String commentsFeed(User user, Photo photo) {
        StringBuilder entries = new StringBuilder();
        for (String[] comment : photo.comments) {
            entries.append(commentEntry(user, photo, comment, false));
        }
        String feed = albumFeed(user, photo.album) + "/photoid/" + photo.id;
        return "<feed" + NAMESPACES + "><id>" + feed.replace("/api/", "/") + "</id>"
                + el("updated", time(photo.published)) + KIND + "photo'/>" + el("title", photo.title)
                + links(feed, base() + "/" + user.id + "/" + photo.album.id + "#" + photo.id, feed)
                + search(photo.comments.size(), 1, photo.comments.size()) + el("gphoto:id", photo.id)
                + el("gphoto:albumid", photo.album.id) + el("gphoto:user", user.id)
                + el("gphoto:nickname", user.nickname) + el("gphoto:commentCount", String.valueOf(photo.comments.size()))
                + entries + "</feed>";
    }

    private String photoEntry(User user, Photo photo, int thumb, boolean root) {
        boolean video = photo.mime.startsWith("video/");
        String url = media(photo);
        String self = base() + "/data/entry/api/user/" + user.id + "/albumid/" + photo.album.id + "/photoid/" + photo.id;
        double scale = photo.width > 0 ? Math.min(1.0, (double) thumb / Math.max(photo.width, photo.height)) : 1.0;
        int tw = photo.width > 0 ? (int) Math.round(photo.width * scale) : thumb;
        int th = photo.height > 0 ? (int) Math.round(photo.height * scale) : thumb;
        return "<entry" + (root ? NAMESPACES : "") + "><id>" + self.replace("/api/", "/") + "</id>"
                + dates(photo.published, photo.published) + KIND + "photo'/>" + el("title", photo.title)
                + "<summary type='text'/><content type='" + esc(photo.mime) + "' src='" + esc(url) + "'/>"
                + links(albumFeed(user, photo.album) + "/photoid/" + photo.id,
                        base() + "/" + user.id + "/" + photo.album.id + "#" + photo.id, self)
                + el("gphoto:id", photo.id) + el("gphoto:albumid", photo.album.id) + el("gphoto:access", photo.album.access)
                + el("gphoto:width", String.valueOf(photo.width)) + el("gphoto:height", String.valueOf(photo.height))
                + el("gphoto:size", String.valueOf(photo.content.length))
                + el("gphoto:timestamp", String.valueOf(photo.published)) + el("gphoto:commentingEnabled", "true")
                + el("gphoto:commentCount", String.valueOf(photo.comments.size()))
                + (video ? el("gphoto:videostatus", "final") : "")
                + "<media:group><media:content url='" + esc(url) + "' height='" + photo.height + "' width='"
                + photo.width + "' type='" + esc(photo.mime) + "' medium='" + (video ? "video" : "image") + "'/>"
                + el("media:credit", user.nickname) + "<media:description type='plain'/><media:keywords/>"
                + "<media:thumbnail url='" + esc(url + "?s=" + thumb) + "' height='" + th + "' width='" + tw + "'/>"
                + el("media:title", photo.title) + "</media:group></entry>";
    }

    private String commentEntry(User user, Photo photo, String[] comment, boolean root) {
        User author = users.get(comment[1]);
        String nickname = author != null ? author.nickname : comment[1];
        String self = base() + "/data/entry/api/user/" + user.id + "/albumid/" + photo.album.id + "/photoid/"
                + photo.id + "/commentid/" + comment[0];
        return "<entry" + (root ? NAMESPACES : "") + "><id>" + self.replace("/api/", "/") + "</id>"
                + dates(Long.parseLong(comment[3]), Long.parseLong(comment[3])) + KIND + "comment'/>"
                + el("title", nickname) + el("content", comment[2])
                + "<link rel='self' type='application/atom+xml' href='" + esc(self) + "'/>"
                + "<author>" + el("name", nickname) + el("uri", base() + "/" + comment[1])
                + el("gphoto:user", comment[1]) + el("gphoto:nickname", nickname) + "</author>"
                + el("gphoto:id", comment[0]) + el("gphoto:photoid", photo.id) + "</entry>";
    }

    private String albumInfo(User user, Album album) {
        return el("gphoto:id", album.id) + el("gphoto:name", album.title.replaceAll("[^A-Za-z0-9]", ""))
                + el("gphoto:access", album.access) + el("gphoto:timestamp", String.valueOf(album.published))
                + el("gphoto:numphotos", String.valueOf(album.photos.size())) + el("gphoto:user", user.id)
                + el("gphoto:nickname", user.nickname) + (album.type != null ? el("gphoto:albumType", album.type) : "");
    }

    private String albumFeed(User user, Album album) {
        return base() + "/data/feed/api/user/" + user.id + "/albumid/" + album.id;
    }

    private String media(Photo photo) {
        return base() + "/data/media/" + photo.id;
    }

    private static String links(String feed, String alternate, String self) {
        return "<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='" + esc(feed) + "'/>"
                + "<link rel='alternate' type='text/html' href='" + esc(alternate) + "'/>"
                + "<link rel='self' type='application/atom+xml' href='" + esc(self) + "'/>";
    }

    private String author(User user) {
        return "<author>" + el("name", user.nickname) + el("uri", base() + "/" + user.id) + "</author>";
    }

    private static String search(int total, int start, int perPage) {
        return el("openSearch:totalResults", String.valueOf(total)) + el("openSearch:startIndex", String.valueOf(start))
                + el("openSearch:itemsPerPage", String.valueOf(perPage));
    }

    private static String dates(long published, long updated) {
        return el("published", time(published)) + el("updated", time(updated));
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String el(String tag, String text) {
        String type = tag.equals("title") || tag.equals("rights") || tag.equals("content") ? " type='text'"
                : tag.startsWith("media:title") ? " type='plain'" : "";
        return text == null ? "" : "<" + tag + type + ">" + esc(text) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    private static int size(String value, int fallback) {
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? fallback : Integer.parseInt(digits);
    }

    // ---- replies

    private void media(HttpExchange ex, String photoId, String size) throws IOException {
        Photo found = null;
        for (User user : users.values()) {
            for (Album album : user.albums.values()) {
                found = found != null ? found : album.photos.get(photoId);
            }
        }
        byte[] thumb = found != null && size != null ? StubHttp.thumbnail(found.content, size(size, 160)) : null;
        if (found == null || (size != null && thumb == null)) {
            text(ex, 404, "Not found");
        } else {
            StubHttp.send(ex, 200, thumb != null ? "image/jpeg" : found.mime, thumb != null ? thumb : found.content);
        }
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        StubHttp.send(ex, status, "application/atom+xml; charset=UTF-8",
                ("<?xml version='1.0' encoding='UTF-8'?>" + body).getBytes("UTF-8"));
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        StubHttp.send(ex, status, "text/plain; charset=UTF-8", body.getBytes("UTF-8"));
    }
}
