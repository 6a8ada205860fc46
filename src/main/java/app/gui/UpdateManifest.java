package app.gui;

import java.net.URI;
import java.time.Instant;

/**
 * The signed description of the newest client build.
 */
public record UpdateManifest(
        int schema,
        String version,
        String sha256,
        long size,
        URI downloadUri,
        Instant publishedAt,
        boolean mandatory
) {
    /**
     * True only when both the version and the running file's hash are the published ones.
     */
    public boolean matches(String clientVersion, String currentHash) {
        return version.equals(clientVersion) && sha256.equalsIgnoreCase(currentHash);
    }
}
