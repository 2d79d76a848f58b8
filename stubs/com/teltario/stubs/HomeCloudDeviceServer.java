// Stand-in for a HomeCloud home device (and the directory that lists a user's devices): an HTTPS
// server on 127.0.0.1 (self-signed certificate made with the JDK's keytool; trustStore() names the
// keystore for javax.net.ssl.trustStore) that answers the device's AWS-like XML paths from a local
// folder. Entry ids are numbers (0 = the folder itself). Paths: /device/list/,
// /member/obtaintoken/ (checks the access code), /folder/browse/, /folder/create/,
// /fsentry/getentryinfo/, /fulltext/sqlquery/<token>, /file/move/, /folder/move/, /file/copy/,
// /webrelay/directdownload/<token>/?fi= (Range), /webrelay/directupload/<token>/.
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HomeCloudDeviceServer {
    private static final String PASSWORD = "changeit";
    private static File sKeyStore;
    private final HttpsServer mServer;
    private final File mRoot;
    private final File mKeyStore;
    private final String mDeviceId;
    private final String mName;
    private final String mAccessCode;
    private volatile String mToken;
    private final Map<String, String> mIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mPaths = new ConcurrentHashMap<String, String>();

    public HomeCloudDeviceServer(File root, String deviceId, String name, String accessCode) throws Exception {
        mRoot = root;
        mDeviceId = deviceId;
        mName = name;
        mAccessCode = accessCode;
        mKeyStore = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(mKeyStore);
        ks.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (FileNotFoundException e) {
                    answer(exchange, "answer", "404", "");
                } catch (RuntimeException e) {
                    StubHttp.send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
                }
            }
        });
        mServer.start();
        mPaths.put("0", root.getCanonicalPath());
    }

    /** One keystore for all servers of this run, so that the trust store stays the same file. */
    private static synchronized File keyStore() throws Exception {
        if (sKeyStore == null) {
            File ks = File.createTempFile("homecloud", ".p12");
            ks.delete();
            ks.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
                    "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext",
                    "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD,
                    "-keypass", PASSWORD).redirectErrorStream(true).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            sKeyStore = ks;
        }
        return sKeyStore;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The keystore with the server's certificate (PKCS12, password "changeit"). */
    public String trustStore() {
        return mKeyStore.getPath();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The entry of a numeric id; an unknown id names no file. */
    private File file(String id) throws IOException {
        String path = mPaths.get(id);
        if (path == null) {
            throw new FileNotFoundException("no entry " + id);
        }
        return new File(path);
    }

    /** Entries get numeric ids as the device's API gives them: the root 0, others when first seen. */
    private synchronized String id(File f) throws IOException {
        String path = f.getCanonicalPath();
        if (path.equals(mRoot.getCanonicalPath())) {
            return "0";
        }
        String id = mIds.get(path);
        if (id == null) {
            id = String.valueOf(mIds.size() + 1);
            mIds.put(path, id);
            mPaths.put(id, path);
        }
        return id;
    }

    private String entry(File f) throws IOException {
        File[] children = f.listFiles();
        boolean hasChild = false;
        for (int i = 0; children != null && i < children.length; i++) {
            hasChild |= children[i].isDirectory();
        }
        return "<id>" + esc(id(f)) + "</id><display>" + esc(f.getName()) + "</display><isfolder>"
                + (f.isDirectory() ? 1 : 0) + "</isfolder><haschild>" + (hasChild ? 1 : 0) + "</haschild><size>"
                + (f.isDirectory() ? 0 : f.length()) + "</size><lastwritetime>" + f.lastModified() + "</lastwritetime>";
    }

    private void answer(HttpExchange exchange, String root, String status, String body) throws IOException {
        StubHttp.send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + root + "><status>"
                + status + "</status>" + body + "</" + root + ">").getBytes("UTF-8"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/webrelay/")) {
            Map<String, String> q = StubHttp.query(exchange.getRequestURI().getRawQuery());
            if (mToken == null || !path.contains("/" + mToken + "/")) {
                StubHttp.send(exchange, 401, "text/plain", new byte[0]);
            } else if (path.startsWith("/webrelay/directdownload/")) {
                download(exchange, file(q.get("fi")));
            } else {
                upload(exchange, new File(file(q.get("pa")), q.get("na")), Long.parseLong(q.get("offset")));
            }
            return;
        }
        String xml = new String(StubHttp.body(exchange), "UTF-8");
        if (path.startsWith("/fulltext/sqlquery/")) {
            if (mToken == null || !path.equals("/fulltext/sqlquery/" + mToken)) {
                answer(exchange, "sqlquery", "401", "");
                return;
            }
            StringBuilder body = new StringBuilder();
            String ancestor = tag(xml, "ancestorid");
            search(file(ancestor.length() == 0 ? "0" : ancestor), tag(xml, "keyword").toLowerCase(),
                    (" " + tag(xml, "ext").toLowerCase() + " "), body);
            answer(exchange, "sqlquery", "0", body.toString());
        } else if (path.equals("/device/list/")) {
            answer(exchange, "devicelist", "0", "<device><id>" + esc(mDeviceId) + "</id><name>" + esc(mName)
                    + "</name><accesscode>" + esc(mAccessCode) + "</accesscode></device>");
        } else if (path.equals("/member/obtaintoken/")) {
            if (!mAccessCode.equals(tag(xml, "accesscode")) || !mDeviceId.equals(tag(xml, "deviceid"))) {
                answer(exchange, "obtaintoken", "401", "");
                return;
            }
            mToken = UUID.randomUUID().toString();
            SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
            answer(exchange, "obtaintoken", "0", "<token>" + mToken + "</token><expiredate>"
                    + rfc3339.format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000L)) + "</expiredate>");
        } else if (!tag(xml, "token").equals(mToken)) {
            answer(exchange, "answer", "401", "");
        } else if (path.equals("/folder/browse/")) {
            File[] children = file(tag(xml, "folderid")).listFiles();
            if (children == null) {
                answer(exchange, "browse", "404", "");
                return;
            }
            StringBuilder body = new StringBuilder();
            for (File child : children) {
                body.append("<entry>").append(entry(child)).append("</entry>");
            }
            answer(exchange, "browse", "0", body.toString());
        } else if (path.equals("/folder/create/")) {
            File folder = new File(file(tag(xml, "parent")), tag(xml, "display"));
            answer(exchange, "create", folder.exists() ? "409" : folder.mkdir() ? "0" : "404", "<id>" + esc(id(folder)) + "</id>");
        } else if (path.equals("/file/move/") || path.equals("/folder/move/")) {
            String id = tag(xml, "id");
            File from = file(id);
            File to = new File(file(tag(xml, "parent")), from.getName());
            boolean moved = !to.exists() && from.renameTo(to);
            if (moved) { // the entry keeps its id
                mIds.remove(from.getCanonicalPath());
                mIds.put(to.getCanonicalPath(), id);
                mPaths.put(id, to.getCanonicalPath());
            }
            answer(exchange, "move", moved ? "0" : to.exists() ? "409" : "404", "");
        } else if (path.equals("/file/copy/")) {
            File parent = file(tag(xml, "parent"));
            Matcher ids = Pattern.compile("<id>(.*?)</id>").matcher(xml);
            while (ids.find()) {
                File from = file(ids.group(1));
                java.nio.file.Files.copy(from.toPath(), new File(parent, from.getName()).toPath());
            }
            answer(exchange, "copy", "0", "");
        } else if (path.equals("/fsentry/getentryinfo/")) {
            File f = file(tag(xml, "entryid"));
            answer(exchange, "getentryinfo", f.exists() ? "0" : "404", f.exists() ? entry(f) : "");
        } else {
            StubHttp.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Files under the folder whose name holds the keyword and, if extensions are given, ends in one. */
    private void search(File folder, String keyword, String extensions, StringBuilder body) throws IOException {
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            String name = children[i].getName().toLowerCase();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if (children[i].isDirectory()) {
                search(children[i], keyword, extensions, body);
            } else if (name.contains(keyword) && (extensions.trim().length() == 0 || extensions.contains(" " + ext + " "))) {
                body.append("<entry>").append(entry(children[i])).append("</entry>");
            }
        }
    }

    private void download(HttpExchange exchange, File f) throws IOException {
        if (!f.isFile()) {
            StubHttp.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a Range header is read, so bytes=100-199 still sends everything from
        // byte 100 to the end of the file, with a Content-Range that runs to the last byte. An
        // HTTP server honouring that range would send only bytes 100 to 199.
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > f.length()) {
            StubHttp.send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] data = new byte[(int) (f.length() - from)];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        raf.seek(from);
        raf.readFully(data);
        raf.close();
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
        }
        StubHttp.send(exchange, range == null ? 200 : 206, "application/octet-stream", data);
    }

    private void upload(HttpExchange exchange, File f, long offset) throws IOException {
        byte[] data = StubHttp.body(exchange);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(offset);
        raf.seek(offset);
        raf.write(data);
        raf.close();
        answer(exchange, "upload", "0", "<id>" + esc(id(f)) + "</id>");
    }
}
