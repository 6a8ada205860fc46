package app.gui;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The window icon, read from the bundled `app-icon.png` (a blank placeholder).
 */
public final class AppIcons {
    private static Image icon;
    private static boolean loaded;

    private AppIcons() {
    }

    /**
     * Null when the image is missing or cannot be read.
     */
    public static synchronized Image icon() {
        if (!loaded) {
            loaded = true;
            try (var input = AppIcons.class.getResourceAsStream("app-icon.png")) {
                icon = input == null ? null : ImageIO.read(input);
            } catch (IOException ignored) {
                icon = null;
            }
        }
        return icon;
    }
}
