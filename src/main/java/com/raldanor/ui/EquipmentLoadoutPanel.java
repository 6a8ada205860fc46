/*
 * Shows editable loadouts as item grids: two equipment panels side by side under an Equipment tab,
 * and a 28-cell inventory under an Inventory tab. Config strings under rangedGear, magicGear and
 * inventoryLoadout are split into item entries and placed into slot cells by position, while live
 * item lists are placed by their slot index. Each cell paints an icon from the supplied lookup,
 * scaled to fit with a count badge, or falls back to text. A tab appears only when the config map
 * holds its keys, and the rebuilding flag is true while applyConfig runs.
 */
package com.raldanor.ui;

import com.raldanor.core.GameItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import app.gui.Theme;

final class EquipmentLoadoutPanel extends JPanel {
    // Order in which configured gear entries are assigned to slots
    static final Slot[] slotOrder = {Slot.HEAD, Slot.CAPE, Slot.AMULET, Slot.AMMO, Slot.WEAPON, Slot.BODY,
            Slot.SHIELD, Slot.LEGS, Slot.HANDS, Slot.FEET, Slot.RING};
    /**
     * Starts with no tabs; applyConfig inserts and removes the Equipment and Inventory tabs.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel gearPanel = new JPanel(new GridBagLayout());
    private final JPanel inventoryTab = new JPanel(new BorderLayout(0, 6));
    final LoadoutPanel rangedPanel;
    final LoadoutPanel magicPanel;
    final InventoryPanel inventoryPanel;
    /**
     * Set only around applyConfig, inside try/finally, so it is reset even if applying a value
     * throws.
     */
    boolean rebuilding;

    /**
     * loadGear receives the config key of whichever gear panel's Load button was pressed,
     * loadInventory runs for the inventory button, and imageLookup maps an item id and quantity to
     * an optional icon.
     */
    EquipmentLoadoutPanel(
            BiConsumer<String, String> onLoad,
            Consumer<String> loadGear,
            Runnable loadInventory,
            BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup) {
        super(new BorderLayout());
        setOpaque(false);

        rangedPanel = new LoadoutPanel("Left / Ranged", "rangedGear",
                onLoad, loadGear, imageLookup);
        magicPanel = new LoadoutPanel("Right / Magic", "magicGear",
                onLoad, loadGear, imageLookup);
        inventoryPanel = new InventoryPanel(onLoad, loadInventory, imageLookup);

        gearPanel.setOpaque(false);
        GridBagConstraints left = new GridBagConstraints();
        left.gridx = 0;
        left.gridy = 0;
        left.weightx = 1;
        left.fill = GridBagConstraints.BOTH;
        // Five pixels on each inner side leave a 10-pixel gap between the two gear panels.
        left.insets = new Insets(0, 0, 0, 5);
        gearPanel.add(rangedPanel, left);
        GridBagConstraints right = new GridBagConstraints();
        right.gridx = 1;
        right.gridy = 0;
        right.weightx = 1;
        right.fill = GridBagConstraints.BOTH;
        right.insets = new Insets(0, 5, 0, 0);
        gearPanel.add(magicPanel, right);

        inventoryTab.setOpaque(false);
        inventoryTab.add(inventoryPanel, BorderLayout.CENTER);

        tabs.setOpaque(false);
        tabs.setBackground(Theme.background);
        tabs.setForeground(Theme.foreground);
        tabs.setFont(Theme.font(Font.BOLD, 11));
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Tests key presence only, so a key mapped to an empty string still counts as present.
     */
    static boolean hasLoadoutKeys(Map<String, String> values) {
        return hasGearKeys(values) || hasInventoryKey(values);
    }

    void applyConfig(Map<String, String> values) {
        rebuilding = true;
        try {
            // A missing key reads as an empty string, which clears every cell of that panel.
            rangedPanel.applyConfigValue(values.getOrDefault("rangedGear", ""));
            magicPanel.applyConfigValue(values.getOrDefault("magicGear", ""));
            inventoryPanel.applyConfigValue(values.getOrDefault("inventoryLoadout", ""));
            boolean showGear = hasGearKeys(values);
            // Equipment goes in at index 0; Inventory goes to 1 when Equipment is present and 0
            // otherwise, so the order stays Equipment then Inventory.
            setTabShown(gearPanel, "Equipment", showGear, 0);
            setTabShown(inventoryTab, "Inventory", hasInventoryKey(values),
                    tabs.indexOfComponent(gearPanel) >= 0 ? 1 : 0);
        } finally {
            rebuilding = false;
        }
    }

    private static boolean hasGearKeys(Map<String, String> values) {
        return values.containsKey("rangedGear") || values.containsKey("magicGear");
    }

    private static boolean hasInventoryKey(Map<String, String> values) {
        return values.containsKey("inventoryLoadout");
    }

    /**
     * Changes the tab set only when visibility actually changes, so repeating the same state
     * leaves existing tabs untouched; the insert index is clamped to the tab count so it never
     * points past the end.
     */
    private void setTabShown(JPanel panel, String title, boolean shown, int preferredIndex) {
        int index = tabs.indexOfComponent(panel);
        if (shown && index < 0) {
            tabs.insertTab(title, null, panel, null, Math.min(preferredIndex, tabs.getTabCount()));
        } else if (!shown && index >= 0) {
            tabs.remove(panel);
        }
    }

    /**
     * Splits on comma, semicolon, pipe or newline with limit -1, so empty pieces survive as empty
     * entries and keep positions: "42,,7" gives three entries with the middle one blank, leaving
     * that slot empty.
     */
    static List<ItemEntry> parseEntries(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<ItemEntry> entries = new ArrayList<>();
        for (String raw : value.split("[,;|\\n]", -1)) {
            entries.add(ItemEntry.parse(raw.trim()));
        }
        return entries;
    }

    /**
     * Walks backwards and stops at the first non-empty string, so only trailing blanks go:
     * ["a","","b","",""] becomes ["a","","b"].
     */
    static void trimTrailingEmpty(List<String> values) {
        for (int i = values.size() - 1; i >= 0 && values.get(i).isEmpty(); i--) {
            values.remove(i);
        }
    }

    /**
     * Zero, negative numbers and text that is not an int, including an empty string, all give the
     * fallback: "5" gives 5, while "0" and "x" give fallback.
     */
    static int parsePositiveInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Truncates rather than rounds: 1,999,999 shows as "1m", 15,500 as "15k", and anything under
     * 10,000, such as 9,999, prints in full.
     */
    static String formatCount(int quantity) {
        if (quantity >= 1_000_000) {
            return (quantity / 1_000_000) + "m";
        }
        if (quantity >= 10_000) {
            return (quantity / 1_000) + "k";
        }
        return Integer.toString(quantity);
    }

    /**
     * Each constant pairs an equipment slot index with a cell position in the gear grid (column
     * gridX, row gridY), a tooltip title and a short placeholder label; indices 6, 8 and 11 have
     * no constant.
     */
    enum Slot {
        HEAD(0, 1, 0, "Head", "HEAD"),
        CAPE(1, 0, 1, "Cape", "CAPE"),
        AMULET(2, 1, 1, "Amulet", "AMMY"),
        WEAPON(3, 0, 2, "Weapon", "WEP"),
        BODY(4, 1, 2, "Body", "BODY"),
        SHIELD(5, 2, 2, "Shield", "SHLD"),
        LEGS(7, 1, 3, "Legs", "LEGS"),
        HANDS(9, 0, 4, "Hands", "HAND"),
        FEET(10, 1, 4, "Feet", "FEET"),
        RING(12, 2, 4, "Ring", "RING"),
        AMMO(13, 2, 1, "Ammo", "AMMO");

        private final int equipmentSlot;
        final int gridX;
        final int gridY;
        final String display;
        final String shortName;

        Slot(int equipmentSlot, int gridX, int gridY, String display, String shortName) {
            this.equipmentSlot = equipmentSlot;
            this.gridX = gridX;
            this.gridY = gridY;
            this.display = display;
            this.shortName = shortName;
        }

        /**
         * Linear search that returns null for an index with no constant, such as 6, so callers
         * must check the result.
         */
        static Slot byEquipmentSlot(int value) {
            for (Slot slot : values()) {
                if (slot.equipmentSlot == value) {
                    return slot;
                }
            }
            return null;
        }
    }

    /**
     * rawValue is the config text of the entry and an empty rawValue marks an empty slot; itemId
     * is -1 when the text is not a positive id, and name then carries the text instead.
     */
    record ItemEntry(String rawValue, int itemId, int quantity, String name) {
        static ItemEntry empty() {
            // Quantity 1 means an empty cell never gets a count badge.
            return new ItemEntry("", -1, 1, "");
        }

        static ItemEntry fromItem(GameItem item, boolean includeQuantity) {
            // Quantity is at least 1, and exactly 1 when includeQuantity is false, as the gear
            // panels request.
            int amount = includeQuantity ? Math.max(1, item.quantity()) : 1;
            // A positive id serialises as the bare id, or id:amount when more than one, e.g. id
            // 123 with 2500 gives "123:2500"; otherwise the item's name becomes the raw value.
            String raw = item.id() > 0
                    ? (amount > 1 ? item.id() + ":" + amount : Integer.toString(item.id()))
                    : item.name();
            return new ItemEntry(raw, item.id(), amount, item.name());
        }

        static ItemEntry parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return empty();
            }
            String value = raw.trim();
            int amount = 1;
            String idPart = value;
            int separator = value.indexOf(':');
            // Requiring separator > 0 ignores a leading colon, so ":5" is kept whole as a name
            // with quantity 1.
            if (separator > 0) {
                idPart = value.substring(0, separator).trim();
                // A bad or non-positive amount falls back to 1: "42:abc" gives id 42, quantity 1.
                amount = parsePositiveInt(value.substring(separator + 1).trim(), 1);
            }
            // Non-numeric id text becomes the name: "Axe:3" gives id -1, quantity 3, name "Axe",
            // while rawValue keeps the full trimmed text.
            int itemId = parsePositiveInt(idPart, -1);
            return new ItemEntry(value, itemId, amount, itemId > 0 ? "" : idPart);
        }

        boolean isEmpty() {
            // Whitespace-only text also counts as empty.
            return rawValue.isBlank();
        }

        String configValue() {
            return rawValue;
        }

        /**
         * Prefers the name over the raw text and appends the quantity only above 1: prefix "Head"
         * with "Axe:3" gives "Head: Axe x3".
         */
        String tooltip(String prefix) {
            if (isEmpty()) {
                return prefix;
            }
            String label = name.isBlank() ? rawValue : name;
            if (quantity > 1) {
                return prefix + ": " + label + " x" + quantity;
            }
            return prefix + ": " + label;
        }
    }

    /**
     * One gear column whose cells are keyed by Slot.
     */
    final class LoadoutPanel extends JPanel {
        final String configKey;
        final BiConsumer<String, String> onLoad;
        private final BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup;
        /**
         * Insertion order follows slotOrder, since the constructor fills it in that order.
         */
        final Map<Slot, SlotCell> slotCells = new LinkedHashMap<>();

        LoadoutPanel(
                String title,
                String configKey,
                BiConsumer<String, String> onLoad,
                Consumer<String> loadAction,
                BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup) {
            super(new BorderLayout(0, 6));
            this.configKey = configKey;
            this.onLoad = onLoad;
            this.imageLookup = imageLookup;
            setOpaque(true);
            setBackground(Theme.panelBackground);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Theme.panelBorder),
                    BorderFactory.createEmptyBorder(6, 6, 6, 6)));

            JPanel header = new JPanel(new BorderLayout(6, 0));
            header.setOpaque(false);
            JLabel label = new JLabel(title);
            label.setForeground(Theme.labelForeground);
            label.setFont(Theme.font(Font.BOLD, 10));
            JButton load = new ModernButton("Load", ModernButton.Kind.SECONDARY);
            load.setPreferredSize(new Dimension(52, 24));
            // Passes this panel's config key, so a single loadGear callback serves both the ranged
            // and the magic panel.
            load.addActionListener(event -> loadAction.accept(configKey));
            header.add(label, BorderLayout.WEST);
            header.add(load, BorderLayout.EAST);
            add(header, BorderLayout.NORTH);

            JPanel slotGrid = new JPanel(new GridBagLayout());
            slotGrid.setOpaque(false);
            // Cells are added in slotOrder but positioned by each slot's gridX and gridY, giving a
            // three-column, five-row layout.
            for (Slot slot : slotOrder) {
                SlotCell cell = new SlotCell(slot.display, slot.shortName, imageLookup);
                slotCells.put(slot, cell);
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.gridx = slot.gridX;
                constraints.gridy = slot.gridY;
                constraints.insets = new Insets(2, 2, 2, 2);
                constraints.fill = GridBagConstraints.BOTH;
                slotGrid.add(cell, constraints);
            }
            add(slotGrid, BorderLayout.CENTER);
        }

        /**
         * Entries map to slots by position in slotOrder, not by slot index: the first entry fills
         * HEAD and the fourth fills AMMO; entries past the eleventh are ignored and missing ones
         * leave slots empty after clearing.
         */
        void applyConfigValue(String value) {
            clearSlots();
            List<ItemEntry> entries = parseEntries(value);
            for (int i = 0; i < entries.size() && i < slotOrder.length; i++) {
                slotCells.get(slotOrder[i]).setEntry(entries.get(i));
            }
        }

        /**
         * Live items go by their equipment slot index instead; non-positive ids and indices with
         * no Slot are skipped, and quantity is dropped. For a shared index the later item in the
         * list wins, since the sort is stable.
         */
        void applyItems(List<GameItem> items) {
            clearSlots();
            items.stream()
                    .filter(item -> item.id() > 0)
                    .sorted(Comparator.comparingInt(GameItem::slot))
                    .forEach(item -> {
                        Slot slot = Slot.byEquipmentSlot(item.slot());
                        if (slot != null) {
                            slotCells.get(slot).setEntry(ItemEntry.fromItem(item, false));
                        }
                    });
        }

        /**
         * Resetting every cell first keeps stale items from surviving a shorter list.
         */
        private void clearSlots() {
            for (SlotCell cell : slotCells.values()) {
                cell.setEntry(ItemEntry.empty());
            }
        }
    }

    /**
     * Twenty-eight cells in a 7-row, 4-column grid filled row by row, so list index equals
     * inventory slot index.
     */
    final class InventoryPanel extends JPanel {
        final BiConsumer<String, String> onLoad;
        final List<SlotCell> slotCells = new ArrayList<>();

        InventoryPanel(
                BiConsumer<String, String> onLoad,
                Runnable loadAction,
                BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup) {
            super(new BorderLayout(0, 6));
            this.onLoad = onLoad;
            setOpaque(true);
            setBackground(Theme.panelBackground);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Theme.panelBorder),
                    BorderFactory.createEmptyBorder(6, 6, 6, 6)));

            JPanel header = new JPanel(new BorderLayout(6, 0));
            header.setOpaque(false);
            JLabel label = new JLabel("Inventory");
            label.setForeground(Theme.labelForeground);
            label.setFont(Theme.font(Font.BOLD, 10));
            JButton load = new ModernButton("Load", ModernButton.Kind.SECONDARY);
            load.setPreferredSize(new Dimension(52, 24));
            // Takes no key, as there is only one inventory.
            load.addActionListener(event -> loadAction.run());
            header.add(label, BorderLayout.WEST);
            header.add(load, BorderLayout.EAST);
            add(header, BorderLayout.NORTH);

            JPanel slotGrid = new JPanel(new GridLayout(7, 4, 4, 4));
            slotGrid.setOpaque(false);
            for (int i = 0; i < 28; i++) {
                // Tooltip titles are 0-based ("Inventory 0") while the placeholder label is
                // 1-based ("1").
                SlotCell cell = new SlotCell("Inventory " + i, Integer.toString(i + 1), imageLookup);
                slotCells.add(cell);
                slotGrid.add(cell);
            }
            add(slotGrid, BorderLayout.CENTER);
        }

        /**
         * Positional: the nth entry fills cell n, up to 28 cells; a blank entry leaves its cell
         * empty.
         */
        void applyConfigValue(String value) {
            clearSlots();
            List<ItemEntry> entries = parseEntries(value);
            for (int i = 0; i < entries.size() && i < slotCells.size(); i++) {
                slotCells.get(i).setEntry(entries.get(i));
            }
        }

        void applyItems(List<GameItem> items) {
            clearSlots();
            // Indices outside 0 to 27 and non-positive ids are dropped, which keeps slotCells.get
            // in range; quantities are kept so stacks show a count.
            items.stream()
                    .filter(item -> item.slot() >= 0 && item.slot() < 28 && item.id() > 0)
                    .forEach(item -> slotCells.get(item.slot()).setEntry(ItemEntry.fromItem(item, true)));
        }

        private void clearSlots() {
            for (SlotCell cell : slotCells) {
                cell.setEntry(ItemEntry.empty());
            }
        }
    }

    /**
     * Holds one ItemEntry and draws it; title prefixes the tooltip and shortLabel is the text
     * drawn when empty.
     */
    static final class SlotCell extends JPanel {
        private final String title;
        private final String shortLabel;
        private final BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup;
        ItemEntry entry = ItemEntry.empty();

        SlotCell(String title, String shortLabel,
                 BiFunction<Integer, Integer, Optional<BufferedImage>> imageLookup) {
            super(new BorderLayout());
            this.title = title;
            this.shortLabel = shortLabel;
            this.imageLookup = imageLookup;
            setPreferredSize(new Dimension(42, 36));
            setMinimumSize(new Dimension(42, 36));
            setToolTipText(title);
            setBackground(Theme.cellBackground);
            setBorder(BorderFactory.createLineBorder(Theme.cellBorder));
        }

        void setEntry(ItemEntry entry) {
            // Null becomes an empty entry so paintComponent never reads a null entry; the tooltip
            // is rebuilt and a repaint requested.
            this.entry = entry == null ? ItemEntry.empty() : entry;
            setToolTipText(this.entry.tooltip(title));
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Draws on a copy so the hints, font and colour set here do not carry over to other
            // painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // The lookup runs only for a positive id and also receives the quantity; name-only
            // entries go to the text branch.
            Optional<BufferedImage> image = entry.itemId() > 0
                    ? imageLookup.apply(entry.itemId(), entry.quantity())
                    : Optional.empty();
            if (image.isPresent()) {
                BufferedImage source = image.get();
                // Leaves a 4-pixel margin on each side; Math.max keeps the bounds positive in a
                // tiny cell.
                int maxWidth = Math.max(1, getWidth() - 8);
                int maxHeight = Math.max(1, getHeight() - 8);
                // Fits within the margin while keeping aspect ratio: a 32x32 icon in a 42x36 cell
                // gets min(34/32, 28/32) = 0.875, so it is drawn 28x28 centred at (7, 4).
                double scale = Math.min(maxWidth / (double) source.getWidth(),
                        maxHeight / (double) source.getHeight());
                // Capping at 1.0 keeps small icons at natural size instead of enlarging them.
                scale = Math.min(1.0, scale);
                int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
                int x = (getWidth() - width) / 2;
                int y = (getHeight() - height) / 2;
                g2.drawImage(source.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), x, y, null);
                if (entry.quantity() > 1) {
                    String quantity = formatCount(entry.quantity());
                    g2.setFont(Theme.font(Font.BOLD, 9));
                    FontMetrics metrics = g2.getFontMetrics();
                    // Right-aligned 3 pixels from the edge with the baseline 4 pixels above the
                    // bottom; the rounded box behind it pads the text by 2 pixels each side.
                    int quantityX = getWidth() - metrics.stringWidth(quantity) - 3;
                    int quantityY = getHeight() - 4;
                    // Translucent black (alpha 170 of 255) keeps the count readable over the icon.
                    g2.setColor(new Color(0, 0, 0, 170));
                    g2.fillRoundRect(
                            quantityX - 2,
                            quantityY - metrics.getAscent(),
                            metrics.stringWidth(quantity) + 4,
                            metrics.getHeight() - 1,
                            4,
                            4);
                    g2.setColor(Theme.countColor);
                    g2.drawString(quantity, quantityX, quantityY);
                }
            } else {
                // Dims the theme colour to alpha 150 for placeholder text.
                g2.setColor(new Color(Theme.emptyText.getRed(), Theme.emptyText.getGreen(),
                        Theme.emptyText.getBlue(), 150));
                g2.setFont(Theme.font(Font.BOLD, 8));
                // Falls back from short label for an empty entry, to name, to raw text, so an id
                // whose lookup returned no image still shows its id text.
                String text = entry.isEmpty() ? shortLabel : (entry.name().isBlank() ? entry.rawValue() : entry.name());
                FontMetrics metrics = g2.getFontMetrics();
                // Centred horizontally but clamped 2 pixels from the left, so text wider than the
                // cell is cut on the right only.
                int x = (getWidth() - metrics.stringWidth(text)) / 2;
                int y = (getHeight() + metrics.getAscent()) / 2 - 2;
                g2.drawString(text, Math.max(2, x), y);
            }

            g2.dispose();
        }
    }
}
