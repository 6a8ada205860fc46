package com.raldanor.api;

import com.raldanor.api.server.ServerApi;

/**
 * Implemented by the main class of a downloaded script. `run` returns when the script is done or
 * its context asks it to stop.
 */
public interface Script {
    void run(ScriptContext context, ServerApi server) throws Exception;
}
