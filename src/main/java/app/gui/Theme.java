/*
 * Holds the dark theme as static constants, along with font and scroll-pane helpers, and keeps no
 * other state. The base palette is defined once. Two alias groups, one lower-camel and one
 * upper-case, refer to the same Color objects, so changing a base colour changes each alias of it.
 */
package app.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Colours, fonts and small styling helpers of the dark theme. The files use two naming styles;
 * where two names mean one colour, the second is defined from the first.
 */
public final class Theme {
    /**
     * Base palette; each alias below refers to one of these objects, not to a copy of its value.
     */
    public static final Color canvas = new Color(0x16, 0x18, 0x1D);
    public static final Color panel = new Color(0x1E, 0x21, 0x27);
    public static final Color surfaceLight = new Color(0x24, 0x28, 0x30);
    public static final Color titleBar = new Color(0x12, 0x14, 0x18);
    public static final Color textColor = new Color(0xE6, 0xE9, 0xEF);
    public static final Color mutedText = new Color(0x8A, 0x92, 0xA0);
    public static final Color inactiveText = new Color(0x6B, 0x72, 0x80);
    public static final Color secondaryText = new Color(0xB4, 0xBB, 0xC7);
    public static final Color hoverFill = new Color(0x34, 0x3A, 0x46);
    public static final Color pressedFill = new Color(0x44, 0x4C, 0x5A);
    public static final Color secondaryFill = new Color(0x2A, 0x2F, 0x38);
    public static final Color trackColor = new Color(0x1A, 0x1D, 0x22);
    public static final Color focusRing = new Color(0x5B, 0x9B, 0xF0);
    public static final Color primaryFill = new Color(0x3D, 0x7E, 0xE0);
    public static final Color primaryHover = new Color(0x55, 0x91, 0xEC);
    public static final Color successFill = new Color(0x2E, 0x8B, 0x57);
    public static final Color successHover = new Color(0x3A, 0xA5, 0x6A);
    public static final Color dangerFill = new Color(0xB8, 0x3A, 0x3A);
    public static final Color dangerHover = new Color(0xD0, 0x4B, 0x4B);
    public static final Color disabledBorder = new Color(0x30, 0x34, 0x3C);
    public static final Color borderColor = new Color(0x36, 0x3C, 0x47);
    public static final Color linkColor = new Color(0x6F, 0xA8, 0xF5);
    public static final Color successText = new Color(0x5C, 0xD6, 0x8A);
    public static final Color dangerText = new Color(0xF0, 0x6A, 0x6A);
    public static final Color countColor = new Color(0xFF, 0xE0, 0x66);

    /**
     * Role names in the lower-camel style; panelBorder and cellBorder are both borderColor.
     */
    public static final Color background = canvas;
    public static final Color foreground = textColor;
    public static final Color panelBackground = panel;
    public static final Color panelBorder = borderColor;
    public static final Color labelForeground = secondaryText;
    public static final Color cellBackground = surfaceLight;
    public static final Color cellBorder = borderColor;
    public static final Color emptyText = mutedText;

    /**
     * Upper-case role names; SURFACE is panel, not surfaceLight, while INPUT_BACKGROUND is
     * surfaceLight.
     */
    public static final Color WINDOW_BACKGROUND = canvas;
    public static final Color PANEL_BACKGROUND = panel;
    public static final Color SURFACE = panel;
    public static final Color INPUT_BACKGROUND = surfaceLight;
    public static final Color TITLE_BAR = titleBar;
    public static final Color TEXT = textColor;
    public static final Color TEXT_SECONDARY = secondaryText;
    public static final Color TEXT_MUTED = mutedText;
    public static final Color BORDER = borderColor;
    public static final Color FOCUS_BORDER = focusRing;
    public static final Color DIVIDER = borderColor;
    public static final Color LINK = linkColor;
    public static final Color SUCCESS = successText;
    public static final Color DANGER = dangerText;

    private Theme() {
    }

    /**
     * Uses the logical sans-serif family, which Java maps to an installed platform font, so no
     * font file has to be bundled.
     */
    public static Font font(int style, int size) {
        return new Font(Font.SANS_SERIF, style, size);
    }

    /**
     * Bold, in the same sans-serif family as font.
     */
    public static Font titleFont(int size) {
        return font(Font.BOLD, size);
    }

    /**
     * Like font, but in the logical monospaced family.
     */
    public static Font monoFont(int style, int size) {
        return new Font(Font.MONOSPACED, style, size);
    }

    public static void styleScrollPane(JScrollPane scrollPane) {
        // Replaces the default border with a one-pixel line, and paints the viewport, the area
        // behind the content, in the canvas colour.
        scrollPane.setBorder(BorderFactory.createLineBorder(borderColor));
        scrollPane.getViewport().setBackground(canvas);
    }

    /**
     * `#rrggbb`, for colours inside HTML labels.
     */
    public static String toHex(Color color) {
        // Alpha is dropped; primaryFill, with components 0x3D, 0x7E and 0xE0, formats as #3d7ee0.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
