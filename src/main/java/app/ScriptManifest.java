package app;

import java.util.List;
import java.util.Map;

/**
 * What a script declares of itself: its id, name and version, the class that implements
 * `Script`, the server profiles it runs on, and its settings with their defaults in display order.
 */
public record ScriptManifest(
        String id,
        String name,
        String version,
        String mainClass,
        List<String> servers,
        Map<String, String> settings
) {
}
