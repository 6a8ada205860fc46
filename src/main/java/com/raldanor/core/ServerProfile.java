package com.raldanor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A game server's settings: the bundled `profiles/<id>.properties`, overlaid by the same file
 * under the client's home directory.
 */
public final class ServerProfile {
    private final String id;
    private final Properties properties;

    private ServerProfile(String id, Properties properties) {
        this.id = id;
        this.properties = properties;
    }

    /**
     * @throws IllegalArgumentException when no profile of that id ships with the client
     * @throws IllegalStateException when a profile file cannot be read
     */
    public static ServerProfile load(String id, Path homeDir) {
        Properties properties = new Properties();
        try (InputStream bundled = ServerProfile.class.getResourceAsStream("/profiles/" + id + ".properties")) {
            if (bundled == null) {
                throw new IllegalArgumentException("Unknown server profile: " + id);
            }
            properties.load(bundled);
            Path overlay = homeDir.resolve("profiles").resolve(id + ".properties");
            if (Files.isRegularFile(overlay)) {
                try (Reader reader = Files.newBufferedReader(overlay)) {
                    properties.load(reader);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read server profile " + id, exception);
        }
        return new ServerProfile(id, properties);
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return property("name", id);
    }

    public String host() {
        return property("game.host", "");
    }

    public int port() {
        return intProperty("game.port", 0);
    }

    public String property(String key, String fallback) {
        return properties.getProperty(key, fallback).trim();
    }

    /**
     * The fallback also stands for a value that is not a number.
     */
    public int intProperty(String key, int fallback) {
        try {
            return Integer.parseInt(property(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
