/*
 * Stand-in for the Google Drive v2 REST server (www.googleapis.com) that google-api-services-drive
 * v2 talks to, working on a local folder: the property "googledrive.root" (default
 * java.io.tmpdir/googledrive) is "My Drive", its size limit is "googledrive.quota" in bytes
 * (default 15 GiB). Ids are given per run and follow renames and moves; trash is kept per run.
 * Paths: drive/v2/about; drive/v2/files (list with q, maxResults, pageToken; insert);
 * drive/v2/files/<id> (get, alt=media with Range, patch/update incl. addParents, delete) and its
 * copy, trash, untrash, children, parents; upload/drive/v2/files[/<id>] with uploadType=media,
 * multipart or resumable (Content-Range chunks, 308 until complete); thumbnail/<id>=s<size>.
 * Every request needs an "Authorization: Bearer" header. Bound to 127.0.0.1 on a free port;
 * point the Drive client at it with the system property host.www.googleapis.com = base().
 */
package com.teltario.stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer server;
    private final File root;
    private final String rootId = "0A" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, File> ids = new HashMap<String, File>();
    private final Set<String> trashed = new HashSet<String>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    public DriveServer() throws IOException {
        root = new File(System.getProperty("googledrive.root",
                new File(System.getProperty("java.io.tmpdir"), "googledrive").getPath())).getAbsoluteFile();
        root.mkdirs();
        ids.put(rootId, root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (Fail f) {
                error(exchange, f.code, f.reason, f.getMessage());
            } catch (IllegalArgumentException e) {
                error(exchange, 400, "invalid", e.getMessage());
            } catch (IOException | RuntimeException e) {
                error(exchange, 500, "backendError", String.valueOf(e));
            }
        });
        server.start();
    }

    /** The root URL to use instead of https://www.googleapis.com/. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer header with something after the prefix is accepted in this stub. Real Drive
        // rejects a token that is unknown, expired or lacks a Drive scope.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            throw new Fail(401, "authError", "Invalid Credentials");
        }
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override.toUpperCase(Locale.US) : ex.getRequestMethod();
        Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery());
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        if (p.length == 2 && p[0].equals("thumbnail")) {
            thumbnail(ex, p[1]);
        } else if (p.length >= 4 && p[0].equals("upload") && p[1].equals("drive") && p[3].equals("files")) {
            upload(ex, method, p.length > 4 ? p[4] : null, q);
        } else if (p.length == 3 && p[2].equals("about")) {
            // Only the root id and the quota fields are set, while real Drive's about also carries
            // the user, the name and other settings. Trashed files stay on disk here, so they
            // count toward quotaBytesUsed while quotaBytesUsedInTrash is always 0.
            json(ex, new About().setKind("drive#about").setRootFolderId(rootId)
                    .setQuotaBytesTotal(Long.getLong("googledrive.quota", 15L << 30)).setQuotaBytesUsed(size(root))
                    .setQuotaBytesUsedAggregate(size(root)).setQuotaBytesUsedInTrash(0L));
        } else if (p.length == 3 && p[2].equals("files") && method.equals("GET")) {
            List<File> found = find(null, q.get("q"));
            int from = page(q);
            int to = Math.min(found.size(), from + max(q));
            List<com.google.api.services.drive.model.File> items = new ArrayList<>();
            for (File f : found.subList(from, to)) {
                items.add(model(f));
            }
            json(ex, new FileList().setKind("drive#fileList").setItems(items)
                    .setNextPageToken(to < found.size() ? String.valueOf(to) : null));
        } else if (p.length == 3 && p[2].equals("files") && method.equals("POST")) {
            com.google.api.services.drive.model.File meta = meta(StubHttp.body(ex));
            File f = unique(parent(meta, null, q), meta.getTitle());
            if (FOLDER.equals(meta.getMimeType()) ? !f.mkdir() : !f.createNewFile()) {
                throw new IOException("cannot create " + f);
            }
            json(ex, model(f));
        } else if (p.length == 4 && p[2].equals("files")) {
            File f = need(p[3]);
            if (method.equals("GET") && "media".equals(q.get("alt"))) {
                media(ex, f);
            } else if (method.equals("GET")) {
                json(ex, model(f));
            } else if (method.equals("PATCH") || method.equals("PUT")) {
                json(ex, model(apply(f, meta(StubHttp.body(ex)), q)));
            } else if (method.equals("DELETE")) {
                notRoot(f);
                delete(f);
                StubHttp.send(ex, 204, null, null);
            } else {
                throw new Fail(405, "methodNotAllowed", method);
            }
        } else if (p.length == 5 && p[2].equals("files") && method.equals("POST")) {
            File f = need(p[3]);
            if (p[4].equals("copy")) {
                json(ex, model(copy(f, meta(StubHttp.body(ex)), q)));
            } else if (p[4].equals("trash") || p[4].equals("untrash")) {
                notRoot(f);
                if (p[4].equals("trash")) {
                    trashed.add(id(f));
                } else {
                    trashed.remove(id(f));
                }
                json(ex, model(f));
            } else {
                throw new Fail(404, "notFound", "Not Found");
            }
        } else if (p.length == 5 && p[2].equals("files") && p[4].equals("children") && method.equals("GET")) {
            List<File> found = find(need(p[3]), q.get("q"));
            int from = page(q);
            int to = Math.min(found.size(), from + max(q));
            List<ChildReference> items = new ArrayList<>();
            for (File f : found.subList(from, to)) {
                items.add(new ChildReference().setKind("drive#childReference").setId(id(f)));
            }
            json(ex, new ChildList().setKind("drive#childList").setItems(items)
                    .setNextPageToken(to < found.size() ? String.valueOf(to) : null));
        } else if (p.length == 5 && p[2].equals("files") && p[4].equals("parents") && method.equals("GET")) {
            File f = need(p[3]);
            json(ex, new ParentList().setKind("drive#parentList").setItems(f.equals(root)
                    ? Collections.<ParentReference>emptyList() : Arrays.asList(parentRef(f.getParentFile()))));
        } else {
            throw new Fail(404, "notFound", "Not Found");
        }
    }

    // ---- files and ids

    private String id(File f) {
        for (Map.Entry<String, File> e : ids.entrySet()) {
            if (e.getValue().equals(f)) {
                return e.getKey();
            }
        }
        String id = "0B" + UUID.randomUUID().toString().replace("-", "");
        ids.put(id, f);
        return id;
    }

    private File need(String id) {
        File f = "root".equals(id) ? root : ids.get(id);
        if (f == null || !f.exists()) {
            throw new Fail(404, "notFound", "File not found: " + id);
        }
        return f;
    }

    private File folder(String id) {
        File f = need(id);
        if (!f.isDirectory()) {
            throw new Fail(400, "invalid", "Not a folder: " + id);
        }
        return f;
    }

    private void notRoot(File f) {
        if (f.equals(root)) {
            throw new Fail(403, "insufficientPermissions", "The root folder cannot be changed");
        }
    }

    private boolean isTrashed(File f) {
        for (File g = f; g != null && !g.equals(root); g = g.getParentFile()) {
            if (trashed.contains(id(g))) {
                return true;
            }
        }
        return false;
    }

    /** After a rename or move, every id under from points under to. */
    private void moved(File from, File to) {
        String prefix = from.getPath() + File.separator;
        for (Map.Entry<String, File> e : ids.entrySet()) {
            String path = e.getValue().getPath();
            if (path.equals(from.getPath())) {
                e.setValue(to);
            } else if (path.startsWith(prefix)) {
                e.setValue(new File(to, path.substring(prefix.length())));
            }
        }
    }

    private File unique(File parent, String title) {
        if (title == null || title.isEmpty()) {
            title = "Untitled";
        }
        if (title.contains("/") || title.equals(".") || title.equals("..")) {
            throw new Fail(400, "invalid", "Title not allowed here: " + title);
        }
        int dot = title.lastIndexOf('.');
        String name = dot > 0 ? title.substring(0, dot) : title;
        String ext = dot > 0 ? title.substring(dot) : "";
        File f = new File(parent, title);
        // Real Drive lets one folder hold several items with the same title. Here a taken name
        // gets a counter, so report.pdf becomes report (1).pdf, then report (2).pdf, and a client
        // can get back a title other than the one it sent.
        for (int n = 1; f.exists(); n++) {
            f = new File(parent, name + " (" + n + ")" + ext);
        }
        return f;
    }

    private File parent(com.google.api.services.drive.model.File meta, File current, Map<String, String> q) {
        String add = q.get("addParents");
        if (add != null && !add.isEmpty()) {
            // Drive lets an item have several parents. Here only the first id in addParents is
            // used, or else the first parent in the metadata, and removeParents is ignored.
            return folder(add.split(",")[0]);
        }
        if (meta.getParents() != null && !meta.getParents().isEmpty()) {
            return folder(meta.getParents().get(0).getId());
        }
        return current != null ? current : root;
    }

    /** Rename, move and trash as the metadata and addParents ask. */
    private File apply(File f, com.google.api.services.drive.model.File meta, Map<String, String> q) throws IOException {
        File parent = f.equals(root) ? null : parent(meta, f.getParentFile(), q);
        String title = meta.getTitle() != null ? meta.getTitle() : f.getName();
        if (parent != null && !new File(parent, title).equals(f)) {
            File to = unique(parent, title);
            if (!f.renameTo(to)) {
                throw new IOException("cannot move " + f + " to " + to);
            }
            moved(f, to);
            f = to;
        }
        // Of the labels, only trashed is acted on. Starred and the other labels sent in metadata
        // are dropped, where Drive stores them.
        if (meta.getLabels() != null && Boolean.TRUE.equals(meta.getLabels().getTrashed())) {
            trashed.add(id(f));
        } else if (meta.getLabels() != null && Boolean.FALSE.equals(meta.getLabels().getTrashed())) {
            trashed.remove(id(f));
        }
        return f;
    }

    private File copy(File f, com.google.api.services.drive.model.File meta, Map<String, String> q) throws IOException {
        if (f.isDirectory()) {
            throw new Fail(403, "fileNotCopyable", "Folders cannot be copied");
        }
        File to = unique(parent(meta, f.getParentFile(), q), meta.getTitle() != null ? meta.getTitle() : f.getName());
        Files.copy(f.toPath(), to.toPath());
        return to;
    }

    private void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("cannot delete " + f);
        }
        ids.values().remove(f);
    }

    private long size(File f) {
        File[] children = f.listFiles();
        long size = f.isFile() ? f.length() : 0;
        for (int i = 0; children != null && i < children.length; i++) {
            size += size(children[i]);
        }
        return size;
    }

    private void all(File folder, List<File> out) {
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            out.add(children[i]);
            if (children[i].isDirectory()) {
                all(children[i], out);
            }
        }
    }

    /** Every file (under parent when given) matching the query, folders first, then by title. */
    private List<File> find(File parent, String query) {
        Predicate<File> match = query == null || query.trim().isEmpty() ? f -> true : new Query(query).parse();
        List<File> all = new ArrayList<File>();
        if (parent != null) {
            File[] children = parent.listFiles();
            all.addAll(Arrays.asList(children == null ? new File[0] : children));
        } else {
            all(root, all);
        }
        List<File> found = new ArrayList<File>();
        for (File f : all) {
            if (match.test(f)) {
                found.add(f);
            }
        }
        found.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        return found;
    }

    private static int page(Map<String, String> q) {
        return q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
    }

    private static int max(Map<String, String> q) {
        return q.containsKey("maxResults") ? Math.max(1, Math.min(1000, Integer.parseInt(q.get("maxResults")))) : 100;
    }

    // ---- JSON

    private static String mime(File f) {
        if (f.isDirectory()) {
            return FOLDER;
        }
        // The type is guessed from the file name on every call, so a mimeType sent in metadata is
        // lost unless it is the folder type, and Google Docs types never appear. Drive keeps the
        // type it was given.
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    private ParentReference parentRef(File parent) {
        return new ParentReference().setKind("drive#parentReference").setId(id(parent)).setIsRoot(parent.equals(root));
    }

    private com.google.api.services.drive.model.File model(File f) throws IOException {
        String id = id(f);
        BasicFileAttributes attributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        // Starred, hidden and restricted are always false, viewed and editable are always true,
        // and none of them change whatever a client sets, unlike Drive, where they follow each
        // item's state.
        com.google.api.services.drive.model.File m = new com.google.api.services.drive.model.File()
                .setKind("drive#file").setId(id).setTitle(f.equals(root) ? "My Drive" : f.getName())
                .setMimeType(mime(f)).setEditable(true)
                .setCreatedDate(date(attributes.creationTime().toMillis())).setModifiedDate(date(f.lastModified()))
                .setLabels(new com.google.api.services.drive.model.File.Labels().setTrashed(isTrashed(f))
                        .setStarred(false).setHidden(false).setRestricted(false).setViewed(true))
                .setParents(f.equals(root) ? Collections.<ParentReference>emptyList()
                        : Arrays.asList(parentRef(f.getParentFile())));
        if (f.isFile()) {
            String name = f.getName();
            m.setFileSize(f.length()).setOriginalFilename(name).setDownloadUrl(base() + "drive/v2/files/" + id + "?alt=media")
                    .setFileExtension(name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
            if (m.getMimeType().startsWith("image/")) {
                m.setThumbnailLink(base() + "thumbnail/" + id + "=s220");
            }
        }
        return m;
    }

    private static DateTime date(long millis) {
        return new DateTime(new java.util.Date(millis), TimeZone.getTimeZone("UTC"));
    }

    private static com.google.api.services.drive.model.File meta(byte[] body) throws IOException {
        String text = new String(body, "UTF-8").trim();
        return text.isEmpty() ? new com.google.api.services.drive.model.File()
                : JSON.fromString(text, com.google.api.services.drive.model.File.class);
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        StubHttp.send(ex, 200, "application/json; charset=UTF-8", JSON.toString(body).getBytes("UTF-8"));
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("domain", "global");
        item.put("reason", reason);
        item.put("message", message);
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("errors", Arrays.asList(item));
        error.put("code", code);
        error.put("message", message);
        StubHttp.send(ex, code, "application/json; charset=UTF-8",
                JSON.toString(Collections.singletonMap("error", error)).getBytes("UTF-8"));
    }

    // ---- media

    private void media(HttpExchange ex, File f) throws IOException {
        if (f.isDirectory()) {
            throw new Fail(400, "invalid", "A folder has no content");
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        boolean partial = m != null && m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            if (from >= length && length > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StubHttp.send(ex, 416, null, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", mime(f));
        long count = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            byte[] buf = new byte[8192];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
                out.write(buf, 0, n);
            }
        }
    }

    private void thumbnail(HttpExchange ex, String spec) throws IOException {
        int eq = spec.lastIndexOf("=s");
        File f = need(eq < 0 ? spec : spec.substring(0, eq));
        byte[] thumb = f.isFile() ? StubHttp.thumbnail(Files.readAllBytes(f.toPath()),
                eq < 0 ? 220 : Integer.parseInt(spec.substring(eq + 2))) : null;
        if (thumb == null) {
            throw new Fail(404, "notFound", "No thumbnail");
        }
        StubHttp.send(ex, 200, "image/jpeg", thumb);
    }

    private static final class Upload {
        com.google.api.services.drive.model.File meta;
        String target;
        Map<String, String> query;
        File data;
        long total = -1;
        long received;
    }

    private void upload(HttpExchange ex, String method, String target, Map<String, String> q) throws IOException {
        String type = q.get("uploadType");
        if (q.containsKey("upload_id")) {
            chunk(ex, q.get("upload_id"));
        } else if ("resumable".equals(type)) {
            Upload up = new Upload();
            up.meta = meta(StubHttp.body(ex));
            up.target = target;
            up.query = q;
            String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
            up.total = length != null ? Long.parseLong(length) : -1;
            up.data = File.createTempFile("drive-upload", ".part");
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, up);
            ex.getResponseHeaders().set("Location", base() + "upload/drive/v2/files"
                    + (target != null ? "/" + target : "") + "?uploadType=resumable&upload_id=" + uploadId);
            StubHttp.send(ex, 200, null, null);
        } else if ("media".equals(type)) {
            json(ex, model(store(new com.google.api.services.drive.model.File(), target, q,
                    new java.io.ByteArrayInputStream(StubHttp.body(ex)))));
        } else if ("multipart".equals(type)) {
            List<byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), StubHttp.body(ex));
            if (parts.size() != 2) {
                throw new Fail(400, "badContent", "Expected metadata and media parts");
            }
            json(ex, model(store(meta(parts.get(0)), target, q, new java.io.ByteArrayInputStream(parts.get(1)))));
        } else {
            throw new Fail(400, "invalid", "Unknown uploadType " + type);
        }
    }

    private void chunk(HttpExchange ex, String uploadId) throws IOException {
        Upload up = uploads.get(uploadId);
        if (up == null) {
            throw new Fail(404, "notFound", "Upload session not found");
        }
        byte[] body = StubHttp.body(ex);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = Pattern.compile("bytes (?:\\*|(\\d+)-(\\d+))/(\\*|\\d+)").matcher(range == null ? "" : range);
        if (range != null && !m.matches()) {
            throw new Fail(400, "badContent", "Bad Content-Range " + range);
        }
        if (range != null && !m.group(3).equals("*")) {
            up.total = Long.parseLong(m.group(3));
        }
        long from = range == null ? 0 : m.group(1) != null ? Long.parseLong(m.group(1)) : up.received;
        if (range == null) {
            up.total = body.length;
        }
        if (from <= up.received && from + body.length > up.received) {
            try (RandomAccessFile out = new RandomAccessFile(up.data, "rw")) {
                out.seek(up.received);
                int skip = (int) (up.received - from);
                out.write(body, skip, body.length - skip);
            }
            up.received = from + body.length;
        }
        if (up.total >= 0 && up.received >= up.total) {
            uploads.remove(uploadId);
            try (InputStream in = new FileInputStream(up.data)) {
                json(ex, model(store(up.meta, up.target, up.query, in)));
            } finally {
                up.data.delete();
            }
        } else {
            if (up.received > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (up.received - 1));
            }
            StubHttp.send(ex, 308, null, null);
        }
    }

    /** A new file from the metadata, or the content (and metadata) of the target file. */
    private File store(com.google.api.services.drive.model.File meta, String target, Map<String, String> q,
            InputStream content) throws IOException {
        File f = target != null ? apply(need(target), meta, q) : unique(parent(meta, null, q), meta.getTitle());
        if (f.isDirectory()) {
            throw new Fail(400, "invalid", "A folder has no content");
        }
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = content.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        return f;
    }

    /** The bodies of a multipart/related request. */
    private static List<byte[]> multipart(String contentType, byte[] body) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new Fail(400, "badContent", "No multipart boundary");
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes("ISO-8859-1");
        List<Integer> marks = new ArrayList<Integer>();
        for (int i = 0; i + delimiter.length <= body.length; i++) {
            int j = 0;
            while (j < delimiter.length && body[i + j] == delimiter[j]) {
                j++;
            }
            if (j == delimiter.length) {
                marks.add(i);
                i += delimiter.length - 1;
            }
        }
        List<byte[]> parts = new ArrayList<byte[]>();
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delimiter.length;
            int end = marks.get(k + 1);
            String head = new String(body, start, Math.min(end - start, 4096), "ISO-8859-1");
            int blank = head.indexOf("\r\n\r\n");
            if (blank < 0) {
                continue;
            }
            start += blank + 4;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            parts.add(Arrays.copyOfRange(body, start, end));
        }
        return parts;
    }

    // ---- the q language: terms joined by and/or/not and parentheses

    private final class Query {
        private final String s;
        private int i;

        Query(String s) {
            this.s = s;
        }

        Predicate<File> parse() {
            Predicate<File> p = or();
            if (skip() < s.length()) {
                throw new IllegalArgumentException("Invalid query: " + s);
            }
            return p;
        }

        private Predicate<File> or() {
            Predicate<File> p = and();
            while (word("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<File> and() {
            Predicate<File> p = not();
            while (word("and")) {
                p = p.and(not());
            }
            return p;
        }

        private Predicate<File> not() {
            if (word("not")) {
                return not().negate();
            }
            if (skip() < s.length() && s.charAt(i) == '(') {
                i++;
                Predicate<File> p = or();
                if (skip() >= s.length() || s.charAt(i++) != ')') {
                    throw new IllegalArgumentException("Invalid query: " + s);
                }
                return p;
            }
            return term();
        }

        private Predicate<File> term() {
            if (skip() < s.length() && s.charAt(i) == '\'') {
                String value = string();
                // Only the 'id' in parents form is understood. Other forms that Drive accepts,
                // such as 'x' in owners, writers or readers, end here in a 400.
                if (!word("in") || !word("parents")) {
                    throw new IllegalArgumentException("Invalid query: " + s);
                }
                File parent = "root".equals(value) ? root : ids.get(value);
                return f -> parent != null && parent.equals(f.getParentFile());
            }
            String field = token("[A-Za-z]+");
            String op = token("!=|<=|>=|=|<|>|contains\\b");
            String value = skip() < s.length() && s.charAt(i) == '\'' ? string() : token("[A-Za-z0-9]+");
            switch (field) {
                case "title":
                    return text(op, value, File::getName);
                // fullText matches only the file name here, so file content is never searched,
                // unlike Drive, whose fullText also looks inside content.
                case "fullText":
                    return text(op, value, File::getName);
                case "mimeType":
                    return text(op, value, DriveServer::mime);
                case "trashed":
                    return flag(op, value, DriveServer.this::isTrashed);
                case "starred":
                case "hidden":
                case "sharedWithMe":
                    // These flags are always false in this stub, so = true matches nothing and =
                    // false matches everything. In Drive they follow each item's state.
                    return flag(op, value, f -> false);
                default:
                    // Query fields that Drive accepts beyond these, such as modifiedDate or
                    // properties, give a 400 here.
                    throw new IllegalArgumentException("Invalid query field: " + field);
            }
        }

        private Predicate<File> text(String op, String value, java.util.function.Function<File, String> of) {
            switch (op) {
                case "=":
                    return f -> of.apply(f).equals(value);
                case "!=":
                    return f -> !of.apply(f).equals(value);
                case "contains":
                    return f -> of.apply(f).toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US));
                default:
                    throw new IllegalArgumentException("Invalid operator: " + op);
            }
        }

        private Predicate<File> flag(String op, String value, Predicate<File> of) {
            boolean want = Boolean.parseBoolean(value);
            if (op.equals("=")) {
                return f -> of.test(f) == want;
            }
            if (op.equals("!=")) {
                return f -> of.test(f) != want;
            }
            throw new IllegalArgumentException("Invalid operator: " + op);
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private boolean word(String w) {
            skip();
            if (s.regionMatches(true, i, w, 0, w.length())
                    && (i + w.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + w.length())))) {
                i += w.length();
                return true;
            }
            return false;
        }

        private String token(String regex) {
            Matcher m = Pattern.compile(regex).matcher(s);
            m.region(skip(), s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("Invalid query: " + s);
            }
            i = m.end();
            return m.group();
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            for (i++; i < s.length() && s.charAt(i) != '\''; i++) {
                out.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
            }
            if (i++ >= s.length()) {
                throw new IllegalArgumentException("Unterminated string: " + s);
            }
            return out.toString();
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        final String reason;

        Fail(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }
}
