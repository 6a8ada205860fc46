package com.raldanor.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.gui.ClientConfig;
import app.gui.JarFiles;
import app.gui.SignatureRejectedException;
import app.gui.SignatureVerifier;
import app.gui.UpdateException;
import app.gui.UpdateManifest;

/**
 * HTTP client that performs the signed update-check and in-place jar replacement workflow.
 *
 * <p>The update procedure is:</p>
 * <ol>
 *   <li>Fetch {@code manifest.json} from the manifest URI via a GET request with a timeout.</li>
 *   <li>Verify the signature of the payload and deserialize it.</li>
 *   <li>Ensure that the {@code download_url} in the manifest points to the same host as the manifest URI.</li>
 *   <li>If the manifest matches the current client version and JAR hash, report {@link Result#CURRENT}.</li>
 *   <li>Download the new JAR to a {@code .part} temporary file, verifying size and SHA-256.</li>
 *   <li>Extract {@link StandaloneUpdater} bytecode from this class's resources and launch a separate
 *       {@code java} process (using {@link ProcessBuilder}).</li>
 *   <li>Return {@link Result#RESTART_REQUIRED} to the caller.</li>
 * </ol>
 *
 * <p>Local override: when not running from a JAR, the {@code raldanor.update.manifestUrl} system property or the
 * {@code RALDANOR_UPDATE_MANIFEST_URL} environment variable replaces the manifest URI.</p>
 */
public final class UpdateClient {
    /**
     * Default manifest location. It is always used when running from a JAR.
     */
    private static final URI MANIFEST_URI = URI.create("https://downloads.example/client/manifest.json");
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Two to four numeric parts plus an optional suffix. "1.4" and "2.0.1-beta.2" match; "1" does
     * not.
     */
    private static final Pattern versionPattern = Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][A-Za-z0-9.-]+)?");
    /**
     * Lowercase only. The manifest value is lowercased before matching, and HexFormat.of() also
     * produces lowercase, so the download checksum compares equal.
     */
    private static final Pattern sha256Pattern = Pattern.compile("[0-9a-f]{64}");
    private final ClientConfig config;
    private final URI manifestUri;
    private final HttpClient httpClient;

    /**
     * Creates an update client from the network parameters contained in {@link ClientConfig}.
     *
     * @param config client config, must not be {@code null}
     * @throws NullPointerException if {@code config} is {@code null}
     */
    public UpdateClient(ClientConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        URI uri;
        // The manifest URI can only be overridden when not running from a JAR.
        if (JarFiles.currentJar().isEmpty()) {
            String value = System.getProperty("raldanor.update.manifestUrl");
            if (value == null || value.isBlank()) {
                value = System.getenv("RALDANOR_UPDATE_MANIFEST_URL");
            }
            if (value != null && !value.isBlank()) {
                // A malformed override makes URI.create throw IllegalArgumentException out of the
                // constructor.
                uri = URI.create(value.trim());
            } else {
                uri = MANIFEST_URI;
            }
        } else {
            uri = MANIFEST_URI;
        }
        this.manifestUri = uri;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Checks for updates; if a new version is available, downloads it and starts the updater.
     *
     * @param status status callback invoked with messages describing the current action
     * @return {@link Result#CURRENT} — up to date; {@link Result#DEVELOPMENT} — not running from a JAR;
     *         {@link Result#RESTART_REQUIRED} — updater started, restart required
     * @throws UpdateException if the check, download, or updater launch fails
     */
    public final Result checkForUpdates(Consumer<String> status) throws UpdateException {
        Objects.requireNonNull(status, "status");
        Path currentJar = JarFiles.currentJar().orElse(null);
        if (currentJar == null) {
            return Result.DEVELOPMENT;
        }
        status.accept("Checking for updates...");
        UpdateManifest manifest = fetchManifest();
        String currentHash;
        try {
            // The running JAR's hash goes to manifest.matches along with the version, so a
            // same-version but different file is still replaced.
            currentHash = JarFiles.sha256Hex(currentJar);
        } catch (IOException exception) {
            throw new UpdateException("Could not verify the current RaldaNor file.", exception);
        }
        if (manifest.matches(config.clientVersion(), currentHash)) {
            return Result.CURRENT;
        }
        status.accept("Downloading RaldaNor v" + manifest.version() + "...");
        Path updateFile = downloadUpdate(manifest, currentJar);
        try {
            Path workingDirectory = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
            Path updaterWorkspace = Files.createTempDirectory("raldanor-updater-");
            // The updater class is copied into a temporary directory under its package path. The
            // child process loads it with -cp pointing there, not from the JAR it is about to
            // replace.
            Path updaterClass = updaterWorkspace.resolve("com/raldanor/update/StandaloneUpdater.class");
            Files.createDirectories(updaterClass.getParent());
            try (InputStream resource = StandaloneUpdater.class.getResourceAsStream("StandaloneUpdater.class")) {
                if (resource == null) {
                    throw new IOException("Standalone updater class is missing");
                }
                Files.copy(resource, updaterClass, StandardCopyOption.REPLACE_EXISTING);
            }
            // Reuses the current process's launcher command when the platform reports one.
            String javaExecutable = ProcessHandle.current().info().command().orElseGet(UpdateClient::javaExecutablePath);
            // Arguments are positional, and StandaloneUpdater receives them in this order. The
            // launcher and workspace path are passed twice: once to start the child and once as
            // its arguments.
            List<String> command = List.of(
                    javaExecutable,
                    "-cp",
                    updaterWorkspace.toString(),
                    StandaloneUpdater.class.getName(),
                    Long.toString(ProcessHandle.current().pid()),
                    currentJar.toString(),
                    updateFile.toString(),
                    workingDirectory.toString(),
                    manifest.sha256(),
                    javaExecutable,
                    updaterWorkspace.toString());
            // The child is not waited for and its output is discarded, so failures inside the
            // updater are not reported here.
            new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException exception) {
            // Only a failed launch deletes the prepared JAR. After a successful start the file is
            // left for the updater.
            deleteQuietly(updateFile);
            throw new UpdateException("Could not start the RaldaNor updater.", exception);
        }
        return Result.RESTART_REQUIRED;
    }

    /**
     * Downloads and verifies the update manifest.
     *
     * @return already-parsed and validated {@link UpdateManifest}
     * @throws UpdateException if the network request fails, the payload is not JSON, the signature fails, or constraints are violated
     */
    private UpdateManifest fetchManifest() throws UpdateException {
        // The manifest URI itself, including an override, must pass the scheme rule. The host
        // comparison with itself always matches.
        verifyDownloadLocation(manifestUri, manifestUri);
        HttpRequest request = HttpRequest.newBuilder(manifestUri)
                .timeout(config.requestTimeout())
                .header("Accept", "application/json")
                .header("User-Agent", "RaldaNor-Updater/" + config.clientVersion())
                .GET()
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new UpdateException("Update manifest returned HTTP " + response.statusCode() + ".");
            }
            // Checked after the whole body is in memory. The limit is 65,536 UTF-8 bytes.
            if (response.body().getBytes(StandardCharsets.UTF_8).length > 65536L) {
                throw new UpdateException("Update manifest is too large.");
            }
            return parseManifest(response.body(), new SignatureVerifier(), manifestUri);
        } catch (IOException exception) {
            throw new UpdateException("Could not reach the RaldaNor update server.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new UpdateException("Update check was interrupted.", exception);
        } catch (SignatureRejectedException exception) {
            throw new UpdateException("Update manifest signature was rejected.", exception);
        }
    }

    /**
     * Deserializes the manifest JSON envelope, verifies the signature, and validates all fields.
     *
     * @param body     raw manifest JSON from the server
     * @param verifier signature verifier
     * @param manifestUri manifest URI whose host the download URL must match
     * @return validated manifest
     * @throws UpdateException on JSON format error, missing fields, or integrity violation
     */
    private static UpdateManifest parseManifest(String body, SignatureVerifier verifier, URI manifestUri) throws UpdateException {
        try {
            JsonNode envelopeNode = mapper.readTree(body);
            String payload = requireTextField(envelopeNode, "payload");
            String signature = requireTextField(envelopeNode, "signature");
            byte[] payloadBytes = verifier.verify(payload, signature);
            JsonNode manifestNode = mapper.readTree(payloadBytes);
            // A missing schema reads as -1 and is rejected below. A missing mandatory flag reads
            // as true.
            int schema = manifestNode.path("schema").asInt(-1);
            String version = requireTextField(manifestNode, "version");
            String sha256 = requireTextField(manifestNode, "sha256").toLowerCase(Locale.ROOT);
            long size = manifestNode.path("size").asLong(-1L);
            URI downloadUri = URI.create(requireTextField(manifestNode, "download_url"));
            Instant publishedAt = Instant.parse(requireTextField(manifestNode, "published_at"));
            boolean mandatory = manifestNode.path("mandatory").asBoolean(true);
            if (schema != 1) {
                throw new UpdateException("Unsupported update manifest schema.");
            }
            if (!versionPattern.matcher(version).matches()) {
                throw new UpdateException("Update manifest contains an invalid version.");
            }
            if (!sha256Pattern.matcher(sha256).matches()) {
                throw new UpdateException("Update manifest contains an invalid SHA-256 hash.");
            }
            // The cap is 512 MiB = 536,870,912 bytes. The download loop enforces the same cap.
            if (size <= 0L || size > 512L * 1024L * 1024L) {
                throw new UpdateException("Update manifest contains an invalid file size.");
            }
            verifyDownloadLocation(downloadUri, manifestUri);
            return new UpdateManifest(schema, version, sha256, size, downloadUri, publishedAt, mandatory);
        } catch (SignatureRejectedException exception) {
            throw new UpdateException("Update manifest signature was rejected.", exception);
        } catch (IOException | IllegalArgumentException | DateTimeParseException exception) {
            throw new UpdateException("Update manifest is invalid.", exception);
        }
    }

    /**
     * Downloads a file from {@link UpdateManifest#downloadUri()}, verifies its size and SHA-256, and moves it atomically.
     *
     * <p>The file is first saved to a temporary {@code .part} file so that a partial download cannot corrupt the existing client.
     * After all integrity checks pass, the file is moved atomically to {@code .<jar>.update-<uuid>.jar} in the same directory.</p>
     *
     * @param manifest   verified update manifest
     * @param currentJar path of the running JAR
     * @return local path to the new jar file
     * @throws UpdateException on network error, HTTP code, size, or hash
     */
    private Path downloadUpdate(UpdateManifest manifest, Path currentJar) throws UpdateException {
        Path directory = currentJar.getParent();
        if (directory == null) {
            throw new UpdateException("RaldaNor update directory is unavailable.");
        }
        Path file;
        try {
            // Created beside the JAR so the final ATOMIC_MOVE stays on one file system.
            file = Files.createTempFile(directory, ".raldanor-update-", ".jar.part");
        } catch (IOException exception) {
            throw new UpdateException("RaldaNor cannot write updates beside the current JAR.", exception);
        }
        HttpRequest request = HttpRequest.newBuilder(manifest.downloadUri())
                .timeout(config.requestTimeout().multipliedBy(10L))
                .header("Accept", "application/java-archive, application/octet-stream")
                .header("User-Agent", "RaldaNor-Updater/" + config.clientVersion())
                .GET()
                .build();
        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                throw new UpdateException("RaldaNor download returned HTTP " + response.statusCode() + ".");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long totalBytesRead = 0L;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream body = response.body(); OutputStream output = Files.newOutputStream(file)) {
                int bytesRead;
                while ((bytesRead = body.read(buffer)) >= 0) {
                    totalBytesRead += bytesRead;
                    // Checked before writing each chunk, so a body longer than the declared size
                    // is aborted as soon as it passes it.
                    if (totalBytesRead > manifest.size() || totalBytesRead > 512L * 1024L * 1024L) {
                        throw new UpdateException("Downloaded RaldaNor file is larger than expected.");
                    }
                    digest.update(buffer, 0, bytesRead);
                    output.write(buffer, 0, bytesRead);
                }
            }
            String checksum = HexFormat.of().formatHex(digest.digest());
            // Both the exact byte count and the hash must match, so a short body fails as well.
            if (totalBytesRead != manifest.size() || !checksum.equals(manifest.sha256())) {
                throw new UpdateException("Downloaded RaldaNor file failed integrity verification.");
            }
            // A random UUID keeps repeated downloads from colliding. The leading dot matches the
            // temporary file's prefix.
            Path preparedJar = directory.resolve("." + currentJar.getFileName() + ".update-" + UUID.randomUUID() + ".jar");
            return Files.move(file, preparedJar, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new UpdateException("Could not download the RaldaNor update.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new UpdateException("RaldaNor download was interrupted.", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        } finally {
            // Always deletes the .part file. After a successful move it no longer exists, so only
            // failed downloads leave something to remove.
            deleteQuietly(file);
        }
    }

    /**
     * Checks that the download URL uses HTTPS (or HTTP on a loopback host) and has the same host as the manifest URI.
     *
     * @param downloadUri download address from the payload
     * @param manifestUri address from which the manifest was loaded
     * @throws UpdateException if the hosts differ or the scheme is neither HTTPS nor HTTP on a loopback host
     */
    private static void verifyDownloadLocation(URI downloadUri, URI manifestUri) throws UpdateException {
        String scheme = downloadUri.getScheme() == null ? "" : downloadUri.getScheme().toLowerCase(Locale.ROOT);
        String host = downloadUri.getHost() == null ? "" : downloadUri.getHost().toLowerCase(Locale.ROOT);
        String expectedHost = manifestUri.getHost() == null ? "" : manifestUri.getHost().toLowerCase(Locale.ROOT);
        // Plain HTTP is accepted only for these literal loopback host strings. Every other host
        // needs HTTPS, and the host must equal the manifest host ignoring case.
        boolean localHost = "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
        boolean allowedScheme = "https".equals(scheme) || (localHost && "http".equals(scheme));
        if (!allowedScheme || !host.equals(expectedHost)) {
            throw new UpdateException("Update manifest points to an untrusted download location.");
        }
    }

    /**
     * Extracts a string field from a JSON node; throws if the field is missing or blank.
     *
     * @param node  JSON object node
     * @param field field name
     * @return trimmed string value
     * @throws UpdateException if the field is missing, blank, or not text
     */
    private static String requireTextField(JsonNode node, String field) throws UpdateException {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new UpdateException("Update manifest is missing " + field + ".");
        }
        // The value is trimmed, so " 1.2.3 " passes the version pattern.
        return value.asText().trim();
    }

    /**
     * Determines the {@code java} / {@code javaw} path for the current operating system.
     *
     * <p>Used as a fallback if {@link ProcessHandle#current()} does not return an explicit command.</p>
     *
     * @return absolute path to the launcher binary
     */
    private static String javaExecutablePath() {
        // javaw.exe is used on Windows because it opens no console window.
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
        return Path.of(System.getProperty("java.home"), "bin", executable).toString();
    }

    /**
     * Deletes the file at {@code file} quietly; ignores the {@link IOException} if deletion fails.
     *
     * @param file path, may be {@code null}
     */
    private static void deleteQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    /** Result of a single {@link #checkForUpdates(Consumer)} call. */
    public enum Result {
        /** The client already has the latest version, update is not needed. */
        CURRENT,
        /** Not running from a JAR; auto-update is skipped. */
        DEVELOPMENT,
        /** Updater successfully started; the client must restart for the new version to take effect. */
        RESTART_REQUIRED
    }
}
