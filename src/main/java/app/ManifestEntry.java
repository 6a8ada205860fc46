package app;

/**
 * One entry of a script catalog: the script's manifest and the address of its jar, relative to
 * the content server.
 */
public record ManifestEntry(ScriptManifest manifest, String jar) {
}
