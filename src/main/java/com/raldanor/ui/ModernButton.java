package com.raldanor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import app.gui.Theme;

/**
 * Swing button with a flat, rounded design.
 *
 * <p>Button variants: {@link Kind#PRIMARY}, {@link Kind#SUCCESS},
 * {@link Kind#SECONDARY}, and {@link Kind#DANGER}. All are rendered as rounded
 * rectangles using {@code KEY_ANTIALIASING} and the color palette defined in
 * {@link app.gui.Theme}.</p>
 *
 * <p>Hover and pressed states are tracked via a {@link MouseAdapter} and
 * trigger repaints immediately; the variant's hover color is used on hover and
 * the fill is darkened on press.</p>
 */
public final class ModernButton extends JButton {

    /** Visual variant of {@link ModernButton}. Each variant uses specific fill colors from {@link Theme}. */
    public enum Kind {
        /** Accent button for primary actions. */
        PRIMARY(Theme.primaryFill, Theme.primaryHover, Theme.surfaceLight, Theme.primaryHover),
        /** Button for success actions. */
        SUCCESS(Theme.successFill, Theme.successHover, Theme.textColor, Theme.successHover),
        /** Button for secondary and dismissive actions. */
        SECONDARY(Theme.secondaryFill, Theme.hoverFill, Theme.textColor, Theme.pressedFill),
        /** Button for destructive actions. */
        DANGER(Theme.dangerFill, Theme.dangerHover, Theme.textColor, Theme.dangerHover);

        final Color background;
        final Color hover;
        final Color foreground;
        final Color border;

        /**
         * Creates a {@code Kind} with a full color set.
         *
         * @param background fill used outside hover/pressed states
         * @param hover      fill used while the cursor is over the button
         * @param foreground text color
         * @param border     border color shown while the button is enabled
         */
        Kind(Color background, Color hover, Color foreground, Color border) {
            this.background = background;
            this.hover = hover;
            this.foreground = foreground;
            this.border = border;
        }
    }

    private Color background;
    private Color hover;
    private Color foreground;
    private Color border;
    /**
     * Package-private state, written only by the mouse listener below. paintComponent reads it to
     * choose the fill.
     */
    boolean hovered;
    boolean pressed;

    /**
     * Creates a modern button of the specified variant.
     *
     * @param text button label
     * @param kind visual variant from {@link Kind}
     */
    public ModernButton(String text, Kind kind) {
        super(text);
        applyKind(kind);

        // Swing's own border and content fill are turned off so only paintComponent draws the
        // button. Non-opaque lets the parent show through the rounded corners.
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setForeground(foreground);
        setFont(Theme.font(Font.BOLD, 12));
        setMargin(new Insets(0, 4, 0, 4));
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.CENTER);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                hovered = false;
                // Leaving also clears pressed, so dragging out while holding the mouse does not
                // leave the button painted darkened.
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent event) {
                pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                pressed = false;
                repaint();
            }
        });
    }

    /**
     * Applies colors from the given {@link Kind} while keeping the label text.
     *
     * @param kind target visual variant
     */
    final void applyKind(Kind kind) {
        background = kind.background;
        hover = kind.hover;
        foreground = kind.foreground;
        border = kind.border;
        setForeground(foreground);
        repaint();
    }

    /** Paints a rounded background, border, and centered text. */
    @Override
    protected final void paintComponent(Graphics graphics) {
        // Painting uses a copy of the Graphics, so the rendering hints set here do not carry over
        // to other painters. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // A disabled button ignores hover and press. It always paints Theme.canvas with muted text
        // and the disabled border.
        Color fill = isEnabled()
                ? (hovered ? hover : background)
                : Theme.canvas;
        // Press darkens whichever fill is current, so pressing while hovered darkens the hover
        // color.
        if (pressed && isEnabled()) {
            fill = fill.darker();
        }

        Color textColor = isEnabled() ? foreground : Theme.mutedText;

        g2.setColor(fill);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);

        g2.setColor(isEnabled() ? border : Theme.disabledBorder);
        // The outline is one pixel smaller than the fill because drawRoundRect strokes out to
        // x+width and y+height, which would fall outside the component.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);

        g2.setFont(getFont());
        g2.setColor(textColor);

        FontMetrics fm = g2.getFontMetrics();
        String text = getText();
        // Clamped so text wider than the button starts at the left edge. For width 80 and text
        // width 100, (80-100)/2 = -10 becomes 0.
        int textX = Math.max(0, (getWidth() - fm.stringWidth(text)) / 2);
        // Centers the line box, then moves down to the baseline. For height 30, font height 16 and
        // ascent 12: (30-16)/2 + 12 = 19.
        int textY = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text, textX, textY);
        g2.dispose();
    }
}
