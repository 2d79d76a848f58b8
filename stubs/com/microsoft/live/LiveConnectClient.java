// Stand-in for the Live SDK's LiveConnectClient (the OneDrive REST calls). It does the work on a
// local folder named by the system property "onedrive.root" (default: onedrive under
// java.io.tmpdir), whose size limit is the property "onedrive.quota" in bytes (default 5 GiB).
// Ids are "folder." or "file." and the URL-encoded path in that folder ("folder.%2F" is the root,
// also reached as "me/skydrive"). Paths: <id>, <id>/files, <id>/shared, me/skydrive/quota,
// me/skydrive/search?q=, with ?limit=&offset= paging. Answers have the Live JSON shape (id, name,
// type, size, parent_id, created_time, updated_time, count, source, picture, images, width,
// height, title, artist, album); a file's source is its file: URL, an image size adds
// "?image=<type>". API errors come back in the answer as {"error":{"code","message"}}; an
// access token that is missing gives request_token_missing.
package com.microsoft.live;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

public class LiveConnectClient {
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "mid", "xmf", "ogg", "wav", "amr", "flac", "wma");
    private static final List<String> VIDEO = Arrays.asList("avi", "mp4", "mpeg", "mpg", "m4v", "mov", "mkv", "wmv", "3gp", "3gpp", "flv");
    /** The image sizes of a photo: type and longest side. */
    private static final String[] IMAGE_TYPES = {"thumbnail", "album", "normal", "full"};
    private static final int[] IMAGE_SIDES = {96, 176, 800, 2048};

    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveOperation get(String path) throws LiveOperationException {
        return new LiveOperation(call("GET", path, null, null));
    }

    /** Renames: the body's "name". */
    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        return new LiveOperation(call("PUT", path, body, null));
    }

    /** Creates the folder named by the body's "name" in the folder at path. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        return new LiveOperation(call("POST", path, body, null));
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        return new LiveOperation(call("DELETE", path, null, null));
    }

    public LiveOperation copy(String path, String destination) throws LiveOperationException {
        return new LiveOperation(call("COPY", path, null, destination));
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return new LiveOperation(call("MOVE", path, null, destination));
    }

    public LiveDownloadOperation download(String path) throws LiveOperationException {
        return download(path, 0);
    }

    /** Downloads a file (a source URL or <id>/content) from byte offset on. */
    public LiveDownloadOperation download(String path, long offset) throws LiveOperationException {
        try {
            File f;
            String image = null;
            if (path.startsWith("file:")) {
                URI uri = new URI(path);
                f = new File(uri.getPath());
                image = uri.getQuery() == null ? null : uri.getQuery().replace("image=", "");
            } else {
                f = file(path.endsWith("/content") ? path.substring(0, path.length() - 8) : path);
            }
            JSONObject error = session.getAccessToken() == null || session.getAccessToken().isEmpty()
                    ? error("request_token_missing", "no access token")
                    : f == null || !f.isFile() ? error("resource_not_found", path + " not found") : null;
            if (error != null) {
                throw new LiveOperationException(error.toString());
            }
            int side = image == null ? 0 : IMAGE_SIDES[Arrays.asList(IMAGE_TYPES).indexOf(image)];
            InputStream in = side > 0 ? new ByteArrayInputStream(scaled(f, side)) : new FileInputStream(f);
            long length = side > 0 ? in.available() : f.length();
            long skipped = 0;
            while (skipped < offset && skipped < length) {
                skipped += in.skip(offset - skipped);
            }
            return new LiveDownloadOperation(in, length - skipped);
        } catch (Exception e) {
            if (e instanceof LiveOperationException) {
                throw (LiveOperationException) e;
            }
            throw new LiveOperationException(e.toString(), e);
        }
    }

    /**
     * Uploads on the executor into the folder at path; Rename picks a free name. The listener is
     * called on the executor's thread, with the bytes still to send as its progress.
     */
    public LiveOperation uploadAsync(final String path, final String name, final File file,
            OverwriteOption option, final LiveUploadOperationListener listener, Object userState,
            Executor executor) {
        // The userState argument is dropped in this stub, whereas the Live SDK hands it back
        // through the operation's getUserState.
        final LiveOperation operation = new LiveOperation(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = file(path);
                    JSONObject error = session.getAccessToken() == null || session.getAccessToken().isEmpty()
                            ? error("request_token_missing", "no access token")
                            : dir == null || !dir.isDirectory() ? error("resource_not_found", path + " not found") : null;
                    if (error != null) {
                        operation.setResult(error);
                        listener.onUploadFailed(new LiveOperationException(error.toString()), operation);
                        return;
                    }
                    // The OverwriteOption is never read here, so an existing name always gets a "
                    // (n)" suffix; in the Live SDK, Overwrite replaces the file and DoNotOverwrite
                    // fails the upload.
                    File target = new File(dir, name);
                    int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
                    for (int n = 2; target.exists(); n++) {
                        target = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
                    }
                    int total = (int) file.length();
                    int done = 0;
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (operation.isCancelled()) {
                                break;
                            }
                            out.write(buf, 0, n);
                            done += n;
                            listener.onUploadProgress(total, total - done, operation);
                        }
                    }
                    if (operation.isCancelled()) {
                        target.delete();
                        return;
                    }
                    operation.setResult(item(target));
                    listener.onUploadCompleted(operation);
                } catch (Exception e) {
                    listener.onUploadFailed(new LiveOperationException(e.toString(), e), operation);
                }
            }
        });
        return operation;
    }

    private JSONObject call(String method, String path, JSONObject body, String destination) throws LiveOperationException {
        try {
            // Any non-empty token passes here, and its expiry and scopes are never checked, unlike
            // the Live service, which refuses an expired token.
            if (session.getAccessToken() == null || session.getAccessToken().isEmpty()) {
                return error("request_token_missing", "no access token");
            }
            String p = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
            Map<String, String> query = new HashMap<String, String>();
            int q = p.indexOf('?');
            if (q >= 0) {
                for (String pair : p.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
                p = p.substring(0, q);
            }
            String id = p.startsWith("me/skydrive") ? "me/skydrive" : p.indexOf('/') < 0 ? p : p.substring(0, p.indexOf('/'));
            String action = p.length() > id.length() ? p.substring(id.length() + 1) : "";
            File f = file(id);
            if (f == null || !f.exists()) {
                return error("resource_not_found", path + " not found");
            }
            if (method.equals("GET")) {
                return get(f, action, query, path);
            } else if (method.equals("DELETE")) {
                return delete(f) ? new JSONObject() : error("server_internal_error", "cannot delete " + path);
            } else if (method.equals("COPY") || method.equals("MOVE")) {
                File dir = file(destination);
                File target = dir == null ? null : new File(dir, f.getName());
                if (dir == null || !dir.isDirectory()) {
                    return error("resource_not_found", destination + " not found");
                } else if (target.exists()) {
                    return error("resource_already_exists", f.getName() + " exists");
                } else if (method.equals("COPY") && f.isDirectory()) {
                    return error("request_parameter_invalid", "folders cannot be copied");
                } else if (method.equals("COPY")) {
                    Files.copy(f.toPath(), target.toPath());
                } else if (!f.renameTo(target)) {
                    return error("server_internal_error", "cannot move " + path);
                }
                return item(target);
            }
            // Only "name" is read from the body in this stub, and a body without it is an error;
            // the Live API's PUT also updates other fields such as description.
            String name = body == null ? "" : body.optString("name");
            if (name.isEmpty() || name.contains("/")) {
                return error("request_parameter_invalid", "name is invalid");
            }
            File target = new File(method.equals("POST") ? f : f.getParentFile(), name);
            if (target.exists()) {
                return error("resource_already_exists", name + " exists");
            }
            boolean done = method.equals("POST") ? f.isDirectory() && target.mkdir() : f.renameTo(target);
            return done ? item(target) : error("request_parameter_invalid", "cannot " + method + " " + path);
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.toString(), e);
        }
    }

    private JSONObject get(File f, String action, Map<String, String> query, String path)
            throws JSONException, IOException {
        List<File> found = new ArrayList<File>();
        if (action.isEmpty()) {
            return item(f);
        } else if (action.equals("quota")) {
            long quota = Long.getLong("onedrive.quota", 5L << 30);
            return new JSONObject().put("quota", quota).put("available", quota - used(root()));
        } else if (action.equals("files")) {
            found.addAll(sorted(f));
        } else if (action.equals("search")) {
            search(f, query.containsKey("q") ? query.get("q").toLowerCase(Locale.ROOT) : "", found);
        } else if (!action.equals("shared")) {
            return error("request_url_invalid", path + " is not served");
        }
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : found.size();
        JSONArray data = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            data.put(item(found.get(i)));
        }
        return new JSONObject().put("data", data);
    }

    private static void search(File dir, String q, List<File> found) {
        for (File c : sorted(dir)) {
            if (c.getName().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(c);
            }
            if (c.isDirectory()) {
                search(c, q, found);
            }
        }
    }

    private static List<File> sorted(File dir) {
        String[] names = dir.list();
        List<File> files = new ArrayList<File>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                files.add(new File(dir, name));
            }
        }
        return files;
    }

    private static JSONObject item(File f) throws JSONException, IOException {
        boolean isRoot = f.equals(root());
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = f.isDirectory() ? "folder" : PHOTO.contains(ext) ? "photo" : AUDIO.contains(ext) ? "audio"
                : VIDEO.contains(ext) ? "video" : "file";
        JSONObject o = new JSONObject()
                .put("id", id(f))
                .put("name", isRoot ? "SkyDrive" : f.getName())
                .put("type", type)
                .put("size", f.isDirectory() ? used(f) : f.length())
                .put("parent_id", isRoot ? JSONObject.NULL : id(f.getParentFile()))
                .put("created_time", time(Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis()))
                .put("updated_time", time(f.lastModified()));
        if (f.isDirectory()) {
            return o.put("count", sorted(f).size());
        }
        String source = f.toURI().toString();
        o.put("source", source);
        if (type.equals("photo")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), bounds);
            o.put("width", bounds.outWidth).put("height", bounds.outHeight);
            JSONArray images = new JSONArray();
            for (int i = 0; i < IMAGE_TYPES.length && bounds.outWidth > 0; i++) {
                float scale = Math.min(1f, (float) IMAGE_SIDES[i] / Math.max(bounds.outWidth, bounds.outHeight));
                images.put(new JSONObject().put("type", IMAGE_TYPES[i])
                        .put("source", source + "?image=" + IMAGE_TYPES[i])
                        .put("width", Math.round(bounds.outWidth * scale))
                        .put("height", Math.round(bounds.outHeight * scale)));
            }
            o.put("images", images);
            o.put("picture", bounds.outWidth > 0 ? source + "?image=thumbnail" : JSONObject.NULL);
        } else if (type.equals("audio")) {
            // An ID3v1 tag: the last 128 bytes, "TAG" then title, artist and album, 30 bytes each.
            byte[] tag = new byte[128];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                if (raf.length() >= 128) {
                    raf.seek(raf.length() - 128);
                    raf.readFully(tag);
                }
            }
            if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                o.put("title", text(tag, 3)).put("artist", text(tag, 33)).put("album", text(tag, 63));
            }
        }
        return o;
    }

    private static byte[] scaled(File f, int side) {
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        if (bitmap == null) {
            return new byte[0];
        }
        float scale = Math.min(1f, (float) side / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String text(byte[] b, int off) {
        int end = off;
        while (end < off + 30 && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static File root() {
        File root = new File(System.getProperty("onedrive.root",
                new File(System.getProperty("java.io.tmpdir"), "onedrive").getPath())).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    /** The file of an id ("me/skydrive" is the root), or null for another path. */
    private static File file(String id) throws UnsupportedEncodingException {
        String p = id == null ? "" : id.startsWith("/") ? id.substring(1) : id;
        if (p.equals("me/skydrive") || p.equals("me/skydrive/")) {
            return root();
        }
        int dot = p.indexOf('.');
        if (dot < 0 || !(p.startsWith("folder.") || p.startsWith("file.")) || p.contains("/")) {
            return null;
        }
        String rel = URLDecoder.decode(p.substring(dot + 1), "UTF-8");
        return rel.equals("/") ? root() : new File(root(), rel);
    }

    private static String id(File f) throws UnsupportedEncodingException {
        String rel = f.getAbsolutePath().substring(root().getPath().length());
        return (f.isDirectory() ? "folder." : "file.") + URLEncoder.encode(rel.isEmpty() ? "/" : rel, "UTF-8");
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }

    private static long used(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long sum = 0;
        for (File c : children) {
            sum += used(c);
        }
        return sum;
    }
}
