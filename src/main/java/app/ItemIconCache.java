package app;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Item icons by item id. A missing icon is read from `<home>/icons/<id>.png`, else fetched from
 * the content server, off the event thread; `onLoaded` runs on the event thread when one arrives.
 * Fetched icons are written under the home directory by `flush`.
 */
public final class ItemIconCache {
    private final URI contentUri;
    private final Path homeDir;
    private final Executor executor;
    private final Runnable onLoaded;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Map<Integer, BufferedImage> images = new ConcurrentHashMap<>();
    private final Set<Integer> requested = ConcurrentHashMap.newKeySet();
    private final Set<Integer> fetched = ConcurrentHashMap.newKeySet();

    public ItemIconCache(URI contentUri, Path homeDir, Executor executor, Runnable onLoaded) {
        this.contentUri = contentUri;
        this.homeDir = homeDir;
        this.executor = executor;
        this.onLoaded = onLoaded;
    }

    /**
     * Empty until the icon has arrived; the quantity does not change the icon.
     */
    public Optional<BufferedImage> image(int itemId, int quantity) {
        var image = images.get(itemId);
        if (image == null && requested.add(itemId)) {
            executor.execute(() -> load(itemId));
        }
        return Optional.ofNullable(image);
    }

    /**
     * Writes the icons fetched from the server under `homeDir/icons`.
     */
    public void flush(Path homeDir) {
        try {
            var directory = Files.createDirectories(homeDir.resolve("icons"));
            for (var itemId : fetched) {
                ImageIO.write(images.get(itemId), "png", directory.resolve(itemId + ".png").toFile());
            }
            fetched.clear();
        } catch (IOException ex) {
            System.err.println("Could not save item icons: " + ex.getMessage());
        }
    }

    private void load(int itemId) {
        try {
            var file = homeDir.resolve("icons").resolve(itemId + ".png");
            BufferedImage image;
            var fromServer = !Files.isRegularFile(file);
            if (!fromServer) {
                image = ImageIO.read(file.toFile());
            } else {
                var request = HttpRequest.newBuilder(contentUri.resolve("icons/" + itemId + ".png")).timeout(Duration.ofSeconds(10)).GET().build();
                var response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (var body = response.body()) {
                    image = response.statusCode() == 200 ? ImageIO.read(body) : null;
                }
            }
            if (image != null) {
                images.put(itemId, image);
                if (fromServer) {
                    fetched.add(itemId);
                }
                SwingUtilities.invokeLater(onLoaded);
            }
        } catch (IOException ex) {
            // The cell keeps its text label; the icon is not asked for again this session.
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
