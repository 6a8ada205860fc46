package app.gui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.Properties;

/**
 * Key/value file in the home directory that only its owner can read. Values are kept in memory
 * and written by `close()`.
 */
public final class SecureStore {
    private final Path file;
    private final Properties values = new Properties();

    private SecureStore(Path file) {
        this.file = file;
    }

    /**
     * Empty when the home directory cannot be made or the file cannot be read.
     */
    public static Optional<SecureStore> open() {
        var home = ClientConfig.fromEnvironment().homeDir();
        try {
            Files.createDirectories(home);
            var store = new SecureStore(home.resolve("secure-store.properties"));
            if (Files.isRegularFile(store.file)) {
                try (Reader reader = Files.newBufferedReader(store.file)) {
                    store.values.load(reader);
                }
            }
            return Optional.of(store);
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /**
     * A store that keeps its values for this run only, for when no file can be opened.
     */
    public static SecureStore inMemory() {
        return new SecureStore(null);
    }

    /**
     * Null when the key has no value.
     */
    public synchronized String get(String key) {
        return values.getProperty(key);
    }

    public synchronized void put(String key, String value) {
        values.setProperty(key, value);
    }

    /**
     * Writes the values to the owner-only file. A failed write is reported, not thrown.
     */
    public synchronized void close() {
        if (file == null) {
            return;
        }
        try {
            if (!Files.exists(file) && FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            try (Writer writer = Files.newBufferedWriter(file)) {
                values.store(writer, null);
            }
        } catch (IOException ex) {
            System.err.println("RaldaNor could not save " + file + ": " + ex.getMessage());
        }
    }
}
