/*
 * Tests the standalone updater from the outside: each case builds jar files in a temporary folder,
 * runs the updater, then checks which files remain and what they contain. The first two cases
 * start it in a separate JVM, the way `UpdateClient` does. The first case gives it the checksum of
 * the prepared jar and expects exit status 0, the prepared jar's content at the current path, and
 * no prepared jar or workspace left. The second gives it a checksum that does not match and
 * expects status 1 with the old jar untouched. The third calls `replaceJar` in this JVM and checks
 * that only update leftovers next to the jar are deleted.
 */
package com.raldanor.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gui.JarFiles;

class StandaloneUpdaterTest {
    @TempDir
    Path dir;

    /** Runs the updater as `UpdateClient` does, for a client that has already ended, and returns its exit status. */
    private int runUpdater(Path current, Path prepared, Path workspace, String sha256) throws Exception {
        // The updater gets the pid of a `/bin/true` process that has already exited, as if the
        // client it waits for has already closed, so the test needs a Unix-like system.
        var ended = new ProcessBuilder("/bin/true").start();
        ended.waitFor();
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The classpath `target/classes` is relative, so the classes must already be compiled and
        // the test must run from the project root; `inheritIO` shows the updater's output in the
        // test log.
        var updater = new ProcessBuilder(List.of(java, "-cp", "target/classes", StandaloneUpdater.class.getName(),
                Long.toString(ended.pid()), current.toString(), prepared.toString(), dir.toString(), sha256,
                "/bin/true", workspace.toString())).inheritIO().start();
        return updater.waitFor();
    }

    @Test
    void preparedJarReplacesCurrentAndWorkspaceIsDeleted() throws Exception {
        var current = Files.writeString(dir.resolve("raldanor.jar"), "old");
        var prepared = Files.writeString(dir.resolve(".raldanor.jar.update-1.jar"), "new");
        var workspace = dir.resolve("workspace");
        // A nested folder makes the workspace non-empty, so the later check shows that its
        // contents are removed too.
        Files.createDirectories(workspace.resolve("com/raldanor/update"));
        assertEquals(0, runUpdater(current, prepared, workspace, JarFiles.sha256Hex(prepared)));
        assertEquals("new", Files.readString(current));
        assertFalse(Files.exists(prepared));
        assertFalse(Files.exists(workspace));
    }

    @Test
    void wrongChecksumKeepsCurrentJar() throws Exception {
        var current = Files.writeString(dir.resolve("raldanor.jar"), "old");
        var prepared = Files.writeString(dir.resolve(".raldanor.jar.update-1.jar"), "new");
        var workspace = Files.createDirectories(dir.resolve("workspace"));
        // The hash of the current jar ("old") cannot match the prepared jar ("new"), so the
        // updater must refuse with status 1.
        assertEquals(1, runUpdater(current, prepared, workspace, JarFiles.sha256Hex(current)));
        assertEquals("old", Files.readString(current));
    }

    @Test
    void replaceJarRemovesLeftoversOnly() throws Exception {
        var current = Files.writeString(dir.resolve("raldanor.jar"), "jar");
        // Both leftover names follow the prepared-jar and partial-download patterns; `notes.txt`
        // and `other.jar` do not, and must survive.
        var prepared = Files.createFile(dir.resolve(".raldanor.jar.update-x.jar"));
        var partial = Files.createFile(dir.resolve(".raldanor-update-x.jar.part"));
        var other = Files.createFile(dir.resolve("notes.txt"));
        var otherJar = Files.createFile(dir.resolve("other.jar"));
        StandaloneUpdater.replaceJar(current);
        assertFalse(Files.exists(prepared));
        assertFalse(Files.exists(partial));
        assertTrue(Files.exists(current) && Files.exists(other) && Files.exists(otherJar));
    }
}
