/*
 * Talks to the content server for scripts. fetchCatalog reads a script's catalog.json as a list of
 * entries, and fetch downloads one entry's jar into the home directory, then loads its main class
 * in a new class loader. Both build their requests through request, so each one carries the
 * current session token and the configured timeout. Both turn I/O errors, non-200 answers and
 * interruption into a ScriptLoadException.
 */
package app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.api.Script;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import app.gui.ClientConfig;
import app.gui.SessionRegistry;

/**
 * Fetches script catalogs and script jars from the content server with the session token, and
 * loads a jar's main class as a `Script` in a class loader of its own.
 */
public final class ScriptDownloader {
    /**
     * Shared by every instance, for reading catalogs as JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private final ClientConfig config;
    private final HttpClient httpClient;

    public ScriptDownloader(ClientConfig config) {
        this.config = config;
        // The connect timeout here and the per-request timeout in request come from the same
        // config value.
        this.httpClient = HttpClient.newBuilder().connectTimeout(config.requestTimeout()).build();
    }

    /**
     * The catalog of every published build of the script, for every server.
     *
     * @param home the client's home directory; the catalog itself is not kept there
     */
    public List<ManifestEntry> fetchCatalog(Path home, String scriptId) throws ScriptLoadException {
        // Resolved against the content base, so with a base ending in content/ and the id corvid
        // this reads content/scripts/corvid/catalog.json on the same host.
        var uri = config.contentUri().resolve("scripts/" + scriptId + "/catalog.json");
        try {
            var response = httpClient.send(request(uri), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                // ScriptLoadException is not an IOException, so this passes through the catch
                // below with its own message.
                throw new ScriptLoadException("Script catalog returned HTTP " + response.statusCode() + ".");
            }
            // Each element of the JSON array becomes one ManifestEntry; a body that does not map
            // raises an IOException and is reported as a load failure.
            return mapper.readerForListOf(ManifestEntry.class).readValue(response.body());
        } catch (IOException ex) {
            throw new ScriptLoadException("Could not load the script catalog from " + uri + ".", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ScriptLoadException("Loading the script catalog was interrupted.", ex);
        }
    }

    /**
     * Saves the entry's jar under `home/scripts/<scriptId>/` and loads its main class.
     */
    public LoadedScript fetch(Path home, ManifestEntry entry, String scriptId) throws ScriptLoadException {
        var uri = config.contentUri().resolve(entry.jar());
        // The jar is saved under the last segment of its address path: a jar address of
        // scripts/x/main.jar saves as main.jar. A path of / has no file name, hence the null
        // check.
        var name = Path.of(uri.getPath()).getFileName();
        if (name == null) {
            throw new ScriptLoadException("Script entry has no jar address.");
        }
        URL jar;
        try {
            var directory = Files.createDirectories(home.resolve("scripts").resolve(scriptId));
            // Downloading to name.part first keeps a partial or failed download from ever having
            // the jar's real name.
            var part = directory.resolve(name + ".part");
            var response = httpClient.send(request(uri), HttpResponse.BodyHandlers.ofFile(part));
            if (response.statusCode() != 200) {
                // The error body was written into the .part file, so it is removed before failing.
                Files.deleteIfExists(part);
                throw new ScriptLoadException("Script download returned HTTP " + response.statusCode() + ".");
            }
            // REPLACE_EXISTING lets a new download take the place of an earlier jar with the same
            // name; the moved file's URL becomes the script's class path.
            jar = Files.move(part, directory.resolve(name.toString()), StandardCopyOption.REPLACE_EXISTING).toUri().toURL();
        } catch (IOException ex) {
            throw new ScriptLoadException("Could not download " + entry.manifest().name() + ".", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ScriptLoadException("The script download was interrupted.", ex);
        }
        // The client's own loader is the parent, so the Script type seen by the script is the same
        // class that is checked and cast to below.
        var runtime = new ScriptRuntime(new URLClassLoader(new URL[] {jar}, Script.class.getClassLoader()));
        try {
            var type = runtime.classLoader.loadClass(entry.manifest().mainClass());
            if (!Script.class.isAssignableFrom(type)) {
                // Each failure path after this point closes the runtime, so a rejected script does
                // not keep its jar open.
                runtime.close();
                throw new ScriptLoadException(entry.manifest().mainClass() + " is not a script.");
            }
            // Needs a constructor with no arguments; one that is missing or inaccessible raises a
            // ReflectiveOperationException, handled below.
            return new LoadedScript((Script) type.getDeclaredConstructor().newInstance(), runtime);
        } catch (ReflectiveOperationException | LinkageError ex) {
            // LinkageError covers a main class whose dependencies are missing from the jar or fail
            // to link.
            runtime.close();
            throw new ScriptLoadException("Could not load " + entry.manifest().name() + ": " + ex, ex);
        }
    }

    private HttpRequest request(URI uri) {
        // The token is read for each request, so a later login is picked up; with nobody signed
        // in, the header is Bearer followed by nothing.
        return HttpRequest.newBuilder(uri)
                .timeout(config.requestTimeout())
                .header("Authorization", "Bearer " + SessionRegistry.token())
                .GET()
                .build();
    }
}
