package app.gui;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Client settings. Each one is read from a system property first, then from an environment
 * variable, then falls back to its default.
 */
public record ClientConfig(
        URI loginUri,
        URI contentUri,
        Path homeDir,
        String serverId,
        String scriptId,
        Duration requestTimeout,
        String clientVersion
) {
    public static ClientConfig fromEnvironment() {
        return new ClientConfig(
                URI.create(setting("raldanor.login.url", "RALDANOR_LOGIN_URL", "https://portal.example/api/login")),
                // A trailing slash keeps relative addresses inside the content base.
                URI.create(withSlash(setting("raldanor.content.url", "RALDANOR_CONTENT_URL", "https://portal.example/content/"))),
                Path.of(setting("raldanor.home", "RALDANOR_HOME",
                        Path.of(System.getProperty("user.home"), ".raldanor").toString())).toAbsolutePath(),
                setting("raldanor.server", "RALDANOR_SERVER", "evolve"),
                setting("raldanor.script", "RALDANOR_SCRIPT", "corvid"),
                Duration.ofSeconds(10),
                AppVersion.current());
    }

    private static String setting(String property, String variable, String fallback) {
        var value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            value = System.getenv(variable);
        }
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String withSlash(String value) {
        return value.endsWith("/") ? value : value + "/";
    }
}
