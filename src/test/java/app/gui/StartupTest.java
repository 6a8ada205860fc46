/*
 * Runs the application's main inside the test JVM, finds the login window among the open frames
 * and checks its title, its status text and the FlatDarkLaf look and feel. A second test starts a
 * separate JVM with the JDWP agent listening on a free loopback port and expects it to exit with
 * status 1 and a refusal message, before the login window's name ever appears in its output.
 */
package app.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.raldanor.ui.RaldaNorApplication;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The start as `main` runs it. The login window is left open: this class runs in its own JVM.
 */
class StartupTest {
    @Test
    void startOpensTheDarkLoginWindowWithTheDevelopmentMessage() throws Exception {
        // main returns before the window is showing, so the loop scans Frame.getFrames every 100
        // ms for up to about ten seconds.
        RaldaNorApplication.main(new String[0]);
        LoginFrame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (var candidate : Frame.getFrames()) {
                if (candidate instanceof LoginFrame login && login.isShowing()) {
                    frame = login;
                }
            }
        }
        var login = frame;
        assertTrue(login != null, "no login window");
        // The status text is set after the window appears, so it is awaited first and then checked
        // on the event thread.
        for (int i = 0; i < 100 && !login.statusLabel.getText().startsWith("Development"); i++) {
            Thread.sleep(100);
        }
        EventQueue.invokeAndWait(() -> {
            assertEquals("Development build. Enter your credentials.", login.statusLabel.getText());
            assertEquals("Corvid Login", login.getTitle());
            assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
        });
    }

    @Test
    void debuggerAttachedIsRefusedWithStatusOne() throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Headless mode keeps the child from opening windows; suspend=n lets it run without a
        // debugger connecting, and address port 0 picks a free port.
        var process = new ProcessBuilder(List.of(java, "-Djava.awt.headless=true",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
                "-cp", System.getProperty("java.class.path"), RaldaNorApplication.class.getName()))
                .redirectErrorStream(true)
                .redirectInput(new File("/dev/null"))
                .start();
        // waitFor returns false after 30 seconds, failing the test instead of letting it hang.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.exitValue(), output);
        assertTrue(output.contains("RaldaNor cannot run with a debugger or Java agent attached."), output);
        // The login window's title word must never be printed, showing the refusal happens before
        // the login window is built.
        assertTrue(!output.contains("Corvid"), output);
    }
}
