package com.calveto.play;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the portal's admin API (MainActivity's CONFIG_API_URL), which can't be had here.
 * It answers GET /api/check_update.php over HTTPS with the admin's settings, read as JSON from the
 * given file at each request, so that an edit takes effect on the app's next request; any other
 * path is 404. The app's URL stays as it is: the JVM's https proxy settings point at this server's
 * tunnel, and HTTPS connections trust the certificate for portal.example that keytool makes here.
 */
public class AdminApi {

    private static final String PASSWORD = "stub-only";
    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket tunnel;
    // daemon threads: the tunnel and each connection through it, until stop() closes them
    private final ExecutorService threads = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        return thread;
    });

    public AdminApi(Path settings) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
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

        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        threads.submit(() -> {
            while (true) {
                Socket app = tunnel.accept();
                threads.submit(() -> connect(app));
            }
        });
        System.setProperty("https.proxyHost", tunnel.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /** Answers the app's CONNECT as a proxy does, then carries the bytes both ways to the server. */
    private Void connect(Socket app) throws IOException {
        DataInputStream in = new DataInputStream(app.getInputStream());
        for (int last = 0; last != 0x0d0a0d0a; last = last << 8 | in.readUnsignedByte()) {
        }
        app.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Socket portal = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        threads.submit(() -> pipe(portal, app));
        return pipe(app, portal);
    }

    private static Void pipe(Socket from, Socket to) throws IOException {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
        return null;
    }

    /** The portal's key and certificate, made once with the JDK's keytool; HTTPS connections trust it. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path store = Files.createTempDirectory("portal").resolve("portal.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
                    .toString(), "-genkeypair", "-keyalg", "RSA", "-dname", "CN=portal.example",
                    "-ext", "SAN=dns:portal.example", "-keystore", store.toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the portal's certificate");
            }
            KeyStore keys = KeyStore.getInstance(store.toFile(), PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return tls;
    }

    public void stop() throws IOException {
        server.stop(0);
        tunnel.close();
    }
}
