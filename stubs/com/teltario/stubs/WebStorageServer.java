// Stand-in for the web-storage service behind net.yostore.aws.api and the cloud's raw XML posts: its info relay,
// web relay, search server and service gateway in one com.sun.net.httpserver server on 127.0.0.1 (free port),
// answering from a local folder (the account's root folder, id 1) and accepting one token.
// Status codes: 0 done, 403 unknown token, 219 no such entry, 214 name in use, 3 upload size or checksum wrong.
// A video snapshot is a plain grey frame: the stand-in decodes no video.
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebStorageServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MB = 1024L * 1024L;

    public final File root;
    public final String token;
    /** The account's space and largest file, in MB, as /member/getinfo/ reports them. */
    public long quotaMb = 5120;
    public long maxFileMb = 500;

    private static final List<String> ENTRY_PATHS = Arrays.asList("/folder/browse/", "/fsentry/getentryinfo/",
            "/folder/create/", "/file/remove/", "/folder/remove/", "/file/rename/", "/folder/rename/", "/file/move/",
            "/folder/move/", "/file/copy/");

    private final HttpServer server;
    private final Map<Long, String> paths = new HashMap<Long, String>();
    private final Map<String, Long> ids = new HashMap<String, Long>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private long nextId = 1;

    private static class Upload {
        File parent;
        String name;
        long size;
        String checksum;
        String lastwritetime;
        File data;
    }

    public WebStorageServer(File root, String token) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.root = root.getAbsoluteFile();
        this.token = token;
        this.root.mkdirs();
        id(this.root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the given hosts here: sets the system property "host." + host to this server's base. */
    public void pointAt(String... hosts) {
        for (String h : hosts) System.setProperty("host." + h, base());
    }

    public void stop() {
        server.stop(0);
    }

    // ---- entries: ids stay with an entry through renames and moves

    private String rel(File f) {
        return f.getAbsolutePath().substring(root.getPath().length());
    }

    public synchronized long id(File f) {
        String rel = rel(f);
        Long id = ids.get(rel);
        if (id == null) {
            id = nextId++;
            ids.put(rel, id);
            paths.put(id, rel);
        }
        return id;
    }

    private File entry(String id) {
        try {
            String rel = paths.get(Long.valueOf(id.trim()));
            File f = rel == null ? null : new File(root.getPath() + rel);
            return f != null && f.exists() ? f : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void moved(File from, File to) {
        String a = rel(from), b = rel(to);
        for (Long id : new ArrayList<Long>(paths.keySet())) {
            String p = paths.get(id);
            if (p.equals(a) || p.startsWith(a + "/")) {
                ids.remove(p);
                paths.put(id, b + p.substring(a.length()));
                ids.put(b + p.substring(a.length()), id);
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static long used(File f) {
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += used(c);
        return sum;
    }

    private static List<File> children(File dir) {
        List<File> folders = new ArrayList<File>(), files = new ArrayList<File>();
        File[] all = dir.listFiles();
        if (all != null) for (File c : all) (c.isDirectory() ? folders : files).add(c);
        Collections.sort(folders);
        Collections.sort(files);
        folders.addAll(files);
        return folders;
    }

    private static String mime(String name) {
        String m = URLConnection.getFileNameMap().getContentTypeFor(name);
        return m != null ? m : name.matches("(?i).*\\.(3gp|3gpp|mkv|avi|wmv|flv|m4v|mpe?g|vob|rmvb?|divx)$")
                ? "video/*" : "application/octet-stream";
    }

    /** Sets the modified time from an attribute's lastwritetime, in seconds or milliseconds. */
    private static void touch(File f, String lastwritetime) {
        try {
            long t = (long) Double.parseDouble(lastwritetime.trim());
            f.setLastModified(t < 10000000000L ? t * 1000 : t);
        } catch (RuntimeException e) {
            // no usable time: the file keeps its own
        }
    }

    // ---- HTTP

    private static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent().trim();
        return "";
    }

    private static String name(Element e, String tag) {
        return new String(Base64.getMimeDecoder().decode(text(e, tag)), UTF8);
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/webrelay/directdownload/")) download(ex, path);
            else if (path.startsWith("/webrelay/getresizedphoto/") || path.startsWith("/webrelay/getvideosnapshot/"))
                thumbnail(ex, path);
            else if (path.startsWith("/webrelay/resumebinaryupload/")) resume(ex);
            else {
                Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(ex.getRequestBody()).getDocumentElement();
                String body = token.equals(text(req, "token")) ? answer(path, req) : tag("status", 403);
                if (body == null) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, "text/xml; charset=utf-8",
                        ("<" + req.getTagName() + ">" + body + "</" + req.getTagName() + ">").getBytes(UTF8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    /** The XML reply's content for one request, or null for an unknown path. */
    private String answer(String path, Element req) throws Exception {
        if (path.equals("/folder/getmysyncfolder/")) return tag("status", 0) + tag("id", id(root));
        if (path.equals("/member/getinfo/")) {
            long usedMb = (used(root) + MB - 1) / MB;
            return tag("status", 0) + tag("usedcapacity", usedMb) + tag("freecapacity", Math.max(0, quotaMb - usedMb))
                    + tag("package", tag("maxfilesize", maxFileMb));
        }
        if (path.equals("/webrelay/initbinaryupload/")) return initUpload(req);
        if (path.equals("/webrelay/finishbinaryupload/")) return finishUpload(req);
        if (path.equals("/fulltext/sqlquery/")) return search(req);
        if (!ENTRY_PATHS.contains(path)) return null;
        String idTag = path.equals("/folder/browse/") ? "folderid" : path.equals("/fsentry/getentryinfo/") ? "entryid"
                : path.equals("/folder/create/") ? "parent" : path.equals("/file/copy/") ? "fileid" : "id";
        File f = entry(text(req, idTag));
        if (f == null) return tag("status", 219);
        if (path.equals("/folder/browse/")) return f.isDirectory() ? browse(f, req) : tag("status", 219);
        if (path.equals("/fsentry/getentryinfo/")) {
            BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            String s = tag("status", 0) + tag("isfolder", f.isDirectory() ? 1 : 0)
                    + tag("display", b64(f.equals(root) ? "MySyncFolder" : f.getName()))
                    + tag("parent", f.equals(root) ? 0 : id(f.getParentFile()))
                    + tag("creationtime", a.creationTime().toMillis() / 1000) + tag("lastwritetime", f.lastModified() / 1000);
            return f.isDirectory() ? s : s + tag("filesize", f.length()) + tag("mimetype", mime(f.getName()));
        }
        if (path.equals("/folder/create/")) {
            File dir = new File(f, name(req, "display"));
            if (dir.exists()) return tag("status", 214);
            if (!f.isDirectory() || !dir.mkdir()) return tag("status", 219);
            touch(dir, lastwritetime(req));
            return tag("status", 0) + tag("id", id(dir));
        }
        if (f.equals(root)) return tag("status", 219);
        if (path.endsWith("/remove/")) {
            delete(f);
            return tag("status", 0);
        }
        File target = path.endsWith("/rename/") ? new File(f.getParentFile(), name(req, "display")) : entry(text(req, "parent"));
        if (target == null || !path.endsWith("/rename/") && !target.isDirectory()) return tag("status", 219);
        if (!path.endsWith("/rename/")) target = new File(target, f.getName());
        if (target.exists()) return tag("status", 214);
        if (path.equals("/file/copy/")) {
            Files.copy(f.toPath(), target.toPath());
            return tag("status", 0) + tag("id", id(target));
        }
        if (!f.renameTo(target)) return tag("status", 219);
        moved(f, target);
        return tag("status", 0);
    }

    private static String lastwritetime(Element req) {
        Node n = req.getElementsByTagName("lastwritetime").item(0);
        return n == null ? "" : n.getTextContent();
    }

    private String browse(File dir, Element req) {
        List<File> all = children(dir);
        int size = Integer.parseInt(text(req, "pagesize")), page = Math.max(1, Integer.parseInt(text(req, "page")));
        List<File> shown = size <= 0 ? all
                : all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder(tag("status", 0));
        sb.append(tag("parent", dir.equals(root) ? 0 : id(dir.getParentFile())))
                .append(tag("rawfoldername", b64(dir.equals(root) ? "MySyncFolder" : dir.getName())))
                .append(tag("totalcount", all.size()));
        for (File c : shown) {
            String item = tag("id", id(c)) + tag("display", b64(c.getName()))
                    + tag("createdtime", fmt.format(new Date(c.lastModified())));
            sb.append(c.isDirectory() ? tag("folder", item) : tag("file", item + tag("size", c.length())));
        }
        return sb.toString();
    }

    private String search(Element req) throws IOException {
        File dir = entry(text(req, "ancestorid"));
        if (dir == null || !dir.isDirectory()) return tag("status", 219);
        String keyword = name(req, "keyword").toLowerCase();
        String kind = text(req, "kind");
        List<String> exts = Arrays.asList(text(req, "extensions").toLowerCase().split("\\s+"));
        List<File> hits = new ArrayList<File>();
        List<File> todo = new ArrayList<File>(children(dir));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            if (f.isDirectory()) todo.addAll(children(f));
            String n = f.getName().toLowerCase();
            String ext = n.substring(n.lastIndexOf('.') + 1);
            if ((keyword.equals("%") || n.contains(keyword)) && !(kind.equals("1") && !f.isDirectory()) && !(kind.equals("2") && f.isDirectory())
                    && (exts.get(0).isEmpty() || f.isFile() && n.contains(".") && exts.contains(ext))) hits.add(f);
        }
        int offset = Integer.parseInt(text(req, "offset")), size = Integer.parseInt(text(req, "pagesize"));
        int end = size <= 0 ? hits.size() : Math.min(hits.size(), offset + size);
        StringBuilder sb = new StringBuilder(tag("status", 0) + tag("total", hits.size()));
        for (File f : hits.subList(Math.min(offset, end), end)) {
            long created = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
            sb.append(tag("entry", tag("id", id(f)) + tag("rawentryname", b64(f.getName()))
                    + tag("parent", id(f.getParentFile())) + tag("size", f.isFile() ? f.length() : 0)
                    + tag("kind", f.isDirectory() ? 1 : 2) + tag("attribute", tag("creationtime", created)
                    + tag("lastaccesstime", f.lastModified() / 1000) + tag("lastwritetime", f.lastModified() / 1000))));
        }
        return sb.toString();
    }

    // ---- upload: init gives a transaction id (or resumes one with its offset), the bytes follow by
    // /webrelay/resumebinaryupload/?tk=&tx=, finish checks size and SHA-512 checksum and files the upload

    private String initUpload(Element req) throws IOException {
        Upload up = uploads.get(text(req, "transactionid"));
        if (up != null) return tag("status", 0) + tag("transactionid", text(req, "transactionid"))
                + tag("offset", up.data.length());
        File parent = entry(text(req, "parent"));
        if (parent == null || !parent.isDirectory()) return tag("status", 219);
        up = new Upload();
        up.parent = parent;
        up.name = name(req, "display");
        if (new File(parent, up.name).exists()) return tag("status", 214);
        up.size = Long.parseLong(text(req, "size"));
        up.checksum = text(req, "checksum");
        up.lastwritetime = lastwritetime(req);
        up.data = File.createTempFile("upload", ".part");
        String tx = UUID.randomUUID().toString().replace("-", "");
        uploads.put(tx, up);
        return tag("status", 0) + tag("transactionid", tx) + tag("offset", 0);
    }

    private void resume(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : (query == null ? "" : query).split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        Upload up = uploads.get(q.get("tx"));
        if (!token.equals(q.get("tk")) || up == null) {
            read(ex.getRequestBody());
            reply(ex, token.equals(q.get("tk")) ? 404 : 403, "text/plain", new byte[0]);
            return;
        }
        OutputStream out = new FileOutputStream(up.data, true);
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        out.close();
        reply(ex, 200, "text/xml", ("<resumebinaryupload>" + tag("status", 0) + "</resumebinaryupload>").getBytes(UTF8));
    }

    private String finishUpload(Element req) throws Exception {
        Upload up = uploads.remove(text(req, "transactionid"));
        if (up == null) return tag("status", 219);
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        InputStream in = new FileInputStream(up.data);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        in.close();
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
        File dest = new File(up.parent, up.name);
        int status = up.data.length() != up.size || !up.checksum.isEmpty() && !up.checksum.equalsIgnoreCase(hex.toString())
                ? 3 : dest.exists() ? 214 : 0;
        if (status == 0) Files.move(up.data.toPath(), dest.toPath());
        else up.data.delete();
        if (status != 0) return tag("status", status);
        touch(dest, up.lastwritetime);
        return tag("status", 0) + tag("fileid", id(dest));
    }

    // ---- download and thumbnails

    private void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        String query = ex.getRequestURI().getRawQuery();
        String fi = query == null ? "" : query.replaceAll("^(?:.*&)?fi=([^&]*).*$", "$1");
        File f = entry(fi);
        if (parts.length < 4 || !token.equals(parts[3])) { reply(ex, 403, "text/plain", new byte[0]); return; }
        if (f == null || !f.isFile()) { reply(ex, 404, "text/plain", new byte[0]); return; }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of a bytes=a-b Range is used, so the reply always runs to the end of the
        // file. Under HTTP range rules, a server that honours the header sends just bytes a
        // through b.
        if (range != null && range.matches("bytes=\\d+-\\d*")) from = Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        from = Math.min(from, f.length());
        byte[] body = new byte[(int) (f.length() - from)];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        raf.seek(from);
        raf.readFully(body);
        raf.close();
        // Any Range header, even one that does not match bytes=n-, gets a 206 from offset 0. A
        // start past the end gives a 206 with an empty body. A standard HTTP server would ignore a
        // malformed Range and send a full 200, and would answer an unsatisfiable range with 416.
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
        reply(ex, range != null ? 206 : 200, mime(f.getName()), body);
    }

    private void thumbnail(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/", 5);
        if (parts.length < 5 || !token.equals(parts[3])) { reply(ex, 403, "text/plain", new byte[0]); return; }
        Map<String, String> h = new HashMap<String, String>();
        String header = new String(Base64.getMimeDecoder().decode(parts[4].replaceAll("\\.jpg$", "")), UTF8);
        for (String kv : header.split(",")) if (kv.contains("=")) h.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        boolean photo = path.startsWith("/webrelay/getresizedphoto/");
        File f = entry(photo ? h.get("pfd") : h.get("fi"));
        BufferedImage img = f == null || !f.isFile() ? null : photo ? ImageIO.read(f)
                : mime(f.getName()).startsWith("video") ? new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB) : null;
        if (img == null) { reply(ex, 404, "text/plain", new byte[0]); return; }
        if (!photo) {
            Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.GRAY);
            g.fillRect(0, 0, 160, 120);
            g.dispose();
        }
        String size = h.containsKey("size") ? h.get("size") : "0";
        int max = size.contains("x") ? Math.max(Integer.parseInt(size.substring(0, size.indexOf('x'))),
                Integer.parseInt(size.substring(size.indexOf('x') + 1)))
                : new int[] {0, 100, 50, 640, 150}[Math.min(4, Math.max(0, Integer.parseInt(size)))];
        double scale = max <= 0 ? 1 : Math.min(1, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale)), hgt = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, w, hgt, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        reply(ex, 200, "image/jpeg", bytes.toByteArray());
    }
}
