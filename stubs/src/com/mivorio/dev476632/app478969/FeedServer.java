// Stand-in for the podcast's feed host, which can't be reached here: a small HTTP server that
// serves the files of a folder (stubs/feed) by path, whatever host name a request names. Clients
// reach it as their HTTP proxy, so the app's own feed and media URLs are answered locally.
package com.mivorio.dev476632.app478969;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    private final File folder;
    private HttpServer server;

    public FeedServer(File folder) {
        this.folder = folder;
    }

    /**
     * Binds 127.0.0.1 on a free port and returns the port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new FileHandler());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Routes the JVM's plain-HTTP connections to this server; call after start().
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Proxy requests carry absolute URIs; only the path picks the file.
            File file = new File(folder, exchange.getRequestURI().getPath());
            try {
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                // A fixed length makes the server send the Content-Length header.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }
}
