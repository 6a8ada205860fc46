/*
 * Binds the common server API to the "evolve" server: it reports the fixed id, returns the profile
 * held by the script context, hands back the shared common API and always supplies the Evolve
 * opcode table. Three extra getters read client settings from that profile, each with a fixed
 * default.
 */
package com.raldanor.servers.evolve.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;
import com.raldanor.servers.evolve.protocol.EvolveOpcodes;

import java.util.Optional;

public final class EvolveApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi raldaNorApi;

    public EvolveApi(ScriptContext context, RaldaNorApi raldaNorApi) {
        this.context = context;
        this.raldaNorApi = raldaNorApi;
    }

    @Override
    public String serverId() {
        return "evolve";
    }

    @Override
    public ServerProfile profile() {
        return context.server();
    }

    @Override
    public RaldaNorApi common() {
        return raldaNorApi;
    }

    @Override
    public Optional<ServerOpcodeTable> opcodeTable() {
        return Optional.of(EvolveOpcodes.OPCODES);
    }

    public int serverVersion() {
        // Falls back to 2 when the profile has no client.serverVersion entry; the two host getters
        // below fall back to an empty string instead.
        return profile().intProperty("client.serverVersion", 2);
    }

    public String alternateHost() {
        return profile().property("client.alternateHost", "");
    }

    public String legacyHost() {
        return profile().property("client.legacyHost", "");
    }
}
