/*
 * Runs the main window after login and wires its parts together. The constructor loads the server
 * profile, opens the game connection, and builds the downloader, icon cache and Swing layout. It
 * then starts a catalog request that fills the script list with the entries for this profile's
 * server. Selecting an entry loads its saved settings into the table, and Start saves them before
 * downloading and running the script on the worker pool. The generation counter and the identity
 * of `runningScript` let late background results from an older request or an older run be dropped.
 * Closing the window saves, stops, flushes and exits the process.
 */
package com.raldanor.ui;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.Script;
import com.raldanor.api.ScriptContext;
import com.raldanor.core.ServerProfile;
import com.raldanor.servers.evolve.api.EvolveApi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.TableCellEditor;

import app.Cleanup;
import app.ItemIconCache;
import app.LoadedScript;
import app.ManifestEntry;
import app.RunningScript;
import app.ScriptDownloader;
import app.ScriptLoadException;
import app.ScriptManifest;
import app.ScriptRuntime;
import app.gui.AppIcons;
import app.gui.ClientConfig;
import app.gui.LoginClient;
import app.gui.LoginResult;
import app.gui.SecureStore;
import app.gui.SettingsTableModel;
import app.gui.StatusPanel;
import app.gui.Theme;

/**
 * Main window after login: the game status, the script list with its settings, Start and Stop,
 * the loadout panel and a console.
 */
public final class DashboardFrame extends JFrame {
    final ClientConfig config;
    final Path homeDir;
    final SecureStore store;
    final ServerProfile profile;
    final RaldaNorApi api;
    final ScriptDownloader downloader;
    /**
     * Daemon threads keep a running script or an icon fetch from holding the JVM open, and the
     * cached pool makes a thread for each concurrent task; `shutdownNow` on close interrupts them.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "RaldaNor worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Icon loads share the script pool, and an arriving icon repaints the whole frame.
     */
    final ItemIconCache cache;
    final SettingsTableModel settingsModel = new SettingsTableModel();
    final DefaultListModel<ManifestEntry> scriptModel = new DefaultListModel<>();
    final Console console = new Console();
    final StatusPanel statusPanel = new StatusPanel();
    final EquipmentLoadoutPanel loadoutPanel;
    final JList<ManifestEntry> scriptList = new JList<>(scriptModel);
    /**
     * Built in a field initializer with `this`; it works because `settingsModel` is declared above
     * and so is already set, and the table reads it back through the frame.
     */
    final JTable settingsTable = new SettingsTable(this, settingsModel);
    final ModernButton startButton = new ModernButton("Start", ModernButton.Kind.SUCCESS);
    final ModernButton stopButton = new ModernButton("Stop", ModernButton.Kind.DANGER);
    final JSplitPane leftSplit;
    final JSplitPane rightSplit;
    final JSplitPane columns;
    /**
     * Polls `api.state()` on the event thread every 600 ms; it must be stopped on close.
     */
    final Timer statusTimer;
    /**
     * Raised with every catalog request, so that a late answer to an earlier one is ignored.
     */
    long generation;
    /**
     * Replaced by each `reloadScripts`; the workers and the script task compare it by identity to
     * find out whether their run is still current.
     */
    RunningScript runningScript;
    /**
     * The entry whose settings the table shows.
     */
    ManifestEntry selectedEntry;

    /**
     * A null store is replaced by an in-memory one, so the settings methods never test for null.
     */
    public DashboardFrame(LoginClient loginClient, LoginResult result, SecureStore store) {
        super("RaldaNor - " + result.username);
        this.config = loginClient.config();
        this.homeDir = config.homeDir();
        // The window closes the store unconditionally, so it always holds one.
        this.store = store == null ? SecureStore.inMemory() : store;
        // An unknown server id throws here, before any connection or thread is started.
        this.profile = ServerProfile.load(config.serverId(), homeDir);
        // Starts the background reader thread and registers the connection with `Cleanup`, which
        // the close handler runs.
        this.api = RaldaNorApi.connect(profile);
        this.downloader = new ScriptDownloader(config);
        this.cache = new ItemIconCache(config.contentUri(), homeDir, executor, this::repaint);
        // The panel writes values into the settings model, and the two load callbacks copy items
        // from the live game state.
        this.loadoutPanel = new EquipmentLoadoutPanel(settingsModel::putValue, this::loadGear, this::loadInventory, cache::image);
        if (AppIcons.icon() != null) {
            setIconImage(AppIcons.icon());
        }
        // Window closing is left to `CloseListener`, which saves state and exits the process.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        // Each cell shows the name and version, for example a manifest named Miner at version 2.0
        // shows "Miner 2.0".
        scriptList.setCellRenderer((list, entry, index, selected, focused) -> renderer.getListCellRendererComponent(list,
                entry.manifest().name() + " " + entry.manifest().version(), index, selected, focused));
        scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scriptList.setBackground(Theme.surfaceLight);
        scriptList.addListSelectionListener(event -> {
            // Only the final selection event is handled, so a drag saves and reloads settings once
            // rather than for each step.
            if (!event.getValueIsAdjusting()) {
                selectEntry(scriptList.getSelectedValue());
            }
        });
        // Every model change re-applies the loadout panel; `applyLoadout` skips changes the panel
        // makes while it rebuilds.
        settingsModel.addTableModelListener(event -> applyLoadout());
        settingsTable.setRowHeight(22);
        startButton.setPreferredSize(new Dimension(84, 30));
        stopButton.setPreferredSize(new Dimension(84, 30));
        // The settings are saved before the download so the store matches the values that run. The
        // button is disabled to block a second load. The worker gets the current `runningScript`
        // and a snapshot of the settings, so later edits do not reach this run.
        startButton.addActionListener(event -> {
            ManifestEntry entry = scriptList.getSelectedValue();
            if (entry != null) {
                saveSettings();
                startButton.setEnabled(false);
                new ScriptLoadWorker(this, entry, runningScript, settingsModel.snapshot()).execute();
            }
        });
        stopButton.addActionListener(event -> {
            stopScript();
            reloadScripts();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        buttons.add(stopButton);
        buttons.add(startButton);
        JPanel settingsPanel = new JPanel(new BorderLayout(0, 6));
        JScrollPane settingsScroll = new JScrollPane(settingsTable);
        Theme.styleScrollPane(settingsScroll);
        settingsPanel.add(settingsScroll, BorderLayout.CENTER);
        settingsPanel.add(buttons, BorderLayout.SOUTH);
        leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled("Scripts", scriptList), settingsPanel);

        JPanel bottom = new JPanel(new BorderLayout(6, 0));
        bottom.add(titled("Console", console), BorderLayout.CENTER);
        bottom.add(loadoutPanel, BorderLayout.EAST);
        // Hidden until the shown settings contain loadout keys; see `applyLoadout`.
        loadoutPanel.setVisible(false);
        rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, statusPanel, bottom);
        columns = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplit, rightSplit);
        columns.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setContentPane(columns);
        setSize(1180, 760);
        setLocationRelativeTo(null);
        addComponentListener(new RelayoutListener(this));
        addWindowListener(new CloseListener(this));

        statusTimer = new Timer(600, event -> statusPanel.update(profile, api.state()));
        statusTimer.start();
        // Fills the status panel at once instead of after the first 600 ms tick.
        statusPanel.update(profile, api.state());
        reloadScripts();
    }

    /**
     * Whether the entry's script runs on the profile's server.
     */
    static boolean matchesProfile(ManifestEntry entry, ServerProfile profile) {
        // A manifest with a null server list matches no profile.
        return entry.manifest().servers() != null && entry.manifest().servers().contains(profile.id());
    }

    /**
     * A new run for the configured script, and a new catalog request for its list.
     */
    void reloadScripts() {
        // Only the id of this manifest is used later: `CatalogWorker` compares it and
        // `ScriptLoadWorker` passes it to the downloader. Replacing the run makes a pending load
        // worker and the old task's end callback see that their run is no longer current.
        runningScript = new RunningScript(new ScriptManifest(config.scriptId(), config.scriptId(), "", "", List.of(), Map.of()));
        // Any `CatalogWorker` made with a lower value discards its result in `done`.
        generation++;
        scriptModel.clear();
        new CatalogWorker(this, config.scriptId(), generation, profile).execute();
        refreshControls();
    }

    void refreshControls() {
        // Start needs no run in progress and a selected entry; Stop is enabled only while a task
        // is running.
        boolean running = runningScript != null && runningScript.isRunning();
        startButton.setEnabled(!running && scriptList.getSelectedValue() != null);
        stopButton.setEnabled(running);
    }

    /**
     * Runs the loaded script on the executor with its context and server API; its log lines go
     * to the console. A script that ends by itself gives way to a new run.
     */
    void startScript(Script script, RunningScript running, Map<String, String> settings, ScriptRuntime runtime) {
        String name = running.manifest().id();
        // Log lines are prefixed with the manifest id. The context keeps its own unmodifiable copy
        // of the settings.
        ScriptContext context = new ScriptContext(profile, settings, line -> console.print(name, line));
        EvolveApi server = new EvolveApi(context, api);
        Future<?> task = executor.submit(() -> {
            try {
                script.run(context, server);
                console.print(name, "Script finished.");
            } catch (InterruptedException exception) {
                console.print(name, "Script stopped.");
            } catch (Exception | LinkageError exception) {
                console.print(name, "Script failed: " + exception);
            }
            // Back on the event thread, a run that is still current is closed and replaced. A run
            // stopped by the user was already replaced, so it does not trigger a second reload.
            SwingUtilities.invokeLater(() -> {
                if (runningScript == running) {
                    running.close();
                    reloadScripts();
                }
            });
        });
        running.started(context, runtime, task);
        console.print(name, "Script started.");
    }

    void stopScript() {
        if (runningScript != null) {
            runningScript.close();
        }
    }

    void stopTimers() {
        statusTimer.stop();
    }

    /**
     * Writes the shown settings to the store under the script's id.
     */
    void saveSettings() {
        // Commits a cell that is being edited so the snapshot holds the typed value.
        if (settingsTable.isEditing()) {
            settingsTable.getCellEditor().stopCellEditing();
        }
        if (selectedEntry != null) {
            // Keys take the form "script.<id>.<setting>", for example id miner and setting delay
            // give "script.miner.delay".
            settingsModel.snapshot().forEach((key, value) -> store.put(settingKey(selectedEntry, key), value));
        }
    }

    /**
     * Keeps the splits at 30% / 40% / 50% of the window.
     */
    void relayout() {
        // Integer arithmetic: at the initial 1180 by 760 size the dividers sit at 354, 304 and 380
        // pixels.
        columns.setDividerLocation(getWidth() * 3 / 10);
        leftSplit.setDividerLocation(getHeight() * 2 / 5);
        rightSplit.setDividerLocation(getHeight() / 2);
    }

    private void selectEntry(ManifestEntry entry) {
        // Must run before `selectedEntry` changes, or the previous entry's values would be stored
        // under the new id.
        saveSettings();
        selectedEntry = entry;
        Map<String, String> values = new LinkedHashMap<>();
        if (entry != null) {
            // Keeps the manifest's setting order and prefers a saved value over the manifest
            // default.
            entry.manifest().settings().forEach((key, fallback) -> {
                String saved = store.get(settingKey(entry, key));
                values.put(key, saved == null ? fallback : saved);
            });
        }
        // The key list gives the table its row order.
        settingsModel.loadSettings(values, new ArrayList<>(values.keySet()));
        refreshControls();
    }

    private static String settingKey(ManifestEntry entry, String key) {
        return "script." + entry.manifest().id() + "." + key;
    }

    private void applyLoadout() {
        // Set while the panel writes into the model itself; this stops the update from feeding
        // back.
        if (loadoutPanel.rebuilding) {
            return;
        }
        Map<String, String> values = settingsModel.snapshot();
        loadoutPanel.applyConfig(values);
        loadoutPanel.setVisible(EquipmentLoadoutPanel.hasLoadoutKeys(values));
        // The parent is revalidated so the console widens or narrows when the panel is shown or
        // hidden.
        loadoutPanel.getParent().revalidate();
    }

    /**
     * Takes the worn equipment from the game into the panel and into the setting.
     */
    private void loadGear(String key) {
        // Any key other than "magicGear" fills the ranged panel.
        EquipmentLoadoutPanel.LoadoutPanel panel = "magicGear".equals(key) ? loadoutPanel.magicPanel : loadoutPanel.rangedPanel;
        panel.applyItems(api.state().equipment());
        List<String> values = new ArrayList<>();
        // One value for each slot in `slotOrder`, so a value's position in the list identifies its
        // slot.
        for (EquipmentLoadoutPanel.Slot slot : EquipmentLoadoutPanel.slotOrder) {
            values.add(panel.slotCells.get(slot).entry.configValue());
        }
        storeLoadout(panel.onLoad, key, values);
    }

    private void loadInventory() {
        EquipmentLoadoutPanel.InventoryPanel panel = loadoutPanel.inventoryPanel;
        panel.applyItems(api.state().inventoryItems());
        List<String> values = new ArrayList<>();
        for (EquipmentLoadoutPanel.SlotCell cell : panel.slotCells) {
            values.add(cell.entry.configValue());
        }
        storeLoadout(panel.onLoad, "inventoryLoadout", values);
    }

    private static void storeLoadout(BiConsumer<String, String> onLoad, String key, List<String> values) {
        EquipmentLoadoutPanel.trimTrailingEmpty(values);
        // The list is stored as a single comma-separated setting through the panel's `onLoad`
        // callback.
        onLoad.accept(key, String.join(",", values));
    }

    private static JScrollPane titled(String title, Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        Theme.styleScrollPane(scrollPane);
        JLabel label = new JLabel(title);
        label.setFont(Theme.font(Font.BOLD, 11));
        label.setForeground(Theme.mutedText);
        label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        // Used as the column header so the title stays visible while the view scrolls.
        scrollPane.setColumnHeaderView(label);
        return scrollPane;
    }

    /**
     * Read-only log of the dashboard and its scripts. `print` may be called from any thread.
     */
    static final class Console extends JTextArea {
        private static final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");

        Console() {
            setEditable(false);
            setLineWrap(true);
            setBackground(Theme.surfaceLight);
            setForeground(Theme.textColor);
            setFont(Theme.monoFont(Font.PLAIN, 11));
        }

        void print(String source, String message) {
            // The timestamp is taken on the calling thread, and the text is appended on the event
            // thread. Moving the caret to the end keeps the newest line in view.
            String line = "[" + LocalTime.now().format(time) + "] " + source + ": " + message + System.lineSeparator();
            SwingUtilities.invokeLater(() -> {
                append(line);
                setCaretPosition(getDocument().getLength());
            });
        }
    }

    static final class SettingsTable extends JTable {
        private final DashboardFrame frame;

        SettingsTable(DashboardFrame dashboardFrame, SettingsTableModel model) {
            super(model);
            this.frame = dashboardFrame;
        }

        @Override
        public TableCellEditor getCellEditor(int viewRow, int column) {
            // The row is converted to a model index because the view may be sorted or filtered.
            int modelRow = convertRowIndexToModel(viewRow);
            // Boolean rows get a checkbox editor in the value column; every other cell keeps the
            // default editor.
            return column == 1 && this.frame.settingsModel.isBooleanRow(modelRow) ? getDefaultEditor(Boolean.class)
                    : super.getCellEditor(viewRow, column);
        }
    }

    /**
     * Fetches the script catalog off the event thread and fills the list on it.
     */
    static final class CatalogWorker extends SwingWorker<List<ManifestEntry>, Void> {
        private String scriptId;
        private long generation;
        private ServerProfile profile;
        private DashboardFrame frame;

        CatalogWorker(DashboardFrame dashboardFrame, String scriptId, long generation, ServerProfile serverProfile) {
            this.frame = dashboardFrame;
            this.scriptId = scriptId;
            this.generation = generation;
            this.profile = serverProfile;
        }

        @Override
        protected List<ManifestEntry> doInBackground() throws ScriptLoadException {
            // A `ScriptLoadException` thrown here reaches `done` as the cause of an
            // `ExecutionException`.
            return this.frame.downloader.fetchCatalog(this.frame.homeDir, this.scriptId);
        }

        @Override
        protected void done() {
            // Ignore results that belong to an earlier request or another script
            if (this.generation != this.frame.generation || this.frame.runningScript == null
                    || !this.scriptId.equals(this.frame.runningScript.manifest().id())) {
                return;
            }
            try {
                // Among entries that match the profile, only the first with each id is added.
                Set<String> seen = new HashSet<>();
                get().stream().filter(entry -> DashboardFrame.matchesProfile(entry, this.profile))
                        .filter(entry -> seen.add(entry.manifest().id()))
                        .forEach(this.frame.scriptModel::addElement);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Catalog failures go to the console, not to a dialog.
                this.frame.console.print("Scripts", cause == null ? "Script catalog failed" : cause.getMessage());
            }
            // Refreshes the buttons even after a failure.
            this.frame.refreshControls();
        }
    }

    static final class ScriptLoadWorker extends SwingWorker<LoadedScript, Void> {
        private ManifestEntry entry;
        private RunningScript running;
        private Map<String, String> settings;
        private DashboardFrame frame;

        ScriptLoadWorker(DashboardFrame dashboardFrame, ManifestEntry manifestEntry, RunningScript runningScript,
                         Map<String, String> settings) {
            this.frame = dashboardFrame;
            this.entry = manifestEntry;
            this.running = runningScript;
            this.settings = settings;
        }

        @Override
        protected LoadedScript doInBackground() throws ScriptLoadException {
            // Runs off the event thread, with the id of the run the worker was made for.
            return this.frame.downloader.fetch(this.frame.homeDir, this.entry, this.running.manifest().id());
        }

        @Override
        protected void done() {
            try {
                LoadedScript loadedScript = get();
                // The script was replaced while downloading
                if (this.frame.runningScript != this.running) {
                    // No run will own this class loader, so it is closed here to release the jar.
                    loadedScript.runtime().close();
                    return;
                }
                this.frame.startScript(loadedScript.script(), this.running, this.settings, loadedScript.runtime());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable throwable = e.getCause();
                // A null cause gets a generic message.
                JOptionPane.showMessageDialog(this.frame, throwable == null ? "Script download failed." : throwable.getMessage(),
                        "Script download", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs on every path, so Start becomes usable again after a failure or a discarded
                // result.
                this.frame.refreshControls();
            }
        }
    }

    static final class RelayoutListener extends ComponentAdapter {
        private DashboardFrame frame;

        RelayoutListener(DashboardFrame dashboardFrame) {
            this.frame = dashboardFrame;
        }

        @Override
        public void componentResized(ComponentEvent componentEvent) {
            this.frame.relayout();
        }
    }

    static final class CloseListener extends WindowAdapter {
        private DashboardFrame frame;

        CloseListener(DashboardFrame dashboardFrame) {
            this.frame = dashboardFrame;
        }

        @Override
        public void windowClosing(WindowEvent windowEvent) {
            // The order matters. The timer stops first. Settings are saved before the store writes
            // its file. The script is stopped before the fetched icons are written. `Cleanup` then
            // closes the game connection, and `shutdownNow` interrupts any remaining workers
            // before the process exits.
            this.frame.stopTimers();
            this.frame.saveSettings();
            this.frame.stopScript();
            this.frame.store.close();
            if (this.frame.runningScript != null) {
                this.frame.runningScript.close();
            }
            this.frame.cache.flush(this.frame.homeDir);
            Cleanup.releaseAll();
            this.frame.executor.shutdownNow();
            this.frame.dispose();
            System.exit(0);
        }
    }
}
