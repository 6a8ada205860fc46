package com.raldanor.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Puts a downloaded client jar in place of the running one. `UpdateClient` copies this one class
 * file out of the jar and runs it alone, so it uses the JDK only and has no nested classes.
 */
public final class StandaloneUpdater {
    private StandaloneUpdater() {
    }

    /**
     * Arguments, in order: pid of the client, current jar, prepared jar, working directory,
     * expected sha256 of the prepared jar, java launcher, updater workspace.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("Usage: StandaloneUpdater <pid> <current jar> <prepared jar> <working dir> <sha256> <java> <workspace>");
            System.exit(2);
            return;
        }
        Path currentJar = Path.of(args[1]);
        Path preparedJar = Path.of(args[2]);
        Path workspace = Path.of(args[6]);
        boolean replaced = false;
        try {
            Optional<ProcessHandle> client = ProcessHandle.of(Long.parseLong(args[0]));
            // The jar cannot be replaced while the client still runs from it.
            if (client.isPresent()) {
                client.get().onExit().get(60, TimeUnit.SECONDS);
            }
            if (sha256Hex(preparedJar).equalsIgnoreCase(args[4])) {
                try {
                    Files.move(preparedJar, currentJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException exception) {
                    Files.move(preparedJar, currentJar, StandardCopyOption.REPLACE_EXISTING);
                }
                replaced = true;
                new ProcessBuilder(List.of(args[5], "-jar", currentJar.toString()))
                        .directory(new File(args[3]))
                        .inheritIO()
                        .start();
            } else {
                Files.deleteIfExists(preparedJar);
                System.err.println("The prepared update does not match its checksum; the current jar is kept.");
            }
        } finally {
            deleteTree(workspace);
        }
        if (!replaced) {
            System.exit(1);
        }
    }

    /**
     * Called at every start with the running jar: removes prepared jars and partial downloads that
     * an earlier update left beside it. Null, for a client run from classes, does nothing.
     */
    public static void replaceJar(Path currentJar) {
        if (currentJar == null || currentJar.getParent() == null) {
            return;
        }
        String prepared = "." + currentJar.getFileName() + ".update-";
        try (DirectoryStream<Path> files = Files.newDirectoryStream(currentJar.getParent())) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if ((name.startsWith(prepared) && name.endsWith(".jar"))
                        || (name.startsWith(".raldanor-update-") && name.endsWith(".jar.part"))) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException exception) {
            System.err.println("Could not remove earlier update files: " + exception.getMessage());
        }
    }

    private static String sha256Hex(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
