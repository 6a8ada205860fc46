package app.gui;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * Refuses to run with a debugger or Java agent attached to the JVM.
 */
public final class SecurityGuard {
    private SecurityGuard() {
    }

    /**
     * @throws SecurityException when an input argument of the JVM attaches a debugger or an agent
     */
    public static void check() {
        for (var argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            var value = argument.toLowerCase(Locale.ROOT);
            if (value.startsWith("-agentlib") || value.startsWith("-agentpath") || value.startsWith("-javaagent")
                    || value.startsWith("-xdebug") || value.startsWith("-xrunjdwp")) {
                throw new SecurityException("RaldaNor cannot run with a debugger or Java agent attached.");
            }
        }
    }
}
