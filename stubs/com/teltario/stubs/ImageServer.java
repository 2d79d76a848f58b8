/*
 * Stand-in for the social networks' image hosts (avatars, covers, album and photo thumbnails):
 * GET of a published path answers its bytes with their content type, anything else 404.
 * Bound to 127.0.0.1 on a free port; the image URLs handed to the code are url(path).
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ImageServer {
    private final HttpServer server;
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();

    public ImageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] bytes;
                String type;
                synchronized (images) {
                    bytes = images.get(path);
                    type = types.get(path);
                }
                if (bytes == null || !"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** Publishes an image under path and returns its URL. */
    public String publish(String path, String contentType, byte[] bytes) {
        synchronized (images) {
            images.put(path, bytes);
            types.put(path, contentType);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
