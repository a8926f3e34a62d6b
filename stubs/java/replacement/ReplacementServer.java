/*
 * Replacement for the servers the app talks to, which cannot be reached here: the update server
 * (https://updates.example/nogps/...) and the team server (https://team-server.example/v1/...).
 * One HTTPS server on loopback port 443, with the JDK's com.sun.net.httpserver. The run points
 * those names at this machine (stubs/hosts through -Djdk.net.hosts.file) and trusts the
 * certificate the build makes (target/stubs); the app's URLs stay as written.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path updates;

    /**
     * Serves the files of the updates folder under /nogps/. The key store is the system property
     * replacement.keystore (PKCS12, password "changeit").
     */
    public static ReplacementServer start(Path updates) throws Exception {
        return new ReplacementServer(updates);
    }

    private ReplacementServer(Path updates) throws Exception {
        this.updates = updates;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("replacement.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/nogps/", this::update);
        server.start();
    }

    /** GET /nogps/NAME: the file NAME of the updates folder. */
    private void update(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/nogps/".length());
        Path file = updates.resolve(name).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || !file.startsWith(updates) || !Files.isRegularFile(file)) {
            send(exchange, 404, "application/json", "{\"error\":\"not_found\"}".getBytes());
            return;
        }
        send(exchange, 200, name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override public void close() { server.stop(0); }
}
