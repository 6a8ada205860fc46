/*
 * Drives the login window and LoginClient against a local HttpServer on a free port, checking the
 * text shown for a refused login, an unreachable port and an answer that carries only a status
 * code. It also checks that remembered credentials fill the next window until their boxes are
 * unchecked, and that SecureStore keeps its values in an owner-only file under the directory named
 * by the raldanor.home system property. Swing work runs through EventQueue.invokeAndWait, and
 * because the login runs off the event thread, its result is awaited by polling the status label
 * for up to about ten seconds.
 */
package app.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.ui.RaldaNorApplication;
import com.raldanor.update.UpdateClient;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginTest {
    /**
     * A new directory for each test: it is the client home in every ClientConfig built here and
     * becomes raldanor.home in the store test.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void lookAndFeel() throws Exception {
        // Runs once on the event thread before any frame is built, so every window in this class
        // uses the same look and feel.
        EventQueue.invokeAndWait(RaldaNorApplication::configureLookAndFeel);
    }

    @Test
    void refusedLoginShowsTheServerMessageAndClearsTheAuthCode() throws Exception {
        // Port 0 makes the system choose a free port, which is read back from getAddress when the
        // URI is built; a backlog of 0 leaves the system default.
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        var request = new AtomicReference<String>();
        // The handler keeps the raw request body so the test can check the JSON fields sent, then
        // answers 403 with a JSON message for the window to show.
        server.createContext("/login", exchange -> {
            request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            var body = "{\"message\":\"No active subscription.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // openFrame returns only once the window shows its ready status, so the typing and
            // click below never race the window's own start-up.
            var frame = openFrame(config(URI.create("http://localhost:" + server.getAddress().getPort() + "/login")));
            EventQueue.invokeAndWait(() -> {
                // Index 0 is the first JTextField found depth-first, which this test uses as the
                // username field.
                field(frame, 0).setText("alice");
                frame.passwordField.setText("code-1");
                button(frame, "Login").doClick();
            });
            // The status label is the only signal that the background login has finished; it must
            // end up showing the server's message word for word.
            awaitStatus(frame, "No active subscription.");
            // After a refusal the code field is cleared and both the field and the button are
            // enabled again for a new attempt.
            EventQueue.invokeAndWait(() -> {
                assertEquals("", new String(frame.passwordField.getPassword()));
                assertTrue(button(frame, "Login").isEnabled());
                assertTrue(frame.passwordField.isEnabled());
            });
            // Substring checks make the order of the JSON fields irrelevant; the full body is
            // passed as the failure message so a mismatch shows what was sent.
            assertTrue(request.get().contains("\"username\":\"alice\""), request.get());
            assertTrue(request.get().contains("\"authCode\":\"code-1\""), request.get());
            assertTrue(request.get().contains("\"deviceId\""), request.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void unreachableServerGivesAReadableMessage() throws Exception {
        int port;
        // Binding and then closing a ServerSocket gives a port that is very likely free, so
        // connecting to it is refused.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        var client = new LoginClient(config(URI.create("http://localhost:" + port + "/login")), null);
        // A refused connection must come back as an IllegalStateException with a fixed message,
        // not as the raw network exception.
        var failure = assertThrows(IllegalStateException.class, () -> client.login("alice", "x".toCharArray()));
        assertEquals("Could not reach the Corvid login server.", failure.getMessage());
    }

    @Test
    void answerWithoutMessageNamesTheStatus() throws Exception {
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/login", exchange -> {
            // A length of -1 sends no body, so there is no message to show and the client must
            // fall back to naming the status code.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        server.start();
        try {
            var client = new LoginClient(config(URI.create("http://localhost:" + server.getAddress().getPort() + "/login")), null);
            var failure = assertThrows(IllegalStateException.class, () -> client.login("alice", "x".toCharArray()));
            assertEquals("Login failed (HTTP 502).", failure.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void rememberedCredentialsPrefillTheNextWindowUntilUnchecked() throws Exception {
        // What LoginWorker stores after a successful login.
        CredentialStore.save("alice", "code-1".toCharArray(), true, true);
        // Port 1 is never contacted here; this test only opens windows and toggles their check
        // boxes.
        var config = config(URI.create("http://localhost:1/login"));
        var frame = openFrame(config);
        EventQueue.invokeAndWait(() -> {
            assertEquals("alice", field(frame, 0).getText());
            assertEquals("code-1", new String(frame.passwordField.getPassword()));
            // Unchecking the auth box in one window must drop the stored code while keeping the
            // username for the next window.
            button(frame, "Remember auth").doClick();
            frame.dispose();
        });
        var next = openFrame(config);
        EventQueue.invokeAndWait(() -> {
            assertEquals("alice", field(next, 0).getText());
            assertEquals("", new String(next.passwordField.getPassword()));
            assertTrue(!button(next, "Remember auth").isSelected());
            // Unchecking the username box too means the third window starts with an empty name
            // field.
            button(next, "Remember username").doClick();
        });
        var last = openFrame(config);
        EventQueue.invokeAndWait(() -> assertEquals("", field(last, 0).getText()));
    }

    @Test
    void storeKeepsItsValuesInAnOwnerOnlyFile() throws Exception {
        // Points SecureStore at the temp directory; the property is cleared in finally so it does
        // not leak into later tests in the same JVM.
        System.setProperty("raldanor.home", home.toString());
        try {
            var store = SecureStore.open().orElseThrow();
            store.put("deviceId", "device-1");
            store.close();
            assertEquals("device-1", SecureStore.open().orElseThrow().get("deviceId"));
            // rw------- is read and write for the owner and nothing for group or others;
            // Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
            // without POSIX attributes.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(home.resolve("secure-store.properties"))));
        } finally {
            System.clearProperty("raldanor.home");
        }
    }

    private ClientConfig config(URI loginUri) {
        // Only the login URI changes between tests; the home, profile id, timeout and version are
        // the same for all.
        return new ClientConfig(loginUri, URI.create("http://localhost:1/"), home, "evolve", "corvid", Duration.ofSeconds(5), "1.0.0");
    }

    /**
     * Builds and shows the frame on the event thread, then waits for the ready status, so callers
     * can act on it at once.
     */
    private static LoginFrame openFrame(ClientConfig config) throws Exception {
        var frame = new AtomicReference<LoginFrame>();
        EventQueue.invokeAndWait(() -> {
            frame.set(new LoginFrame(new LoginClient(config, null), new UpdateClient(config)));
            frame.get().setVisible(true);
        });
        awaitStatus(frame.get(), "Development build. Enter your credentials.");
        return frame.get();
    }

    private static void awaitStatus(LoginFrame frame, String expected) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts, so a timeout fails
        // showing both the expected and the actual text.
        for (int i = 0; i < 100 && !expected.equals(frame.statusLabel.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, frame.statusLabel.getText());
    }

    private static JTextField field(Container root, int index) {
        return components(root, JTextField.class).get(index);
    }

    private static AbstractButton button(Container root, String text) {
        // Takes the first button whose text matches exactly; orElseThrow throws
        // NoSuchElementException when there is none.
        return components(root, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
    }

    /**
     * Searches depth-first, adding a matching container before its own descendants, so the list
     * indices follow that order.
     */
    private static <T> List<T> components(Container root, Class<T> type) {
        var found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(components(container, type));
            }
        }
        return found;
    }
}
