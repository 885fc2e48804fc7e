/*
 * Stand-in for the web server, not the real one: serves the plain pages and files under
 * stubs/web at /a/<path> (a path without a file of its own is <path>.html). A request with a
 * papaya-sid header is served only for a session id that the game server handed out, else 403.
 */
package com.jalvedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebServer {
    public static final int PORT = 8080;

    private final File _root;
    private final GameServer _game;
    private HttpServer _server;
    /** Every path asked for, in order, for whoever watches the server. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public WebServer(File root, GameServer game) {
        _root = root;
        _game = game;
    }

    public void start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        _server.createContext("/a/", this::serve);
        _server.start();
    }

    public void stop() {
        if (_server != null)
            _server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(3);
        requested.add(path);
        String sid = exchange.getRequestHeaders().getFirst("papaya-sid");
        File file = new File(_root, path);
        if (!file.isFile())
            file = new File(_root, path + ".html");
        int status = sid != null && !_game.sessions.contains(sid) ? 403
                : path.contains("..") || !file.isFile() ? 404 : 200;
        byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : ("error " + status).getBytes();
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
