// Stand-in server for the main account's web services (placeholder hosts aae.example, the AAE
// service area, portal.storage.example, account.example, ipinfo.io): service-area lookup, AAE
// login, web-storage token, the JSON sign-up/login API and the external-IP lookup. It keeps the
// accounts it is given or signed up and answers from them. Bound to 127.0.0.1 on a free port.
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    /** Service-area host this server hands out. */
    public static final String AREA = "aae01.aae.example";
    private static final String[] HOSTS = {"aae.example", "portal.storage.example", "account.example", "ipinfo.io"};

    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mCountries = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();

    public AccountServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Points the placeholder hosts at this server. */
    public void setHostProperties() {
        for (String host : HOSTS) {
            System.setProperty("host." + host, base());
        }
        System.setProperty("host." + AREA, base() + "/area/" + AREA);
    }

    public void addAccount(String user, String password) {
        mPasswords.put(user, password);
    }

    public boolean hasAccount(String user) {
        return mPasswords.containsKey(user);
    }

    /** The account a user ticket was handed to, or null. */
    public String userOfTicket(String ticket) {
        return ticket == null ? null : mTickets.get(ticket);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** 0 when the account exists with this password, 1 for a wrong password, 5 for no account. */
    private int check(String user, String password) {
        String stored = user == null ? null : mPasswords.get(user);
        if (stored == null)
            return 5;
        return stored.equals(password) ? 0 : 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // An AAE area server is reached under /area/<area>; it knows only the accounts of AREA.
        String area = null;
        Matcher am = Pattern.compile("^/area/([^/]+)(/.*)$").matcher(path);
        if (am.matches()) {
            area = am.group(1);
            path = am.group(2);
        }
        String body = read(ex.getRequestBody());
        String reply;
        String type = "text/xml; charset=utf-8";
        try {
            if (path.equals("/aae/getservicearea")) {
                int status = check(tag(body, "userid"), tag(body, "passwd"));
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><getservicearea><status>" + status + "</status>"
                        + (status == 0 ? "<servicearea>" + AREA + "</servicearea>" : "") + "</getservicearea>";
            } else if (path.equals("/aae/login")) {
                String user = tag(body, "userid");
                int status = check(user, tag(body, "passwd"));
                if (status == 0 && !AREA.equals(area))
                    status = 2;
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><login><status>" + status + "</status>");
                if (status == 0) {
                    String ticket = UUID.randomUUID().toString().replace("-", "");
                    mTickets.put(ticket, user);
                    sb.append("<usersvclevel>1</usersvclevel><cusid>").append(Math.abs(user.hashCode()))
                            .append("</cusid><userticket>").append(ticket)
                            .append("</userticket><deviceid>").append(Math.abs(tag(body, "devicemd5mac").hashCode()))
                            .append("</deviceid><deviceticket>").append(UUID.randomUUID().toString().replace("-", ""))
                            .append("</deviceticket><relayinfo>relay.").append(AREA).append("</relayinfo><stuninfo>stun.")
                            .append(AREA).append("</stuninfo><turninfo>turn.").append(AREA).append("</turninfo><time>")
                            .append(System.currentTimeMillis() / 1000).append("</time><ssoflag>1</ssoflag>");
                }
                reply = sb.append("</login>").toString();
            } else if (path.startsWith("/member/acquiretoken")) {
                JSONObject request = new JSONObject(body);
                int status = check(request.optString("userid", null), request.optString("passwd", null));
                JSONObject out = new JSONObject().put("status", status);
                if (status == 0) {
                    out.put("token", UUID.randomUUID().toString().replace("-", ""));
                    out.put("webRelay", "w01.storage.example");
                    out.put("infoRelay", "ir01.storage.example");
                    out.put("serviceGateway", "sg01.storage.example");
                    out.put("awssearchserver", "ss01.storage.example");
                    out.put("ssoflag", "1");
                }
                reply = out.toString();
                type = "application/json";
            } else if (path.startsWith("/webapi")) {
                Map<String, String> form = form(body);
                JSONObject para = new JSONObject(form.get("ParaJson"));
                String user = para.optString("login", "");
                String password = para.optString("passwd", "");
                JSONObject out = new JSONObject();
                if ("w000000012".equals(form.get("ApiID"))) {
                    if (mPasswords.containsKey(user)) {
                        out.put("status", 2).put("desc", "The account " + user + " already exists.");
                    } else {
                        mPasswords.put(user, password);
                        mCountries.put(user, para.optString("country", ""));
                        out.put("status", 1).put("desc", "registered");
                    }
                } else if ("w000000011".equals(form.get("ApiID"))) {
                    int status = check(user, password);
                    out.put("status", status == 0 ? 1 : 0).put("desc", status == 0 ? "signed in" : "sign-in refused");
                } else {
                    out.put("status", 0).put("desc", "unknown ApiID");
                }
                reply = out.toString();
                type = "application/json";
            } else if (path.equals("/json")) {
                // Only the ip field is sent back; ipinfo.io's /json also gives fields such as
                // city, region and country.
                reply = new JSONObject().put("ip", ex.getRemoteAddress().getAddress().getHostAddress()).toString();
                type = "application/json";
            } else {
                send(ex, 404, "text/plain", "not found");
                return;
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e));
            return;
        }
        send(ex, 200, type, reply);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Unescaped text of the first element named tag, or null. */
    static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find())
            return null;
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
