/*
 * Builds DashboardFrame as it is opened after a login, against two servers started once for the
 * class: a socket that sends a JSON world state every 100 ms on each connection and records each
 * line the client sends, and an HttpServer that serves files from the temp home's content
 * directory. The served catalog holds three entries, one for another server, all pointing at a
 * probe script compiled and jarred during setup; the probe logs its settings and state, sends one
 * MOVE_TO and runs until stopped. Each test opens a frame with its own store directory through
 * raldanor.home and waits by polling for up to about ten seconds.
 */
package com.raldanor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldanor.api.Script;

import app.RunningScript;
import app.ScriptManifest;
import app.gui.ClientConfig;
import app.gui.LoginClient;
import app.gui.LoginResult;
import app.gui.SecureStore;
import app.gui.SessionRegistry;

/**
 * The dashboard as `main` builds it after a login, against a game server and a content server
 * in the test.
 */
class DashboardFrameTest {
    /**
     * The tick is the only placeholder; the world holds one NPC, coins in inventory slot 1 and two
     * worn items in slots 3 and 0, which the status and loadout tests look for.
     */
    private static final String world = "{\"tick\":%d,\"playerName\":\"Tester\",\"hitpoints\":9,\"maxHitpoints\":10,"
            + "\"location\":{\"x\":3200,\"y\":3400,\"plane\":0},\"npcs\":[{\"index\":1,\"id\":7,\"name\":\"Guard\",\"actions\":[\"Talk\"],"
            + "\"location\":{\"x\":3201,\"y\":3400,\"plane\":0}}],\"inventoryItems\":[{\"slot\":1,\"id\":1010,\"quantity\":15500,"
            + "\"name\":\"Coins\",\"actions\":[]}],\"equipment\":[{\"slot\":3,\"id\":1004,\"quantity\":1,\"name\":\"Bow\",\"actions\":[]},"
            + "{\"slot\":0,\"id\":1001,\"quantity\":1,\"name\":\"Hood\",\"actions\":[]}]}";
    /**
     * Two placeholders, version then server id; the settings hold a number, a true value and an
     * empty gear string, which the settings and loadout tests read back.
     */
    private static final String manifest = "{\"id\":\"corvid\",\"name\":\"Corvid\",\"version\":\"%s\",\"mainClass\":\"probe.Probe\","
            + "\"servers\":[\"%s\"],\"settings\":{\"stepDelay\":\"900\",\"walkBack\":\"true\",\"rangedGear\":\"\"}}";
    @TempDir
    static Path home;
    private static HttpServer content;
    private static ServerSocket game;
    /**
     * Reader threads add lines while test threads stream over the list, so a copy-on-write list
     * avoids concurrent modification.
     */
    private static final List<String> actions = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void servers() throws Exception {
        EventQueue.invokeAndWait(RaldaNorApplication::configureLookAndFeel);
        game = new ServerSocket(0);
        var gameThread = new Thread(DashboardFrameTest::serveGame);
        // Daemon, so the accept loop never keeps the JVM alive.
        gameThread.setDaemon(true);
        gameThread.start();
        Files.createDirectories(home.resolve("profiles"));
        // Points the evolve profile at the test socket; every frame opened here reads profiles
        // from this home.
        Files.writeString(home.resolve("profiles/evolve.properties"), "game.host=localhost\ngame.port=" + game.getLocalPort() + "\n");

        var files = Files.createDirectories(home.resolve("content/scripts/corvid"));
        // Entries 2.0.0 for another server, then 1.1.0 and 1.0.0 for evolve; the catalog test
        // expects only 1.1.0 to be listed.
        Files.writeString(files.resolve("catalog.json"), "[" + entry("2.0.0", "other", "probe.jar") + "," + entry("1.1.0", "evolve", "probe.jar")
                + "," + entry("1.0.0", "evolve", "probe.jar") + "]");
        writeProbeJar(files.resolve("probe.jar"));
        content = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        content.createContext("/", exchange -> {
            // Drops the leading slash and resolves the rest under content, so a request for
            // /scripts/corvid/probe.jar reads content/scripts/corvid/probe.jar.
            var file = home.resolve("content").resolve(exchange.getRequestURI().getPath().substring(1));
            var body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file answers 404 with no body (-1); the /missing/ base path in
            // one test relies on this.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        content.start();
    }

    @AfterAll
    static void stop() throws Exception {
        content.stop(0);
        game.close();
    }

    @Test
    void statusShowsTheGameServersWorld() throws Exception {
        // "/" makes the content server's root the base URI, so catalog and jar paths resolve under
        // content.
        var frame = open(home.resolve("store-status"), "/");
        // The first JTextArea in the status panel, found depth-first, is taken as the world
        // details.
        var details = (JTextArea) find(frame.statusPanel, JTextArea.class);
        await(() -> details.getText().contains("player=Tester"));
        assertTrue(details.getText().contains("Guard"), details.getText());
        assertTrue(details.getText().contains("Coins"), details.getText());
    }

    @Test
    void catalogListsOneEntryPerScriptOfTheProfileAndIgnoresStaleAnswers() throws Exception {
        var frame = open(home.resolve("store-catalog"), "/");
        await(() -> frame.scriptModel.size() == 1);
        assertEquals("1.1.0", frame.scriptModel.get(0).manifest().version());
        // A worker created with generation - 1 answers as if for an earlier request; after it
        // finishes, the list must still hold one entry, so older answers are ignored.
        var stale = new DashboardFrame.CatalogWorker(frame, "corvid", frame.generation - 1, frame.profile);
        stale.execute();
        await(stale::isDone);
        // Extra pause so any late event-thread update from the stale worker would already have
        // happened before the check.
        Thread.sleep(200);
        EventQueue.invokeAndWait(() -> assertEquals(1, frame.scriptModel.size()));
    }

    @Test
    void catalogThatCannotBeFetchedIsReportedInTheConsole() throws Exception {
        // Nothing exists below /missing/, so the catalog fetch gets 404 and the console must
        // report it.
        var frame = open(home.resolve("store-missing"), "/missing/");
        await(() -> frame.console.getText().contains("Scripts: Script catalog returned HTTP 404."));
    }

    @Test
    void settingsAreSavedInTheStoreAndComeBack() throws Exception {
        var store = home.resolve("store-settings");
        var frame = open(store, "/");
        select(frame);
        EventQueue.invokeAndWait(() -> {
            assertEquals("900", frame.settingsModel.getValue("stepDelay"));
            // Row 1 must use the table's Boolean editor, so that setting is shown as a check box.
            assertEquals(frame.settingsTable.getDefaultEditor(Boolean.class), frame.settingsTable.getCellEditor(1, 1));
            frame.settingsModel.setValueAt("450", 0, 1);
            frame.saveSettings();
            // The store is closed before reopening, so the second frame has to read the saved
            // value back from disk.
            frame.store.close();
        });
        var reopened = open(store, "/");
        select(reopened);
        EventQueue.invokeAndWait(() -> assertEquals("450", reopened.settingsModel.getValue("stepDelay")));
    }

    @Test
    void startedScriptRunsWithItsSettingsUntilStopped() throws Exception {
        var frame = open(home.resolve("store-start"), "/");
        select(frame);
        // Kept before starting: stopping must stop this run and put a new RunningScript in its
        // place.
        var running = frame.runningScript;
        EventQueue.invokeAndWait(frame.startButton::doClick);
        // The probe builds this line from its stepDelay setting, the server id and the player's
        // name, so all three reached it.
        await(() -> frame.console.getText().contains("probe 900 evolve Tester"));
        await(() -> actions.stream().anyMatch(line -> line.contains("MOVE_TO")));
        // Read before stopping; the probe put its class loader into the system properties when it
        // loaded.
        var loader = probeLoader();
        EventQueue.invokeAndWait(() -> {
            assertTrue(frame.stopButton.isEnabled());
            frame.stopButton.doClick();
            assertFalse(running.isRunning());
            assertNotEquals(running, frame.runningScript);
        });
        // After stop the probe's loader must be closed, and a closed URLClassLoader no longer
        // finds resources.
        assertNull(loader.findResource("probe/Probe.class"));
    }

    @Test
    void downloadForAReplacedRunIsClosedAndAFailedOneIsShown() throws Exception {
        var frame = open(home.resolve("store-replaced"), "/");
        select(frame);
        // A run that is not the frame's current one; the worker loading for it must close the
        // downloaded jar instead of starting it.
        var replaced = new RunningScript(new ScriptManifest("corvid", "corvid", "", "", List.of(), Map.of()));
        var worker = new DashboardFrame.ScriptLoadWorker(frame, frame.scriptModel.get(0), replaced, Map.of());
        worker.execute();
        await(worker::isDone);
        // A non-null loader shows the probe class was loaded; a null resource shows its loader was
        // closed afterwards.
        await(() -> probeLoader() != null && probeLoader().findResource("probe/Probe.class") == null);
        assertFalse(replaced.isRunning());

        // Same manifest with a jar path the content server does not have, so the download gets 404
        // and must end in a dialog titled Script download.
        var missing = new app.ManifestEntry(frame.scriptModel.get(0).manifest(), "scripts/corvid/none.jar");
        // Started with invokeLater so the test thread never waits on the event thread while the
        // dialog may be open.
        EventQueue.invokeLater(() -> new DashboardFrame.ScriptLoadWorker(frame, missing, frame.runningScript, Map.of()).execute());
        await(() -> List.of(Window.getWindows()).stream().anyMatch(window -> window instanceof JDialog dialog
                && dialog.isShowing() && "Script download".equals(dialog.getTitle())));
    }

    @Test
    void loadTakesTheWornEquipmentIntoTheSetting() throws Exception {
        var frame = open(home.resolve("store-load"), "/");
        select(frame);
        // The loadout takes the worn items from the api's state, so the game connection must be up
        // first.
        await(() -> frame.api.state().connected());
        EventQueue.invokeAndWait(() -> {
            assertTrue(frame.loadoutPanel.isVisible());
            // The first button in the ranged panel takes the items now worn into the setting.
            find(frame.loadoutPanel.rangedPanel, javax.swing.JButton.class).doClick();
            // The setting is a comma-separated id list by position, empty where nothing is taken:
            // here 1001 first and 1004 fifth, 1004 also being the weapon.
            assertEquals("1001,,,,1004", frame.settingsModel.getValue("rangedGear"));
            assertEquals("Weapon: 1004", frame.loadoutPanel.rangedPanel.slotCells.get(EquipmentLoadoutPanel.Slot.WEAPON).getToolTipText());
        });
    }

    /**
     * The class loader of the probe script, which puts it in the system properties when it loads.
     */
    private static URLClassLoader probeLoader() {
        // Null until the probe class has loaded in the current frame.
        return (URLClassLoader) System.getProperties().get("probe.loader");
    }

    private static DashboardFrame open(Path store, String contentPath) throws Exception {
        // Cleared so a loader left by an earlier test is not taken for this frame's.
        System.getProperties().remove("probe.loader");
        // SecureStore.open below reads its directory from this property, giving each test its own
        // store.
        System.setProperty("raldanor.home", store.toString());
        // Only the content URI is used: it points at the test HttpServer with the given base path,
        // while home supplies the profiles.
        var config = new ClientConfig(URI.create("http://localhost:1/login"),
                URI.create("http://localhost:" + content.getAddress().getPort() + contentPath), home,
                "evolve", "corvid", Duration.ofSeconds(5), "1.0.0");
        var result = new LoginResult("tester", "token-1");
        var frame = new AtomicReference<DashboardFrame>();
        EventQueue.invokeAndWait(() -> {
            SessionRegistry.store(result);
            frame.set(new DashboardFrame(new LoginClient(config, null), result, SecureStore.open().orElseThrow()));
            frame.get().setVisible(true);
        });
        return frame.get();
    }

    private static void select(DashboardFrame frame) throws Exception {
        // The list can be selected only after the catalog has arrived with its single entry.
        await(() -> frame.scriptModel.size() == 1);
        EventQueue.invokeAndWait(() -> frame.scriptList.setSelectedIndex(0));
    }

    private static String entry(String version, String server, String jar) {
        // The jar path is relative to the content root, the same way the content server resolves
        // it.
        return "{\"manifest\":" + String.format(manifest, version, server) + ",\"jar\":\"scripts/corvid/" + jar + "\"}";
    }

    private static void serveGame() {
        // Accepts connections until the socket is closed; each one gets a daemon reader that
        // records lines and a daemon writer that sends the world.
        while (!game.isClosed()) {
            try {
                var socket = game.accept();
                var reader = new Thread(() -> {
                    try (var lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        lines.lines().forEach(actions::add);
                    } catch (Exception ignored) {
                    }
                });
                reader.setDaemon(true);
                reader.start();
                var writer = new Thread(() -> {
                    try (var out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                        // checkError flushes and reports a failed write, so the writer stops once
                        // the client has gone.
                        for (int tick = 1; !out.checkError(); tick++) {
                            out.println(String.format(world, tick));
                            Thread.sleep(100);
                        }
                    } catch (Exception ignored) {
                    }
                });
                writer.setDaemon(true);
                writer.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A script compiled here and loaded only from its jar, so that its class loader is the one
     * the dashboard made.
     */
    private static void writeProbeJar(Path jar) throws Exception {
        // The source is written under the temp home, not the test classpath, so the class exists
        // only in the jar built below.
        var sources = Files.createDirectories(home.resolve("probe-src/probe"));
        Files.writeString(sources.resolve("Probe.java"), "package probe;\n"
                + "public class Probe implements com.raldanor.api.Script {\n"
                + "  static { System.getProperties().put(\"probe.loader\", Probe.class.getClassLoader()); }\n"
                + "  public void run(com.raldanor.api.ScriptContext context, com.raldanor.api.server.ServerApi server) throws Exception {\n"
                + "    context.log(\"probe \" + context.settings().get(\"stepDelay\") + \" \" + server.serverId() + \" \" + server.common().state().playerName());\n"
                + "    server.common().perform(com.raldanor.core.ActionType.MOVE_TO, 3201, 3400);\n"
                + "    while (!context.stopRequested()) { Thread.sleep(50); }\n"
                + "  }\n}\n");
        var classes = Files.createDirectories(home.resolve("probe-classes"));
        // Compiles against the location that holds the Script class, writing to probe-classes; run
        // returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                Path.of(Script.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "-d", classes.toString(), sources.resolve("Probe.java").toString()));
        // The jar holds only the compiled class, so the dashboard's own class loader is the one
        // that loads it.
        try (var output = new JarOutputStream(Files.newOutputStream(jar))) {
            output.putNextEntry(new JarEntry("probe/Probe.class"));
            output.write(Files.readAllBytes(classes.resolve("probe/Probe.class")));
        }
    }

    private static <T> T find(java.awt.Container root, Class<T> type) {
        for (var child : root.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // Returns the first match depth-first, checking each child before that child's
            // descendants; a matching subtree is searched again to return its result.
            if (child instanceof java.awt.Container container && find(container, type) != null) {
                return find(container, type);
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 100 ms, the ten seconds named in the failure message.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 10 s");
    }
}
