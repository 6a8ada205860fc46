package com.raldanor.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.raldanor.update.StandaloneUpdater;
import com.raldanor.update.UpdateClient;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import app.gui.ClientConfig;
import app.gui.JarFiles;
import app.gui.LoginClient;
import app.gui.LoginFrame;
import app.gui.LoginResult;
import app.gui.SecureStore;
import app.gui.SecurityGuard;
import app.gui.SessionRegistry;
import app.gui.Theme;

/**
 * Application entry point — startup sequence.
 *
 * <h2>Startup order</h2>
 * <ol>
 *   <li>{@link #main} — prepares the {@link SessionRegistry} and runs the security guard
 *       before any GUI objects exist, then hands the current JAR to {@link StandaloneUpdater}.</li>
 *   <li>{@link #configureLookAndFeel()} — sets up the FlatLaf dark theme and component-level colors.</li>
 *   <li>Opens the {@link SecureStore}, if one is available.</li>
 *   <li>Builds the {@link LoginClient} and {@link LoginFrame}.</li>
 *   <li>Waits for a login result; exits if there is none.</li>
 *   <li>Creates the {@link DashboardFrame} and transfers {@link SecureStore} ownership.</li>
 * </ol>
 *
 * <h2>Threading model</h2>
 * <p>All login and dashboard operations run inside a {@link EventQueue#invokeLater}
 * block. A secondary event-dispatch loop keeps events flowing while the login
 * window is shown.</p>
 */
public final class RaldaNorApplication {
    private RaldaNorApplication() {
    }

    /**
     * Java entry point. Prepares the SessionRegistry, runs the security guard, and
     * starts the updater on the main thread, then schedules the LoginFrame on the EDT.
     *
     * @param args command line arguments (not used)
     */
    public static void main(String[] args) {
        // The registry and the security guard run before any Swing component exists. A rejected
        // check shows its message and exits with status 1.
        SessionRegistry.prepare();
        try {
            SecurityGuard.check();
        } catch (SecurityException exception) {
            System.err.println(exception.getMessage());
            JOptionPane.showMessageDialog(null, exception.getMessage(), "RaldaNor security", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }
        // Runs on the main thread before any EDT work is scheduled. It receives null when not
        // running from a JAR.
        StandaloneUpdater.replaceJar(JarFiles.currentJar().orElse(null));
        EventQueue.invokeLater(() -> {
            configureLookAndFeel();
            SecureStore secureStore = null;
            try {
                secureStore = SecureStore.open().orElse(null);
                ClientConfig clientConfig = ClientConfig.fromEnvironment();
                LoginClient loginClient = new LoginClient(clientConfig, secureStore);
                LoginFrame loginFrame = new LoginFrame(loginClient, new UpdateClient(clientConfig));
                // The loop is stored on the frame before it is shown. Entering it blocks this EDT
                // task while events keep being dispatched, so the code below runs only after the
                // loop is exited.
                loginFrame.secondaryLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                loginFrame.setVisible(true);
                // A frame that is no longer displayable skips the loop and goes straight to
                // reading the result.
                if (loginFrame.isDisplayable()) {
                    loginFrame.secondaryLoop.enter();
                }
                LoginResult result = loginFrame.loginResult;
                // No login result means the store is closed and the process ends with status 0.
                if (result == null) {
                    closeQuietly(secureStore);
                    System.exit(0);
                    return;
                }
                SessionRegistry.store(result);
                DashboardFrame dashboardFrame = new DashboardFrame(loginClient, result, secureStore);
                // The dashboard now owns the store. Clearing the local keeps the catch below from
                // closing it.
                secureStore = null;
                dashboardFrame.setVisible(true);
            } catch (RuntimeException | LinkageError exception) {
                closeQuietly(secureStore);
                System.err.println("RaldaNor startup failed: " + exception.getMessage());
                exception.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exception.getMessage(), "RaldaNor auth", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    /**
     * Closes {@code resource} silently if it is not {@code null}.
     * Used to clean up {@link SecureStore} when startup fails.
     *
     * @param resource resource to close; may be {@code null}
     */
    private static void closeQuietly(SecureStore resource) {
        if (resource != null) {
            resource.close();
        }
    }

    /**
     * Configures the FlatLaf dark theme and applies the {@link Theme} colors
     * to the corresponding {@code UIManager} keys.
     *
     * <p>{@code fixDecorationUiClassDefaults()} iterates over all {@link #uiClassNames} and registers
     * the UI delegate classes through the application's own class loader.</p>
     */
    public static void configureLookAndFeel() {
        // Called before and after setLookAndFeel. Installing FlatDarkLaf brings a new LookAndFeel
        // defaults table, and the second call puts the "ClassLoader" entry into that table.
        applyClassLoaderDefaults();
        // Windows are decorated by the look and feel rather than natively. This, with the two
        // calls below, is what the TitlePane and title-bar keys apply to. It only affects frames
        // and dialogs created afterwards.
        FlatLaf.setUseNativeWindowDecorations(false);
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        try {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } catch (UnsupportedLookAndFeelException exception) {
            throw new IllegalStateException("Failed to install RaldaNor look and feel", exception);
        }

        applyClassLoaderDefaults();
        // Must follow setLookAndFeel, because it reads the delegate class names from the installed
        // LookAndFeel defaults.
        fixDecorationUiClassDefaults();

        Font baseFont = Theme.font(Font.PLAIN, 12);

        // These entries only affect components created after this call, so this method runs before
        // any frame is built.
        UIManager.put("TitlePane.background", Theme.titleBar);
        UIManager.put("TitlePane.foreground", Theme.textColor);
        UIManager.put("TitlePane.inactiveBackground", Theme.panel);
        UIManager.put("TitlePane.inactiveForeground", Theme.inactiveText);
        UIManager.put("TitlePane.buttonHoverBackground", Theme.hoverFill);
        UIManager.put("TitlePane.buttonPressedBackground", Theme.pressedFill);
        UIManager.put("JRootPane.titleBarBackground", Theme.titleBar);
        UIManager.put("JRootPane.titleBarForeground", Theme.textColor);
        UIManager.put("Panel.background", Theme.panel);
        UIManager.put("Viewport.background", Theme.canvas);
        UIManager.put("TabbedPane.background", Theme.canvas);
        UIManager.put("TabbedPane.foreground", Theme.textColor);
        UIManager.put("TabbedPane.selected", Theme.secondaryFill);
        UIManager.put("TabbedPane.contentAreaColor", Theme.canvas);
        UIManager.put("TabbedPane.focus", Theme.focusRing);
        UIManager.put("SplitPane.background", Theme.panel);
        UIManager.put("SplitPane.dividerSize", 1);
        UIManager.put("ScrollPane.background", Theme.canvas);
        UIManager.put("ScrollBar.thumb", Theme.pressedFill);
        UIManager.put("ScrollBar.track", Theme.trackColor);
        UIManager.put("TextArea.background", Theme.surfaceLight);
        UIManager.put("TextArea.foreground", Theme.textColor);
        UIManager.put("Table.background", Theme.surfaceLight);
        UIManager.put("Table.foreground", Theme.textColor);
        UIManager.put("Table.selectionBackground", Theme.hoverFill);
        UIManager.put("Table.selectionForeground", Theme.textColor);
        UIManager.put("TableHeader.background", Theme.canvas);
        UIManager.put("TableHeader.foreground", Theme.mutedText);
        UIManager.put("List.selectionBackground", Theme.hoverFill);
        UIManager.put("List.selectionForeground", Theme.textColor);
        UIManager.put("Label.font", baseFont);
        UIManager.put("List.font", baseFont);
        UIManager.put("Table.font", baseFont);
    }

    /**
     * UI delegate keys whose classes are registered through this class's classloader.
     */
    private static final String[] uiClassNames = {
            "ButtonUI", "CheckBoxUI", "ComboBoxUI", "EditorPaneUI", "FormattedTextFieldUI",
            "LabelUI", "ListUI", "MenuBarUI", "MenuItemUI", "MenuUI",
            "PanelUI", "PasswordFieldUI", "PopupMenuUI", "ProgressBarUI", "RadioButtonUI",
            "RadioButtonMenuItemUI", "RootPaneUI", "ScrollBarUI", "ScrollPaneUI",
            "SeparatorUI", "SliderUI", "SpinnerUI", "SplitPaneUI", "TabbedPaneUI",
            "TableHeaderUI", "TableUI", "TextAreaUI", "TextFieldUI", "TextPaneUI",
            "ToggleButtonUI", "ToolBarUI", "ToolTipUI", "TreeUI", "ViewportUI"
    };

    /**
     * Re-registers each UI delegate class name found in the Look &amp; Feel defaults,
     * together with the class loaded through this class's classloader, in the
     * UIManager, the defaults, and the Look &amp; Feel defaults.
     */
    private static void fixDecorationUiClassDefaults() {
        ClassLoader classLoader = RaldaNorApplication.class.getClassLoader();
        UIDefaults uiDefaults = UIManager.getDefaults();
        UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();

        for (String uiName : uiClassNames) {
            // An entry may be a Class or a String class name. Absent entries, and strings with no
            // dot or a leading dot, are skipped.
            Object value = lookAndFeelDefaults == null ? null : lookAndFeelDefaults.get(uiName);
            String className;
            if (value instanceof Class<?> type) {
                className = type.getName();
            } else if (value instanceof String name && name.indexOf('.') > 0) {
                className = name;
            } else {
                continue;
            }

            Class<?> clazz = loadClassOrNull(className, classLoader);
            // The name is registered even when loading fails. The Class entry is added only when
            // the class loaded.
            UIManager.put(uiName, className);
            if (clazz != null) {
                UIManager.put(className, clazz);
            }
            if (uiDefaults != null) {
                uiDefaults.put(uiName, className);
                if (clazz != null) {
                    uiDefaults.put(className, clazz);
                }
            }
            if (lookAndFeelDefaults != null) {
                lookAndFeelDefaults.put(uiName, className);
                if (clazz != null) {
                    lookAndFeelDefaults.put(className, clazz);
                }
            }
        }
    }

    /**
     * Sets the current thread context classloader and all UIManager defaults
     * (UIManager, UIDefaults, LookAndFeelDefaults) to this class's classloader.
     */
    private static void applyClassLoaderDefaults() {
        ClassLoader classLoader = RaldaNorApplication.class.getClassLoader();
        // Sets the context loader of the calling thread, which is the EDT when called from main.
        Thread.currentThread().setContextClassLoader(classLoader);
        UIManager.put("ClassLoader", classLoader);

        UIDefaults uiDefaults = UIManager.getDefaults();
        if (uiDefaults != null) {
            uiDefaults.put("ClassLoader", classLoader);
        }
        UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
        if (lookAndFeelDefaults != null) {
            lookAndFeelDefaults.put("ClassLoader", classLoader);
        }
    }

    /**
     * Attempts to load a class by name from the given classloader and returns
     * {@code null} on failure.
     *
     * @param className  fully qualified class name
     * @param classLoader classloader for the search
     * @return the loaded class, or {@code null} if it cannot be found or linkage failed
     */
    private static Class<?> loadClassOrNull(String className, ClassLoader classLoader) {
        try {
            // Initializes the class, so a failing static initializer surfaces as a LinkageError
            // and yields null.
            return Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
