package com.raldanor.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.core.ActionType;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.Cleanup;

/**
 * The common API and the client's connection to the profile's game server. The server sends one
 * JSON game state a line; actions go back as one JSON line each. A dropped connection is tried
 * again every second until `close()`.
 */
public final class RaldaNorApi {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final ServerProfile profile;
    private volatile GameState state = GameState.OFFLINE;
    private volatile boolean closed;
    private Socket socket;
    private Writer writer;

    private RaldaNorApi(ServerProfile profile) {
        this.profile = profile;
    }

    /**
     * Starts connecting in the background; `state()` is offline until the first state arrives.
     */
    public static RaldaNorApi connect(ServerProfile profile) {
        RaldaNorApi api = new RaldaNorApi(profile);
        Thread reader = new Thread(api::readLoop, "RaldaNor game connection");
        reader.setDaemon(true);
        reader.start();
        Cleanup.register(api::close);
        return api;
    }

    /**
     * The latest state, or the offline state while no connection stands.
     */
    public GameState state() {
        return state;
    }

    /**
     * @return false when no connection stands and the action was not sent
     */
    public synchronized boolean perform(ActionType action, int... arguments) {
        if (writer == null) {
            return false;
        }
        try {
            writer.write(mapper.writeValueAsString(Map.of("action", action.name(), "arguments", arguments)) + "\n");
            writer.flush();
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readLoop() {
        while (!closed) {
            try (Socket connection = new Socket()) {
                connection.connect(new InetSocketAddress(profile.host(), profile.port()), 3000);
                BufferedReader lines = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    socket = connection;
                    writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                }
                String line;
                while ((line = lines.readLine()) != null) {
                    state = parse(line);
                }
            } catch (IOException exception) {
                // Refused or dropped: offline until the next attempt connects.
            } finally {
                synchronized (this) {
                    socket = null;
                    writer = null;
                }
                state = GameState.OFFLINE;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * A line that does not parse keeps the previous state.
     */
    private GameState parse(String line) {
        try {
            GameState read = mapper.readValue(line, GameState.class);
            if (read == null) {
                return state;
            }
            return new GameState(true, read.tick(), read.playerName(), read.hitpoints(), read.maxHitpoints(),
                    read.location(), read.npcs(), read.inventoryItems(), read.equipment());
        } catch (IOException exception) {
            return state;
        }
    }
}
