/*
 * Stand-in for the au Cloud photo API server (au-cloud-api.auone.jp): the JSON REST calls on
 * /v1/service and /v2/service (method=auone.photoapi.*: album.getList, album.getMedia,
 * album.create, album.addMedia, people.getUploadStatus, people.getPhotos, people.getVideos,
 * media.getInfo, media.getExif, media.download, media.upload), in memory, from the albums and
 * media the run gives it and the ones it is sent. media.download answers multipart/mixed: a JSON
 * part, then the media (or its JPEG thumbnail, thumb_size small/medium/large) with its size as
 * "Content-Length:n". A request whose Bearer token the run did not allow answers error 201. Bound to 127.0.0.1 on a free port; property host.au-cloud-api.auone.jp = base().
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class AuCloudServer {
    private static final String BOUNDARY = "__boundary_au_smart_cloud__";
    private static final int PEOPLE_PAGE_SIZE = 100;

    private static class Media {
        String id, title, time;
        byte[] data;
    }

    private static class Album {
        String id, title, time;
        final List<String> media = new ArrayList<String>();
    }

    private final HttpServer server;
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, Media> media = new LinkedHashMap<String, Media>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private long quota = 1L << 30;
    private int nextId = 1;

    public AuCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    reply(ex, fail(1901, e.toString()));
                }
            }
        };
        server.createContext("/v1/service", handler);
        server.createContext("/v2/service", handler);
        server.start();
    }

    /** The base URL to use instead of the given host. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void allowToken(String token) {
        tokens.add(token);
    }

    public synchronized void setQuota(long bytes) {
        quota = bytes;
    }

    /** Stores a media item as if it had been uploaded; returns its id. */
    public synchronized String addMedia(String title, byte[] data) {
        Media m = new Media();
        m.id = "m" + nextId++;
        m.title = title;
        m.data = data;
        m.time = now();
        media.put(m.id, m);
        return m.id;
    }

    /** Creates an album holding the given media; returns its id. */
    public synchronized String addAlbum(String title, String... mediaIds) {
        Album a = new Album();
        a.id = "a" + nextId++;
        a.title = title;
        a.time = now();
        for (String id : mediaIds) {
            a.media.add(id);
        }
        albums.put(a.id, a);
        return a.id;
    }

    /** The ids of the media in an album, or null for an unknown album. */
    public synchronized List<String> albumMedia(String albumId) {
        Album a = albums.get(albumId);
        return a == null ? null : new ArrayList<String>(a.media);
    }

    /** The id of the album with this title, or null. */
    public synchronized String albumId(String title) {
        for (Album a : albums.values()) {
            if (a.title.equals(title)) {
                return a.id;
            }
        }
        return null;
    }

    /** The data of the media item with this title, or null. */
    public synchronized byte[] mediaData(String title) {
        for (Media m : media.values()) {
            if (m.title.equals(title)) {
                return m.data;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private synchronized void serve(HttpExchange ex) throws Exception {
        Map<String, String> p = StubHttp.query(ex.getRequestURI().getRawQuery());
        Media upload = null;
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = StubHttp.body(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                upload = formData(body, type.substring(type.indexOf("boundary=") + 9).trim(), p);
            } else {
                p.putAll(StubHttp.query(new String(body, "UTF-8")));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(ex, fail(201, "invalid token"));
            return;
        }
        String method = String.valueOf(p.get("method")).replace("auone.photoapi.", "");
        JSONObject r = new JSONObject();
        if (method.equals("album.getList")) {
            page(r, "album_list", new ArrayList<Object>(albums.values()), p, 100);
        } else if (method.equals("album.getMedia")) {
            Album a = albums.get(p.get("album_id"));
            if (a == null) {
                reply(ex, fail(1001, "no such album"));
                return;
            }
            page(r, "media_list", mediaOf(a.media), p, 100);
        } else if (method.equals("album.create")) {
            String id = addAlbum(p.get("album_name"));
            r.put("album", new JSONObject().put("album_id", id));
        } else if (method.equals("album.addMedia")) {
            Album a = albums.get(p.get("album_id"));
            if (a == null || !media.containsKey(p.get("media_id"))) {
                reply(ex, fail(1001, "no such album or media"));
                return;
            }
            if (!a.media.contains(p.get("media_id"))) {
                a.media.add(p.get("media_id"));
            }
        } else if (method.equals("people.getUploadStatus")) {
            long used = 0;
            for (Media m : media.values()) {
                used += m.data.length;
            }
            r.put("total_quota", quota).put("used_quota", used);
        } else if (method.equals("people.getPhotos") || method.equals("people.getVideos")) {
            String kind = method.equals("people.getPhotos") ? "image/" : "video/";
            List<Object> list = new ArrayList<Object>();
            for (Media m : media.values()) {
                if (mimeType(m.title).startsWith(kind)) {
                    list.add(m);
                }
            }
            page(r, kind.equals("image/") ? "photo_list" : "video_list", list, p, PEOPLE_PAGE_SIZE);
        } else if (method.equals("media.upload") && upload != null) {
            media.put(upload.id, upload);
            r.put("media_list", new JSONArray().put(json(upload, false)));
        } else if (method.startsWith("media.")) {
            Media m = media.get(p.get("media_id"));
            if (m == null) {
                reply(ex, fail(1001, "no such media"));
                return;
            }
            if (method.equals("media.download")) {
                download(ex, m, p.get("thumb_size"));
                return;
            } else if (method.equals("media.getInfo") || method.equals("media.getExif")) {
                r.put("media_list", new JSONArray().put(json(m, method.equals("media.getExif"))));
            } else {
                reply(ex, fail(1001, "unknown method " + method));
                return;
            }
        } else {
            reply(ex, fail(1001, "unknown method " + method));
            return;
        }
        reply(ex, new JSONObject().put("stat", "ok").put("response", r));
    }

    private List<Object> mediaOf(List<String> ids) {
        List<Object> list = new ArrayList<Object>();
        for (String id : ids) {
            list.add(media.get(id));
        }
        return list;
    }

    /** One page (from 1) of the list under key, with its count and has_next_page. */
    private void page(JSONObject r, String key, List<Object> all, Map<String, String> p, int perPage)
            throws JSONException {
        if (p.containsKey("per_page")) {
            perPage = Integer.parseInt(p.get("per_page"));
        }
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            Object o = all.get(i);
            list.put(o instanceof Media ? json((Media) o, false) : json((Album) o));
        }
        r.put(key, list).put(key + "_count", list.length()).put("has_next_page", page * perPage < all.size() ? 1 : 0);
    }

    private JSONObject json(Album a) throws JSONException {
        return new JSONObject().put("album_id", a.id).put("album_title", a.title)
                .put("album_create_time", a.time).put("album_update_time", a.time)
                .put("cover_media_id", a.media.isEmpty() ? JSONObject.NULL : a.media.get(0));
    }

    private JSONObject json(Media m, boolean exif) throws JSONException {
        JSONObject o = new JSONObject().put("media_id", m.id).put("media_title", m.title)
                .put("media_create_time", m.time).put("media_update_time", m.time)
                .put("media_data_file_name", m.title);
        if (exif) {
            JSONObject info = new JSONObject().put("mime_type", mimeType(m.title));
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(m.data));
                if (image != null) {
                    info.put("width", String.valueOf(image.getWidth())).put("height", String.valueOf(image.getHeight()));
                }
            } catch (IOException e) {
                // no image: no size
            }
            info.put("orientation", String.valueOf(orientation(m.data)));
            o.put("base_exif_info", info);
        }
        return o;
    }

    private void download(HttpExchange ex, Media m, String thumbSize) throws Exception {
        byte[] data = m.data;
        String type = mimeType(m.title);
        if (thumbSize != null) {
            int max = thumbSize.equals("small") ? 128 : thumbSize.equals("medium") ? 640 : thumbSize.equals("large") ? 1280 : -1;
            data = max < 0 ? null : StubHttp.thumbnail(m.data, max);
            if (data == null) {
                reply(ex, fail(1001, "no thumbnail of size " + thumbSize));
                return;
            }
            type = "image/jpeg";
        }
        byte[] json = new JSONObject().put("stat", "ok").put("response",
                new JSONObject().put("media_list", new JSONArray().put(json(m, false)))).toString().getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length:" + json.length
                + "\r\n\r\n").getBytes("UTF-8"));
        out.write(json);
        out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\n"
                + "Content-Length:" + data.length + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        StubHttp.send(ex, 200, "multipart/mixed; boundary=" + BOUNDARY, out.toByteArray());
    }

    /** The fields of a multipart/form-data upload into p; the media_data part becomes a new Media. */
    private Media formData(byte[] body, String boundary, Map<String, String> p) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
        Media upload = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
            byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            int n = headers.indexOf("name=\"") + 6;
            String name = headers.substring(n, headers.indexOf('"', n));
            if (name.equals("media_data")) {
                upload = new Media();
                upload.id = "m" + nextId++;
                upload.data = value;
                upload.time = now();
            } else {
                p.put(name, new String(value, "UTF-8"));
            }
            start = next;
        }
        if (upload != null) {
            upload.title = p.get("media_title");
        }
        return upload;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The EXIF orientation tag (0x0112) of a JPEG, 1 when it has none. */
    static int orientation(byte[] d) {
        int i = 2;
        while (d.length > 4 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && i + 4 <= d.length && (d[i] & 0xff) == 0xff) {
            int marker = d[i + 1] & 0xff;
            int length = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            if (marker == 0xe1 && i + 10 <= d.length && new String(d, i + 4, 4).equals("Exif")) {
                int tiff = i + 10;
                boolean little = d[tiff] == 'I';
                int ifd = tiff + read(d, tiff + 4, 4, little);
                int entries = read(d, ifd, 2, little);
                for (int e = 0; e < entries; e++) {
                    int entry = ifd + 2 + e * 12;
                    if (read(d, entry, 2, little) == 0x0112) {
                        return read(d, entry + 8, 2, little);
                    }
                }
                return 1;
            }
            if (marker == 0xda) {
                break;
            }
            i += 2 + length;
        }
        return 1;
    }

    private static int read(byte[] d, int at, int n, boolean little) {
        int v = 0;
        for (int k = 0; k < n; k++) {
            int b = d[at + (little ? n - 1 - k : k)] & 0xff;
            v = (v << 8) | b;
        }
        return v;
    }

    private static String mimeType(String title) {
        String ext = title.substring(title.lastIndexOf('.') + 1).toLowerCase();
        String[][] types = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mov", "video/quicktime"}, {"webm", "video/webm"}};
        for (String[] type : types) {
            if (type[0].equals(ext)) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("stat", "fail").put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, JSONObject body) throws IOException {
        StubHttp.send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
    }
}
