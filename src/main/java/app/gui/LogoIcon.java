/*
 * Paints a fixed-size square mark in two theme colours: a rounded tile with a filled circle
 * centred on it.
 */
package app.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Square logo mark drawn at the given size: a rounded tile with a ring.
 */
public final class LogoIcon extends JComponent {
    private final int size;

    public LogoIcon(int size) {
        this.size = size;
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        // Draws on a copy, so the antialiasing hint and colours do not carry over to the caller's
        // graphics.
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Theme.primaryFill);
        g2.fillRoundRect(0, 0, size - 1, size - 1, size / 3, size / 3);
        g2.setColor(Theme.titleBar);
        // A quarter of the size is left on each side; at size 48 the circle starts at 12 and is 24
        // across.
        var inset = size / 4;
        g2.fillOval(inset, inset, size - 2 * inset, size - 2 * inset);
        g2.dispose();
    }
}
