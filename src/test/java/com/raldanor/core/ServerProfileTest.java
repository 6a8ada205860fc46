/*
 * Checks that ServerProfile.load falls back to a bundled profile when the home directory has none,
 * that a file under home/profiles replaces its host and port while the display name stays the
 * bundled one, and that an unknown id is refused with IllegalArgumentException.
 */
package com.raldanor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerProfileTest {
    @TempDir
    Path home;

    @Test
    void homeFileOverridesTheBundledProfile() throws Exception {
        // The temp home has no profiles yet, so this port must come from the bundled profile.
        assertEquals(43594, ServerProfile.load("evolve", home).port());
        Files.createDirectories(home.resolve("profiles"));
        Files.writeString(home.resolve("profiles/evolve.properties"), "game.host=localhost\ngame.port=43595\n");
        // The home file sets only host and port; the display name checked below still comes from
        // the bundled profile.
        var profile = ServerProfile.load("evolve", home);
        assertEquals("localhost", profile.host());
        assertEquals(43595, profile.port());
        assertEquals("Evolve", profile.displayName());
    }

    @Test
    void unknownProfileIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> ServerProfile.load("unknown", home));
    }
}
