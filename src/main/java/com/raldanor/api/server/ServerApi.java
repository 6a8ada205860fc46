package com.raldanor.api.server;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.protocol.ServerOpcodeTable;

import java.util.Optional;

/**
 * What a script knows of the server it runs against, beside the common API.
 */
public interface ServerApi {
    String serverId();

    ServerProfile profile();

    RaldaNorApi common();

    Optional<ServerOpcodeTable> opcodeTable();
}
