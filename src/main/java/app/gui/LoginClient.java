/*
 * Posts the username, auth code, client version and a device id as JSON to the login URI, and
 * turns the JSON answer into a LoginResult. When a SecureStore is given, the device id is kept in
 * it, so logins that use one store send the same id. Network, JSON and interruption failures,
 * error statuses and a missing token each become an IllegalStateException with a message for the
 * user.
 */
package app.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Signs a subscriber in at the login server. Every failure is an unchecked exception whose message
 * can be shown to the user as is.
 */
public final class LoginClient {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final ClientConfig config;
    private final SecureStore store;
    private final HttpClient httpClient;

    /**
     * @param store keeps the device id; may be null, in which case a new id is sent each run
     */
    public LoginClient(ClientConfig config, SecureStore store) {
        this.config = config;
        this.store = store;
        this.httpClient = HttpClient.newBuilder().connectTimeout(config.requestTimeout()).build();
    }

    public ClientConfig config() {
        return config;
    }

    public LoginResult login(String username, char[] authCode) {
        try {
            // The auth code is copied into a String here so that it can be serialised.
            var body = mapper.writeValueAsString(Map.of(
                    "username", username,
                    "authCode", new String(authCode),
                    "clientVersion", config.clientVersion(),
                    "deviceId", deviceId()));
            var request = HttpRequest.newBuilder(config.loginUri())
                    .timeout(config.requestTimeout())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // The body is read whatever the status, because error answers may also carry a JSON
            // message.
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonNode answer = readAnswer(response.body());
            if (response.statusCode() != 200) {
                // On an error status the server's message field is shown when present; a 401 with
                // no message shows Login failed (HTTP 401).
                var message = answer.path("message").asText("");
                throw new IllegalStateException(message.isBlank() ? "Login failed (HTTP " + response.statusCode() + ")." : message);
            }
            // A 200 answer without a non-blank token counts as a failure, not as a session.
            var token = answer.path("token").asText("");
            if (token.isBlank()) {
                throw new IllegalStateException("The login server sent no session.");
            }
            // The account name from the answer is used; the typed name is kept when the answer has
            // none.
            return new LoginResult(answer.path("username").asText(username), token);
        } catch (IOException ex) {
            // Covers unreachable servers, timeouts and a request body that cannot be serialised.
            throw new IllegalStateException("Could not reach the Corvid login server.", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Login was interrupted.", ex);
        }
    }

    /**
     * An answer that is not JSON reads as an empty object.
     */
    private static JsonNode readAnswer(String body) {
        try {
            // A blank body is parsed as an empty object, so the path lookups in login find
            // nothing.
            return mapper.readTree(body == null || body.isBlank() ? "{}" : body);
        } catch (IOException ex) {
            return mapper.createObjectNode();
        }
    }

    private String deviceId() {
        if (store == null) {
            return UUID.randomUUID().toString();
        }
        var id = store.get("deviceId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The new id only goes into the store's memory here; it reaches disk when the store is
            // closed.
            store.put("deviceId", id);
        }
        return id;
    }
}
