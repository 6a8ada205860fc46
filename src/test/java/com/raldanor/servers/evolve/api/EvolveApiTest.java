package com.raldanor.servers.evolve.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.ScriptContext;
import com.raldanor.core.ServerProfile;
import com.raldanor.servers.evolve.protocol.EvolveOpcodes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvolveApiTest {
    @TempDir
    Path home;
    private RaldaNorApi common;

    @AfterEach
    void close() {
        // common is set by profile(), which each test calls first.
        common.close();
    }

    @Test
    void defaultsWithoutClientProperties() throws Exception {
        var profile = profile("");
        // An empty settings map and a log sink that drops every line are enough for EvolveApi.
        var context = new ScriptContext(profile, Map.of(), line -> { });
        var api = new EvolveApi(context, common);
        assertEquals("evolve", api.serverId());
        assertSame(profile, api.profile());
        assertSame(common, api.common());
        // assertSame requires the shared opcode table instance, not an equal copy.
        assertSame(EvolveOpcodes.OPCODES, api.opcodeTable().orElseThrow());
        // Without client properties the server version is 2 and both host names are empty strings.
        assertEquals(2, api.serverVersion());
        assertEquals("", api.alternateHost());
        assertEquals("", api.legacyHost());
    }

    @Test
    void clientPropertiesFromTheProfile() throws Exception {
        // The client.* keys follow the host and port lines and override each default checked
        // above.
        var profile = profile("client.serverVersion=3\nclient.alternateHost=alt.localhost\nclient.legacyHost=old.localhost\n");
        var api = new EvolveApi(new ScriptContext(profile, Map.of(), line -> { }), common);
        assertEquals(3, api.serverVersion());
        assertEquals("alt.localhost", api.alternateHost());
        assertEquals("old.localhost", api.legacyHost());
    }

    /**
     * The evolve profile pointed at a closed local port, and a connection to it.
     */
    private ServerProfile profile(String properties) throws Exception {
        Files.createDirectories(home.resolve("profiles"));
        // Port 1 on localhost is expected to be closed, so connect opens the connection object
        // without a game server behind it.
        Files.writeString(home.resolve("profiles/evolve.properties"), "game.host=localhost\ngame.port=1\n" + properties);
        var profile = ServerProfile.load("evolve", home);
        common = RaldaNorApi.connect(profile);
        return profile;
    }
}
