// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.RESTUtility): instead of sending
// requests to the Dropbox servers, execute() carries out the content-server calls (chunked_upload,
// commit_chunked_upload, files) on a local folder whose root is the system property "dropbox.root".
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RESTUtility {
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZZZ";

    static File root() {
        File root = new File(System.getProperty("dropbox.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        root.mkdirs();
        return root;
    }

    /** Chunks of unfinished uploads, kept beside the root so that no listing shows them. */
    static File uploads() {
        File dir = new File(root().getAbsolutePath() + ".uploads");
        dir.mkdirs();
        return dir;
    }

    static File file(String path) {
        return new File(root(), path == null ? "" : path);
    }

    static String pathOf(File file) {
        String rel = file.getAbsolutePath().substring(root().getAbsolutePath().length());
        return rel.length() == 0 ? "/" : rel.replace(File.separatorChar, '/');
    }

    static Map<String, Object> metadata(File file, boolean list) {
        Map<String, Object> map = new HashMap<String, Object>();
        String modified = formatDate(file.lastModified());
        map.put("path", pathOf(file));
        map.put("is_dir", file.isDirectory());
        map.put("bytes", file.isDirectory() ? 0L : file.length());
        map.put("size", file.isDirectory() ? "0 bytes" : file.length() + " bytes");
        map.put("modified", modified);
        map.put("client_mtime", modified);
        map.put("rev", Long.toHexString(file.lastModified()));
        map.put("root", "dropbox");
        if (!file.isDirectory()) {
            String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
            map.put("mime_type", mime != null ? mime : "application/octet-stream");
            map.put("thumb_exists", mime != null && mime.startsWith("image/"));
        } else {
            map.put("thumb_exists", false);
        }
        if (list && file.isDirectory()) {
            List<Object> contents = new ArrayList<Object>();
            File[] children = file.listFiles();
            if (children != null) {
                java.util.Arrays.sort(children);
                for (File child : children) {
                    contents.add(metadata(child, false));
                }
            }
            map.put("contents", contents);
        }
        return map;
    }

    /** A free name beside an existing one: "a.txt" becomes "a (1).txt". */
    static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate = file;
        for (int i = 1; candidate.exists(); i++) {
            candidate = new File(file.getParentFile(), base + " (" + i + ")" + ext);
        }
        return candidate;
    }

    static String formatDate(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
    }

    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        StringBuilder url = new StringBuilder("https://").append(host).append('/').append(apiVersion);
        try {
            for (String part : target.split("/", -1)) {
                if (part.length() > 0) url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
            if (target.endsWith("/")) url.append('/');
            String sep = "?";
            for (int i = 0; params != null && i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) continue;
                url.append(sep).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                sep = "&";
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    public static HttpResponse execute(Session session, HttpUriRequest req) throws DropboxException {
        return execute(session, req, -1);
    }

    /**
     * In this stub, socketTimeoutOverrideMs is ignored, and the Authorization header is only
     * checked for being present with a non-empty oauth_token; it is never verified against any key
     * or secret.
     */
    public static HttpResponse execute(Session session, HttpUriRequest req, int socketTimeoutOverrideMs) throws DropboxException {
        if (req.isAborted()) throw new DropboxIOException("request aborted");
        Header auth = req.getFirstHeader("Authorization");
        if (auth == null || auth.getValue().contains("oauth_token=\"\"")) {
            return json(401, error("unauthorized"));
        }
        String path = req.getURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        String query = req.getURI().getRawQuery();
        try {
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String root = "/" + session.getAccessType();
            if (path.equals("/1/chunked_upload/")) {
                return chunkedUpload((HttpEntityEnclosingRequest) req, params.get("upload_id"), params.get("offset"));
            } else if (path.startsWith("/1/commit_chunked_upload" + root + "/")) {
                return commit(path.substring(("/1/commit_chunked_upload" + root).length()), params);
            } else if (path.startsWith("/1/files" + root + "/")) {
                return download(file(path.substring(("/1/files" + root).length())), req.getFirstHeader("Range"));
            }
            return json(404, error("unknown call " + path));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    private static HttpResponse chunkedUpload(HttpEntityEnclosingRequest req, String uploadId, String offset) throws IOException {
        if (uploadId == null) uploadId = UUID.randomUUID().toString().replace("-", "");
        File chunks = new File(uploads(), uploadId);
        long have = chunks.exists() ? chunks.length() : 0;
        long at = offset == null ? 0 : Long.parseLong(offset);
        if (at != have) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("upload_id", uploadId);
            fields.put("offset", have);
            fields.put("error", "offset mismatch");
            return json(400, fields);
        }
        OutputStream out = new FileOutputStream(chunks, true);
        try {
            req.getEntity().writeTo(out);
        } finally {
            out.close();
        }
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("upload_id", uploadId);
        fields.put("offset", chunks.length());
        fields.put("expires", formatDate(System.currentTimeMillis() + 24L * 3600 * 1000));
        return json(200, fields);
    }

    /**
     * Only upload_id and overwrite are read in this stub; a parent_rev parameter, which the
     * Dropbox API uses to decide whether to overwrite, has no effect here.
     */
    private static HttpResponse commit(String path, Map<String, String> params) throws IOException {
        File chunks = new File(uploads(), String.valueOf(params.get("upload_id")));
        if (!chunks.exists()) return json(400, error("unknown upload_id"));
        File target = file(path);
        if (target.exists() && !"true".equals(params.get("overwrite"))) target = freeName(target);
        target.getParentFile().mkdirs();
        target.delete();
        if (!chunks.renameTo(target)) return json(500, error("cannot commit"));
        return json(200, metadata(target, false));
    }

    private static HttpResponse download(File file, Header range) throws IOException {
        if (!file.isFile()) return json(404, error("not found"));
        long from = 0;
        // Only the start of the Range header is read in this stub; its end is ignored, so the body
        // always runs to the end of the file rather than stopping at the requested last byte.
        if (range != null && range.getValue().startsWith("bytes=")) {
            String start = range.getValue().substring(6);
            from = Long.parseLong(start.substring(0, start.indexOf('-')));
        }
        InputStream in = new FileInputStream(file);
        long skipped = 0;
        while (skipped < from) {
            long n = in.skip(from - skipped);
            if (n <= 0) break;
            skipped += n;
        }
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, from > 0 ? 206 : 200, "OK");
        resp.setEntity(new InputStreamEntity(in, file.length() - skipped));
        resp.setHeader("x-dropbox-metadata", new JSONObject(metadata(file, false)).toString());
        return resp;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("error", message);
        return map;
    }

    private static HttpResponse json(int status, Map<String, Object> fields) {
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, status < 300 ? "OK" : "Error");
        resp.setEntity(new StringEntity(new JSONObject(fields).toString(), "UTF-8"));
        return resp;
    }

    /** Reads a JSON reply; an error status is thrown as DropboxServerException with its fields. */
    @SuppressWarnings("unchecked")
    public static Object parseAsJSON(HttpResponse resp) throws DropboxException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resp.getEntity().writeTo(bytes);
            Object value = toJava(new JSONTokener(bytes.toString("UTF-8")).nextValue());
            int status = resp.getStatusLine().getStatusCode();
            if (status >= 300) {
                throw new DropboxServerException(status, value instanceof Map ? (Map<String, Object>) value : null);
            }
            return value;
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } catch (JSONException e) {
            throw new DropboxException(e);
        }
    }

    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(obj.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        } else if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
