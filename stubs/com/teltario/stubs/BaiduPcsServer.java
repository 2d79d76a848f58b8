/*
 * Stand-in for the Baidu PCS REST server (pcs.baidu.com and d.pcs.baidu.com) for the calls that
 * baiduPcs/BaiduPcsService and dumgr/BaiDuPCS make without the SDK, working on the same local
 * folder as the stand-in com.baidu.pcs.BaiduPCSClient: the PCS path /apps/asus/x is the file
 * apps/asus/x under the property "baidupcs.root" (default java.io.tmpdir/baidupcs).
 * Paths: rest/2.0/pcs/thumbnail?method=generate (path, width, height: a JPEG that fits);
 * rest/2.0/pcs/file?method=search (path, wd, re=1 for subfolders) and method=download (path, with
 * Range "bytes=N-" answered 206); rest/2.0/pcs/stream?method=list (type audio/image/video, start,
 * limit, with "total"). File lists are {"list": [{fs_id, path, ctime, mtime, size, isdir}]}.
 * Every request needs an access_token; errors are {"error_code", "error_msg"} with HTTP 401
 * (110 no token), 400 (31023 bad parameter) or 404 (31066 not found). Bound to 127.0.0.1 on a
 * free port; point the code at it with host.pcs.baidu.com and host.d.pcs.baidu.com = base().
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPcsServer {
    private static final Map<String, List<String>> TYPES = new java.util.HashMap<String, List<String>>();

    static {
        TYPES.put("audio", Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma", "mid"));
        TYPES.put("image", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
        TYPES.put("video", Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v"));
    }

    private final HttpServer server;

    public BaiduPcsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Fail f) {
                error(exchange, f.status, f.code, f.getMessage());
            } catch (IOException | RuntimeException | JSONException e) {
                error(exchange, 500, 31299, String.valueOf(e));
            }
        });
        server.start();
    }

    /** The base URL to use instead of https://pcs.baidu.com and https://d.pcs.baidu.com. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery());
        String token = q.get("access_token");
        // Any non-empty access_token passes in this stub, while the real service also turns away a
        // token it did not issue or one that has expired.
        if (token == null || token.isEmpty()) {
            throw new Fail(401, 110, "Access token invalid or no longer valid");
        }
        String api = ex.getRequestURI().getPath() + "?method=" + q.get("method");
        if (api.equals("/rest/2.0/pcs/thumbnail?method=generate")) {
            File f = need(q.get("path"), false);
            int size = Math.min(number(q, "width"), number(q, "height"));
            byte[] jpeg = StubHttp.thumbnail(Files.readAllBytes(f.toPath()), size);
            if (jpeg == null) {
                throw new Fail(400, 31023, "no image: " + q.get("path"));
            }
            StubHttp.send(ex, 200, "image/jpeg", jpeg);
        } else if (api.equals("/rest/2.0/pcs/file?method=search")) {
            String wd = q.get("wd");
            if (wd == null || wd.isEmpty()) {
                throw new Fail(400, 31023, "param error: wd");
            }
            List<File> found = new ArrayList<File>();
            search(need(q.get("path"), true), wd.toLowerCase(Locale.ROOT), "1".equals(q.get("re")), found);
            json(ex, new JSONObject().put("list", list(found)));
        } else if (api.equals("/rest/2.0/pcs/stream?method=list")) {
            List<String> exts = TYPES.get(q.get("type"));
            if (exts == null) {
                throw new Fail(400, 31023, "param error: type");
            }
            List<File> found = new ArrayList<File>();
            media(root(), exts, found);
            int start = Math.min(number(q, "start"), found.size());
            int end = Math.min(found.size(), start + number(q, "limit"));
            json(ex, new JSONObject().put("total", found.size()).put("start", start).put("limit", end - start)
                    .put("list", list(found.subList(start, end))));
        } else if (api.equals("/rest/2.0/pcs/file?method=download")) {
            download(ex, need(q.get("path"), false));
        } else {
            throw new Fail(400, 31023, "unknown method " + api);
        }
    }

    private static void download(HttpExchange ex, File f) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0;
        // Only an open range bytes=N- moves the start. Any other Range form, such as bytes=N-M,
        // still gets 206 with everything from byte 0 and a matching Content-Range. An HTTP server
        // that serves ranges would send just the bytes asked for.
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = f.length();
        if (from > length) {
            throw new Fail(416, 31023, "range not satisfiable");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void search(File dir, String wd, boolean recursive, List<File> found) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File c : children) {
            if (c.getName().toLowerCase(Locale.ROOT).contains(wd)) {
                found.add(c);
            }
            if (recursive && c.isDirectory()) {
                search(c, wd, true, found);
            }
        }
    }

    private static void media(File dir, List<String> exts, List<File> found) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File c : children) {
            String name = c.getName();
            if (c.isDirectory()) {
                media(c, exts, found);
            } else if (exts.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                found.add(c);
            }
        }
    }

    private static JSONArray list(List<File> files) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        String root = root().getPath();
        for (File f : files) {
            String path = f.getPath().substring(root.length()).replace(File.separatorChar, '/');
            long mtime = f.lastModified() / 1000L;
            long ctime = Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes.class)
                    .creationTime().toMillis() / 1000L;
            list.put(new JSONObject().put("fs_id", path.hashCode() & 0xffffffffL).put("path", path)
                    .put("ctime", ctime).put("mtime", mtime).put("size", f.isDirectory() ? 0 : f.length())
                    .put("isdir", f.isDirectory() ? 1 : 0));
        }
        return list;
    }

    private static File need(String path, boolean dir) {
        if (path == null || !path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            throw new Fail(400, 31023, "param error: path " + path);
        }
        File f = new File(root(), path);
        if (dir ? !f.isDirectory() : !f.isFile()) {
            throw new Fail(404, 31066, "file does not exist");
        }
        return f;
    }

    private static int number(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            throw new Fail(400, 31023, "param error: " + name);
        }
    }

    private static File root() {
        File root = new File(System.getProperty("baidupcs.root",
                new File(System.getProperty("java.io.tmpdir"), "baidupcs").getPath())).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        StubHttp.send(ex, 200, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        try {
            JSONObject body = new JSONObject().put("error_code", code).put("error_msg", message);
            StubHttp.send(ex, status, "application/json", body.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            StubHttp.send(ex, status, null, null);
        }
    }

    private static class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
