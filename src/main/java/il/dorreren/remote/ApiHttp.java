package il.dorreren.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON requests to a server over HTTPS, with an optional bearer token. */
public final class ApiHttp {
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /** A non-2xx answer; status is the HTTP status code. */
    public static final class ResponseException extends IOException {
        public final int status;

        public ResponseException(int status, String message) {
            super("HTTP " + status + (message.isEmpty() ? "" : ": " + message));
            this.status = status;
        }
    }

    /**
     * Sends body as JSON with the method to baseUrl + path and returns the JSON answer (an empty
     * object for an empty body). The token goes as a bearer token only when it is not empty.
     * Redirects are not followed.
     */
    public static JSONObject request(String baseUrl, String token, String method, String path,
            JSONObject body) throws IOException, JSONException {
        URL url = new URL(endpoint(baseUrl) + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] payload = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            String text = read(success ? connection.getInputStream() : connection.getErrorStream());
            if (!success) throw new ResponseException(status, text.length() > 200 ? text.substring(0, 200) : text);
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /** The server address trimmed, without a trailing slash; it must be HTTPS with a host and no user info. */
    public static String endpoint(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        URI uri = URI.create(trimmed);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getHost().isEmpty() || uri.getRawUserInfo() != null)
            throw new IllegalArgumentException("A secure server address is required");
        return trimmed;
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_RESPONSE_BYTES) throw new IOException("Server response too large");
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private ApiHttp() {}
}
