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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path updates;
    private final SecureRandom random = new SecureRandom();
    /** Team API: device id by registration key, device id by token, and each device's last state. */
    private final Map<String, String> registrations = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();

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
        server.createContext("/v1/", this::team);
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

    /** The last state the device sent, with its registration name; null when the device is unknown. */
    public synchronized JSONObject device(String id) {
        return devices.get(id);
    }

    /**
     * POST /v1/register issues a token and a 32-hex device id (the same id again for the same
     * registration key); POST /v1/device/state keeps the state of the token's device; DELETE
     * /v1/device removes it. Both need the bearer token: 401 without a known one.
     */
    private synchronized void team(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            body = bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8"));
        } catch (JSONException error) {
            send(exchange, 400, "application/json", "{\"error\":\"bad_json\"}".getBytes());
            return;
        }
        try {
            if (route.equals("POST /v1/register")) {
                String key = body.optString("registrationKey", "");
                if (!key.matches("[a-f0-9]{64}")) {
                    send(exchange, 400, "application/json", "{\"error\":\"registration_key\"}".getBytes());
                    return;
                }
                String id = registrations.computeIfAbsent(key, ignored -> hex(16));
                String token = hex(32);
                tokens.values().remove(id);
                tokens.put(token, id);
                devices.put(id, new JSONObject(body.toString()).put("registered", true));
                json(exchange, 200, new JSONObject().put("token", token).put("deviceId", id));
                return;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String id = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
            if (route.equals("POST /v1/device/state") || route.equals("DELETE /v1/device")) {
                if (id == null || !devices.containsKey(id)) {
                    json(exchange, 401, new JSONObject().put("error", "unauthorized"));
                } else if (route.startsWith("POST")) {
                    devices.put(id, body);
                    json(exchange, 200, new JSONObject().put("deviceId", id));
                } else {
                    devices.remove(id);
                    tokens.values().remove(id);
                    registrations.values().remove(id);
                    json(exchange, 200, new JSONObject().put("deleted", true));
                }
                return;
            }
            json(exchange, 404, new JSONObject().put("error", "not_found"));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 255));
        return text.toString();
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes("UTF-8"));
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
