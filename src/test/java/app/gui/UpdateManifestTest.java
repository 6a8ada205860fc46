/*
 * Checks that UpdateManifest.matches is true only when both the version and the hash equal the
 * manifest's own, changing one of them at a time.
 */
package app.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class UpdateManifestTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String hash = "ab".repeat(32);
    private final UpdateManifest manifest = new UpdateManifest(1, "1.1.0", hash, 10L,
            URI.create("https://downloads.example/client/raldanor-1.1.0.jar"), Instant.now(), true);

    @Test
    void matchesOnlyWhenVersionAndHashBothMatch() {
        assertTrue(manifest.matches("1.1.0", hash));
        assertFalse(manifest.matches("1.0.0", hash));
        assertFalse(manifest.matches("1.1.0", "cd".repeat(32)));
    }
}
