/*
 * Plays the game side of the RaldaNorApi connection with a ServerSocket on a free port: the api
 * connects to it, reads one JSON game state per line into a GameState, and writes each performed
 * action back as a JSON line. The tests cover parsing, keeping the last good state when a line
 * fails, staying OFFLINE while nothing listens, and reconnecting after the socket drops. A profile
 * file written under the temp home points the api at this socket, and after each test the api and
 * the socket are closed.
 */
package com.raldanor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.core.ActionType;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameState;
import com.raldanor.core.Location;
import com.raldanor.core.ServerProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaldaNorApiTest {
    /**
     * The tick is the only placeholder, so successive lines differ only by tick and a wait on the
     * tick shows which line was taken.
     */
    private static final String STATE = "{\"tick\":%d,\"playerName\":\"Wren\",\"hitpoints\":47,\"maxHitpoints\":62,"
            + "\"location\":{\"x\":3212,\"y\":3424,\"plane\":0},\"npcs\":[{\"index\":1,\"id\":2001,\"name\":\"Guard\","
            + "\"actions\":[\"Attack\"],\"location\":{\"x\":3215,\"y\":3426,\"plane\":0}}],"
            + "\"inventoryItems\":[{\"slot\":0,\"id\":1001,\"quantity\":15500,\"name\":\"Coins\",\"actions\":[]}],"
            + "\"equipment\":[{\"slot\":3,\"id\":1013,\"quantity\":1,\"name\":\"Sword\",\"actions\":[]}]}";

    @TempDir
    Path home;
    /**
     * Opened when the test instance is built, which is why the constructor declares throws
     * Exception.
     */
    private final ServerSocket server = new ServerSocket(0);
    private RaldaNorApi api;

    RaldaNorApiTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        // api stays null if a test failed before connecting.
        if (api != null) {
            api.close();
        }
        server.close();
    }

    @Test
    void readsStatesAndWritesActions() throws Exception {
        try (var client = connect()) {
            var out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(STATE.formatted(7));
            // States arrive on the api's own thread, so the test waits until the first one is in
            // before reading it.
            await(() -> api.state().connected());
            var state = api.state();
            assertEquals(7, state.tick());
            assertEquals("Wren", state.playerName());
            assertEquals(47, state.hitpoints());
            assertEquals(new Location(3212, 3424, 0), state.location());
            assertEquals("Guard", state.npcs().get(0).name());
            assertEquals(new GameItem(0, 1001, 15500, "Coins", List.of()), state.inventoryItems().get(0));
            assertEquals(1013, state.equipment().get(0).id());
            out.println(STATE.formatted(8));
            // Waiting for tick 8 shows that a later line replaces the earlier state.
            await(() -> api.state().tick() == 8);

            // perform returns true once the action is sent; the next line the socket receives is
            // that action, with its coordinates as a JSON array in call order.
            assertTrue(api.perform(ActionType.MOVE_TO, 3210, 3425));
            var action = new ObjectMapper().readTree(new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
            assertEquals("MOVE_TO", action.get("action").asText());
            assertEquals("[3210,3425]", action.get("arguments").toString());
        }
    }

    @Test
    void offlineWhileNothingListens() throws Exception {
        // With the socket closed first, nothing listens on the port, so connect must still return
        // and the state must be the OFFLINE instance itself, not an equal copy.
        server.close();
        api = RaldaNorApi.connect(profile());
        // A fixed pause gives the api time to try and fail to connect before the state is checked.
        Thread.sleep(300);
        assertSame(GameState.OFFLINE, api.state());
        assertFalse(api.perform(ActionType.MOVE_TO, 1, 2));
    }

    @Test
    void unparsableLineKeepsThePreviousState() throws Exception {
        try (var client = connect()) {
            var out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(STATE.formatted(1));
            await(() -> api.state().connected());
            // Neither broken JSON nor a JSON null may replace the last good state, and the valid
            // line after them must still be read.
            out.println("{not json");
            out.println("null");
            Thread.sleep(300);
            assertEquals(1, api.state().tick());
            out.println(STATE.formatted(2));
            await(() -> api.state().tick() == 2);
        }
    }

    @Test
    void droppedConnectionGoesOfflineAndReconnects() throws Exception {
        try (var client = connect()) {
            new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8).println(STATE.formatted(1));
            await(() -> api.state().connected());
        }
        // Closing the client socket ends the api's stream, which must switch it back to a
        // disconnected state.
        await(() -> !api.state().connected());
        // While disconnected, perform reports failure instead of sending.
        assertFalse(api.perform(ActionType.MOVE_TO, 1, 2));
        // The api retries on its own; the same listening socket accepts its next connection, and
        // the new state shows it is in use.
        try (var again = server.accept()) {
            new PrintWriter(again.getOutputStream(), true, StandardCharsets.UTF_8).println(STATE.formatted(2));
            await(() -> api.state().tick() == 2);
        }
    }

    private Socket connect() throws Exception {
        api = RaldaNorApi.connect(profile());
        // accept waits at most 5 seconds, then throws SocketTimeoutException and fails the test.
        server.setSoTimeout(5000);
        return server.accept();
    }

    private ServerProfile profile() throws Exception {
        // The profile file only sets host and port; ServerProfile.load finds it under the home
        // directory.
        Files.createDirectories(home.resolve("profiles"));
        Files.writeString(home.resolve("profiles/evolve.properties"),
                "game.host=localhost\ngame.port=" + server.getLocalPort() + "\n");
        return ServerProfile.load("evolve", home);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, before the final assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
