package com.longtailvideo.jwplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Local HTTP server for player tests: serves the bodies put at paths (404 elsewhere) and records each request as path[?query]. */
public class MediaServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer http;

    public MediaServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            byte[] body = bodies.get(path);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            if (body != null && !head) ex.getResponseBody().write(body);
            ex.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        http.stop(0);
    }
}
