package com.calveto.play;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the portal's admin API (MainActivity's CONFIG_API_URL), which can't be had here.
 * It answers GET /api/check_update.php with the admin's settings, read as JSON from the given
 * file at each request, so that an edit takes effect on the app's next request; any other path
 * is 404. The app's URL stays as it is: the JVM's http proxy settings point at this server.
 */
public class AdminApi {

    private final HttpServer server;

    public AdminApi(Path settings) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && "/api/check_update.php".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(settings)
                    : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
