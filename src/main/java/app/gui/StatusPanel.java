/*
 * Shows live game state as six stat cards in a single row above a read-only, scrolling text area.
 * Each card is a JLabel with two lines of HTML built by cardHtml. Every call to update rewrites
 * all cards and replaces the whole details text using the server profile and the current
 * GameState. Until the first update, the cards show placeholders and the text area reads "No live
 * state yet."
 */
package app.gui;

import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class StatusPanel extends JPanel {
    private final JLabel connectionLabel = createStatCard("Connection", "offline");
    private final JLabel tickLabel = createStatCard("Tick", "-");
    private final JLabel playerLabel = createStatCard("Player", "-");
    private final JLabel hpLabel = createStatCard("HP", "-");
    private final JLabel locationLabel = createStatCard("Location", "-");
    private final JLabel entitiesLabel = createStatCard("Entities", "-");
    private final JTextArea detailsArea;

    public StatusPanel() {
        super(new BorderLayout(8, 8));
        this.detailsArea = new JTextArea();
        setBackground(Theme.PANEL_BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // One row of six equal-width cells with 6-pixel gaps, one cell per card in the order they
        // are added.
        var header = new JPanel(new GridLayout(1, 6, 6, 0));
        header.setOpaque(false);
        header.add(connectionLabel);
        header.add(tickLabel);
        header.add(playerLabel);
        header.add(hpLabel);
        header.add(locationLabel);
        header.add(entitiesLabel);

        detailsArea.setEditable(false);
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setBackground(Theme.INPUT_BACKGROUND);
        detailsArea.setForeground(Theme.TEXT);
        // The caret uses the text color so it shows against the input background.
        detailsArea.setCaretColor(detailsArea.getForeground());
        detailsArea.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));
        detailsArea.setFont(Theme.monoFont(Font.PLAIN, 11));
        detailsArea.setText("No live state yet.");
        var scrollPane = new JScrollPane(detailsArea);
        Theme.styleScrollPane(scrollPane);
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    public final void update(ServerProfile profile, GameState state) {
        connectionLabel.setText(cardHtml("Connection", state.connected() ? "online" : "offline"));
        // The title span has its own muted color, but the value span sets no color. The connection
        // value therefore takes this label foreground, green for online or red for offline.
        connectionLabel.setForeground(state.connected() ? Theme.SUCCESS : Theme.DANGER);
        tickLabel.setText(cardHtml("Tick", String.valueOf(state.tick())));
        playerLabel.setText(cardHtml("Player", orDash(state.playerName())));
        // HP is shown as current over maximum, for example 35 of 99 becomes "35/99"; location
        // becomes x,y,plane, as in "3222,3218,0".
        hpLabel.setText(cardHtml("HP", state.hitpoints() + "/" + state.maxHitpoints()));
        locationLabel.setText(cardHtml("Location", state.location().x() + "," + state.location().y() + "," + state.location().plane()));
        // The counts here are totals, while the details text lists at most 12 entries of each
        // kind. With 20 NPCs, for example, the card reads "20 npcs" but only the first 12 are
        // listed.
        entitiesLabel.setText(cardHtml("Entities", state.npcs().size() + " npcs / " + state.inventoryItems().size() + " items"));

        var details = new StringBuilder(512);
        details.append("server=").append(profile.displayName()).append(System.lineSeparator());
        details.append("connected=").append(state.connected()).append(System.lineSeparator());
        details.append("player=").append(orDash(state.playerName())).append(System.lineSeparator());
        details.append("location=").append(state.location()).append(System.lineSeparator());
        details.append(System.lineSeparator()).append("npcs").append(System.lineSeparator());
        var npcs = state.npcs();
        if (npcs.isEmpty()) {
            details.append("-").append(System.lineSeparator());
        } else {
            // Each NPC line shows its index, id, name, actions and location; entries past the
            // first 12 are left out.
            npcs.stream().limit(12).forEach(npc -> details.append("#").append(npc.index())
                    .append(" id=").append(npc.id())
                    .append(" ").append(npc.name())
                    .append(" actions=").append(npc.actions())
                    .append(" loc=").append(npc.location())
                    .append(System.lineSeparator()));
        }
        details.append(System.lineSeparator()).append("inventory").append(System.lineSeparator());
        var items = state.inventoryItems();
        if (items.isEmpty()) {
            details.append("-").append(System.lineSeparator());
        } else {
            // Each inventory line shows slot, id, quantity prefixed with x, name and actions,
            // capped at 12 like the NPC list.
            items.stream().limit(12).forEach(item -> details.append("slot=").append(item.slot())
                    .append(" id=").append(item.id())
                    .append(" x").append(item.quantity())
                    .append(" ").append(item.name())
                    .append(" actions=").append(item.actions())
                    .append(System.lineSeparator()));
        }
        detailsArea.setText(details.toString());
        // Moving the caret back to 0 scrolls the area to the top after each full text replacement.
        detailsArea.setCaretPosition(0);
    }

    private static JLabel createStatCard(String title, String value) {
        var label = new JLabel(cardHtml(title, value));
        label.setOpaque(true);
        label.setBackground(Theme.SURFACE);
        label.setForeground(Theme.TEXT);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.DIVIDER),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)
        ));
        label.setFont(Theme.font(Font.BOLD, 11));
        return label;
    }

    private static String cardHtml(String title, String value) {
        // Only the value is escaped; the title is inserted as given, and every call passes a fixed
        // literal title.
        return "<html><span style='color:" + Theme.toHex(Theme.TEXT_MUTED) + ";font-size:10px'>" + title
                + "</span><br><span style='font-size:12px'>" + escapeHtml(value) + "</span></html>";
    }

    private static String orDash(String value) {
        // Null or blank text becomes "-", which also keeps a null player name away from
        // escapeHtml.
        return value == null || value.isBlank() ? "-" : value;
    }

    private static String escapeHtml(String value) {
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped again. The value must be non-null.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
