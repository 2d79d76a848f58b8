/*
 * Stand-in for the au Cloud OAuth 2.0 token endpoint (a sign-in service): POST /token with an
 * authorization code that the run issued gives a token JSON; a code is good once.
 * Bound to 127.0.0.1 on a free port; point the sign-in at it with the system property
 * host.oauth.aucloud.example = base().
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AucTokenServer {
    private final HttpServer server;
    private final Set<String> codes = new HashSet<String>();

    public AucTokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parse(read(exchange.getRequestBody()));
                boolean ok;
                synchronized (codes) {
                    // Only the method, grant_type and code are checked: client_id, client
                    // credentials and redirect_uri, which an OAuth 2.0 server checks for this
                    // grant, are ignored in this stub, and every other grant, refresh_token
                    // included, gets invalid_grant rather than the unsupported_grant_type an OAuth
                    // 2.0 server answers.
                    ok = "POST".equals(exchange.getRequestMethod())
                            && "authorization_code".equals(form.get("grant_type"))
                            && codes.remove(form.get("code"));
                }
                String body = ok
                        ? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                                + "\"expires_in\":3600,\"refresh_token\":\"" + UUID.randomUUID() + "\"}"
                        : "{\"error\":\"invalid_grant\"}";
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(ok ? 200 : 400, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The base URL to use instead of the given host. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An authorization code, as the sign-in page would hand it to the redirect URI. */
    public String issueCode() {
        String code = UUID.randomUUID().toString();
        synchronized (codes) {
            codes.add(code);
        }
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }
}
