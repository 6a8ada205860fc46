/*
 * Finds the jar file this class was loaded from, and hashes files with SHA-256 by streaming them
 * rather than reading them whole.
 */
package app.gui;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

/**
 * The jar the client runs from, and file hashes.
 */
public final class JarFiles {
    private JarFiles() {
    }

    /**
     * Empty when the client runs from a classes directory.
     */
    public static Optional<Path> currentJar() {
        try {
            var source = JarFiles.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return Optional.empty();
            }
            // Path.of on a location that is not a file URI throws an unchecked exception, which
            // the catch turns into empty.
            var path = Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
            // A classes directory fails the regular-file test, and any other file must end in
            // .jar.
            return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar") ? Optional.of(path) : Optional.empty();
        } catch (URISyntaxException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * Lowercase hex SHA-256 of the file's bytes.
     */
    public static String sha256Hex(Path file) throws IOException {
        try (var input = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            // Reading through to a discarding stream is what passes every byte to the digest.
            input.transferTo(OutputStream.nullOutputStream());
            // HexFormat.of() writes two lowercase digits per byte, so the result is always 64
            // characters.
            return HexFormat.of().formatHex(input.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
