package com.raldanor.api;

import com.raldanor.core.ServerProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What the client hands a running script: the server profile, its settings, a log line to the
 * console and the stop request.
 */
public final class ScriptContext {
    private final ServerProfile server;
    private final Map<String, String> settings;
    private final Consumer<String> log;
    private volatile boolean stopRequested;

    public ScriptContext(ServerProfile server, Map<String, String> settings, Consumer<String> log) {
        this.server = server;
        this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
        this.log = log;
    }

    public ServerProfile server() {
        return server;
    }

    public Map<String, String> settings() {
        return settings;
    }

    public void log(String message) {
        log.accept(message);
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean stopRequested() {
        return stopRequested;
    }
}
