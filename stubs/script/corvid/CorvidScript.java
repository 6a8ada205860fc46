/*
 * STAND-IN: a sample script for trying the dashboard, not part of the client. It logs its
 * settings, the evolve server version and the player's state, and walks one tile east and back
 * with MOVE_TO until it is stopped. Built by the README command into
 * stubs/content/scripts/corvid/corvid-1.1.0.jar.
 */
package corvid;

import com.raldanor.api.Script;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ActionType;
import com.raldanor.servers.evolve.api.EvolveApi;

public final class CorvidScript implements Script {
    @Override
    public void run(ScriptContext context, ServerApi server) throws Exception {
        context.log("Settings: " + context.settings());
        if (server instanceof EvolveApi evolve) {
            context.log("Evolve server version " + evolve.serverVersion());
        }
        var delay = Long.parseLong(context.settings().getOrDefault("stepDelay", "1200"));
        var back = Boolean.parseBoolean(context.settings().getOrDefault("walkBack", "true"));
        var step = 0;
        while (!context.stopRequested()) {
            var state = server.common().state();
            if (state.connected()) {
                var location = state.location();
                context.log(state.playerName() + " " + state.hitpoints() + "/" + state.maxHitpoints() + " HP at "
                        + location.x() + "," + location.y() + "," + location.plane());
                var dx = back && step++ % 2 == 1 ? -1 : 1;
                server.common().perform(ActionType.MOVE_TO, location.x() + dx, location.y());
            } else {
                context.log("Game is offline.");
            }
            Thread.sleep(delay);
        }
    }
}
