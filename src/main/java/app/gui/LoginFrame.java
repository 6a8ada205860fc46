/*
 * Builds the undecorated login window and drives both background tasks it starts. The constructor
 * lays out a fixed-width column: a header with logo and version, username and auth-code fields
 * prefilled from CredentialStore, two remember checkboxes, a status line, and Cancel/Login
 * buttons. It then runs an update check on a SwingWorker and keeps the form disabled until that
 * check finishes. Login copies the inputs into a LoginWorker, which writes loginResult and
 * disposes the frame on success. Every dispose exits any secondaryLoop a caller is blocked on, and
 * a rounded window shape is reapplied on each resize until the platform rejects it.
 */
package app.gui;

import com.raldanor.ui.ModernButton;
import com.raldanor.update.UpdateClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class LoginFrame extends JFrame {
    /**
     * Opened by the auth-code button, and also shown in the fallback dialog when no browser can be
     * launched.
     */
    private static final URI dashboardUri = URI.create("https://portal.example/dashboard");

    /**
     * Package-private because LoginWorker calls login on it from its background thread.
     */
    final LoginClient loginClient;
    /**
     * Used only by the update worker that the constructor starts.
     */
    final UpdateClient updateClient;
    private final RoundedTextField usernameField = new RoundedTextField();
    /**
     * Package-private so LoginWorker can clear it and give it focus again after a failed login.
     */
    final RoundedPasswordField passwordField = new RoundedPasswordField();
    private final JCheckBox rememberUsernameBox = new JCheckBox("Remember username");
    private final JCheckBox rememberAuthBox = new JCheckBox("Remember auth");
    private final JButton authCodeButton = new JButton("Get Auth Code");
    /**
     * Written by setBusy, by both workers' done methods, and by update-progress callbacks, which
     * are first posted to the event thread.
     */
    final JLabel statusLabel = new JLabel("Enter your Corvid account credentials.");
    private final ModernButton loginButton = new ModernButton("Login", ModernButton.Kind.PRIMARY);
    private final ModernButton cancelButton = new ModernButton("Cancel", ModernButton.Kind.SECONDARY);
    /**
     * Set by LoginWorker only on success, just before it disposes the window. It stays null when
     * the window closes through Cancel, the close button, or a restart.
     */
    public LoginResult loginResult;
    /**
     * Assigned by the caller that waits on this window; dispose exits it once and then clears it.
     */
    public SecondaryLoop secondaryLoop;
    /**
     * Cleared for good the first time setShape throws, so later resizes do not retry shaping.
     */
    private boolean roundedShapeEnabled = true;

    public LoginFrame(LoginClient loginClient, UpdateClient updateClient) {
        super("Corvid Login");
        this.loginClient = loginClient;
        this.updateClient = updateClient;
        // An undecorated frame with the FRAME decoration style has its title bar drawn by the look
        // and feel, and the two client properties tell it which colors to use.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.TITLE_BAR);
        getRootPane().putClientProperty("JRootPane.titleBarForeground", Theme.TEXT);
        if (AppIcons.icon() != null) {
            setIconImage(AppIcons.icon());
        }
        // DISPOSE_ON_CLOSE makes the title-bar close button call the overridden dispose, so a
        // waiting secondary loop is released on that path too.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The root GridBagLayout centers one column. The column's BoxLayout stacks the header,
        // fields, options and status box, with vertical struts of 18, 9 and 16 pixels between
        // them.
        var root = new JPanel(new GridBagLayout());
        root.setBackground(Theme.WINDOW_BACKGROUND);
        root.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));

        var column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

        var header = new JPanel(new GridBagLayout());
        header.setOpaque(false);
        var headerRow = new JPanel(new BorderLayout(12, 0));
        headerRow.setOpaque(false);
        headerRow.add(new LogoIcon(42), BorderLayout.WEST);
        var titleBox = new JPanel();
        titleBox.setOpaque(false);
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
        var titleLabel = new JLabel("Corvid");
        titleLabel.setForeground(Theme.TEXT);
        titleLabel.setFont(Theme.titleFont(28));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        var versionLabel = new JLabel("v" + AppVersion.current());
        versionLabel.setForeground(Theme.TEXT_SECONDARY.darker());
        versionLabel.setFont(Theme.font(Font.PLAIN, 9));
        versionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titleBox.add(titleLabel);
        titleBox.add(versionLabel);
        headerRow.add(titleBox, BorderLayout.CENTER);
        header.add(headerRow);

        var credentialsPanel = new JPanel(new GridBagLayout());
        credentialsPanel.setOpaque(false);

        styleField(usernameField);
        styleField(passwordField);
        styleCheckBox(rememberUsernameBox);
        styleCheckBox(rememberAuthBox);
        authCodeButton.setOpaque(false);
        authCodeButton.setContentAreaFilled(false);
        authCodeButton.setBorderPainted(false);
        authCodeButton.setFocusPainted(false);
        authCodeButton.setForeground(Theme.LINK);
        authCodeButton.setFont(Theme.font(Font.BOLD, 11));
        authCodeButton.setBorder(BorderFactory.createEmptyBorder());
        authCodeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        authCodeButton.setToolTipText("Open the Corvid dashboard");
        // Any failure to launch the browser falls into the catch and shows the address instead.
        // That covers a missing Desktop, an unsupported BROWSE action (thrown here as an
        // UnsupportedOperationException), or an IOException from browse.
        authCodeButton.addActionListener(event -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new UnsupportedOperationException("Browser integration is unavailable");
                }
                Desktop.getDesktop().browse(dashboardUri);
            } catch (IOException | RuntimeException ex) {
                JOptionPane.showMessageDialog(
                        this,
                        "Open " + dashboardUri + " to get your auth code.",
                        "Corvid dashboard",
                        JOptionPane.INFORMATION_MESSAGE
                );
            }
        });

        // The fields start with whatever CredentialStore returns, so a saved username or auth code
        // is already filled in when the window opens.
        rememberUsernameBox.setSelected(CredentialStore.isRememberUsername());
        rememberAuthBox.setSelected(CredentialStore.isRememberAuth());
        usernameField.setText(CredentialStore.savedUsername());
        passwordField.setText(CredentialStore.savedAuthCode());

        // Each form row uses two grid rows: row 0 fills grid rows 0 and 1, and row 1 fills grid
        // rows 2 and 3.
        addFormRow(credentialsPanel, 0, "Username", usernameField, null);
        addFormRow(credentialsPanel, 1, "Auth code", passwordField, authCodeButton);
        limitWidth(credentialsPanel);

        var optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setOpaque(false);
        // Unchecking a box deletes the stored value at once. Checking it stores nothing until a
        // later successful login calls CredentialStore.save.
        rememberUsernameBox.addActionListener(event -> {
            if (!rememberUsernameBox.isSelected()) {
                CredentialStore.forgetUsername();
            }
        });
        rememberAuthBox.addActionListener(event -> {
            if (!rememberAuthBox.isSelected()) {
                CredentialStore.forgetAuth();
            }
        });
        optionsPanel.add(rememberUsernameBox, constraintsAt(0));
        optionsPanel.add(rememberAuthBox, constraintsAt(1));
        limitWidth(optionsPanel);

        statusLabel.setForeground(Theme.TEXT_SECONDARY);
        statusLabel.setFont(Theme.font(Font.BOLD, 12));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The width is pinned at 340 so status messages of any length do not resize the window.
        // The height is taken from the initial text.
        var statusSize = statusLabel.getPreferredSize();
        statusLabel.setPreferredSize(new Dimension(340, statusSize.height));
        statusLabel.setMaximumSize(statusLabel.getPreferredSize());

        var buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setOpaque(false);
        loginButton.setPreferredSize(new Dimension(116, 34));
        cancelButton.setPreferredSize(new Dimension(96, 34));
        // The typed password goes to the worker as is. A second copy is made only when
        // remember-auth is checked; otherwise an empty array is passed, so save receives nothing
        // to keep. LoginWorker zeroes both arrays when it finishes.
        loginButton.addActionListener(event -> {
            var user = usernameField.getText();
            var passwordChars = passwordField.getPassword();
            var authChars = rememberAuthBox.isSelected() ? Arrays.copyOf(passwordChars, passwordChars.length) : new char[0];
            var rememberUser = rememberUsernameBox.isSelected();
            var rememberAuth = rememberAuthBox.isSelected();
            // Disabling the form before the worker starts stops a second click or Enter press from
            // launching a parallel login.
            setBusy(true, "Checking subscription...");
            new LoginWorker(this, user, passwordChars, authChars, rememberUser, rememberAuth).execute();
        });
        // Closing here leaves loginResult null and still exits the caller's secondary loop through
        // dispose.
        cancelButton.addActionListener(event -> dispose());
        buttonPanel.add(cancelButton, constraintsAt(0));
        buttonPanel.add(loginButton, constraintsAt(1));

        var statusBox = new JPanel();
        statusBox.setOpaque(false);
        statusBox.setLayout(new BoxLayout(statusBox, BoxLayout.Y_AXIS));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusBox.add(statusLabel);
        statusBox.add(Box.createVerticalStrut(12));
        statusBox.add(buttonPanel);
        limitWidth(statusBox);

        header.setAlignmentX(Component.CENTER_ALIGNMENT);
        credentialsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        optionsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusBox.setAlignmentX(Component.CENTER_ALIGNMENT);
        column.add(header);
        column.add(Box.createVerticalStrut(18));
        column.add(credentialsPanel);
        column.add(Box.createVerticalStrut(9));
        column.add(optionsPanel);
        column.add(Box.createVerticalStrut(16));
        column.add(statusBox);
        // limitWidth is called only after all children are added, so the preferred height it keeps
        // covers the full contents.
        limitWidth(column);

        var constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        root.add(column, constraints);

        // Pressing Enter triggers Login whenever that button is enabled.
        getRootPane().setDefaultButton(loginButton);
        setContentPane(root);
        // pack sizes the window from its contents first. The minimum of 420 by 290 then only
        // enlarges a window that packed smaller than that.
        pack();
        setMinimumSize(new Dimension(420, 290));
        setResizable(false);
        setLocationRelativeTo(null);
        // Each resize rebuilds the shape so the rounded corners follow the new width and height.
        addComponentListener(new ComponentAdapter() {
            @Override
            public final void componentResized(ComponentEvent event) {
                applyRoundedShape();
            }
        });
        // The first shaping is deferred to the event queue, so it runs after the constructor has
        // returned.
        SwingUtilities.invokeLater(this::applyRoundedShape);
        var updateWorker = new SwingWorker<UpdateClient.Result, Void>() {
            @Override
            protected final UpdateClient.Result doInBackground() throws UpdateException {
                // The progress callback may be called off the event thread, so each message is
                // wrapped in invokeLater before it touches the label.
                return updateClient.checkForUpdates(message -> SwingUtilities.invokeLater(() -> statusLabel.setText(message)));
            }

            @Override
            protected final void done() {
                try {
                    var result = get();
                    // When an update is staged, dispose runs first to release any waiting
                    // secondary loop, and then the process exits.
                    if (result == UpdateClient.Result.RESTART_REQUIRED) {
                        setBusy(true, "Update ready. Restarting Corvid...");
                        dispose();
                        System.exit(0);
                        return;
                    }
                    // Every result other than RESTART_REQUIRED re-enables the form; only
                    // DEVELOPMENT gets a different prompt.
                    setBusy(false, result == UpdateClient.Result.DEVELOPMENT ? "Development build. Enter your credentials." : "Enter your Corvid account credentials.");
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared. Login stays available
                    // afterwards.
                    Thread.currentThread().interrupt();
                    setBusy(false, "Update check interrupted. Login is still available.");
                } catch (ExecutionException ex) {
                    // Any exception thrown by checkForUpdates arrives here wrapped and is not
                    // allowed to block login.
                    setBusy(false, "Update check failed. Login is still available.");
                }
            }
        };
        // setBusy also disables Cancel, so Cancel must be re-enabled after it to let the user
        // close the window while the check runs.
        setBusy(true, "Checking for updates...");
        cancelButton.setEnabled(true);
        updateWorker.execute();
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Release a caller that is waiting on this window through a secondary loop.
        var loop = this.secondaryLoop;
        this.secondaryLoop = null;
        if (loop != null) {
            loop.exit();
        }
    }

    /**
     * Sets every interactive control to the opposite of busy and always replaces the status text
     * with the given message.
     */
    final void setBusy(boolean busy, String message) {
        loginButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        usernameField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
        authCodeButton.setEnabled(!busy);
        rememberUsernameBox.setEnabled(!busy);
        rememberAuthBox.setEnabled(!busy);
        statusLabel.setText(message);
    }

    /**
     * The label sits on grid row row*2 in column 0, with an optional side button in column 1, and
     * the field spans both columns on the row below. For row 1, the label and button go at y=2
     * with a 12-pixel top gap, and the field goes at y=3.
     */
    private static void addFormRow(JPanel panel, int row, String labelText, JTextField field, JButton sideButton) {
        var gridY = row * 2;
        var label = new JLabel(labelText);
        label.setForeground(Theme.TEXT_MUTED);
        label.setFont(Theme.font(Font.BOLD, 12));
        var labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = gridY;
        labelConstraints.weightx = 1;
        labelConstraints.anchor = GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(row == 0 ? 0 : 12, 0, 5, 0);
        panel.add(label, labelConstraints);
        if (sideButton != null) {
            var buttonConstraints = new GridBagConstraints();
            buttonConstraints.gridx = 1;
            buttonConstraints.gridy = gridY;
            buttonConstraints.anchor = GridBagConstraints.EAST;
            buttonConstraints.insets = new Insets(row == 0 ? 0 : 12, 8, 5, 0);
            panel.add(sideButton, buttonConstraints);
        }
        var fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 0;
        fieldConstraints.gridy = gridY + 1;
        fieldConstraints.gridwidth = 2;
        fieldConstraints.weightx = 1;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only the first field gets a 2-pixel bottom gap; later rows are spaced by their label's
        // 12-pixel top inset.
        fieldConstraints.insets = new Insets(0, 0, row == 0 ? 2 : 0, 0);
        panel.add(field, fieldConstraints);
    }

    /**
     * Places cells left to right in a single row, with an 8-pixel gap before every cell except the
     * first.
     */
    private static GridBagConstraints constraintsAt(int x) {
        var constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, x == 0 ? 0 : 8, 0, 0);
        return constraints;
    }

    /**
     * Keeps the computed height but fixes the width at 340. Setting maximum equal to preferred
     * stops the parent BoxLayout from stretching the panel wider.
     */
    private static void limitWidth(JPanel panel) {
        var size = panel.getPreferredSize();
        panel.setPreferredSize(new Dimension(340, size.height));
        panel.setMaximumSize(panel.getPreferredSize());
    }

    private static void styleField(JTextField field) {
        field.setBackground(Theme.INPUT_BACKGROUND);
        field.setForeground(Theme.TEXT);
        field.setCaretColor(Theme.TEXT);
        field.setFont(Theme.font(Font.BOLD, 13));
        // The field is non-opaque because the rounded fields paint their own background; an opaque
        // fill would cover the rounded corners.
        field.setOpaque(false);
        field.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    }

    private static void styleCheckBox(JCheckBox checkBox) {
        checkBox.setOpaque(false);
        checkBox.setForeground(Theme.TEXT_SECONDARY);
        checkBox.setFont(Theme.font(Font.BOLD, 12));
        checkBox.setFocusPainted(false);
        checkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    final void applyRoundedShape() {
        // A window with no size yet is skipped; the resize listener applies the shape later. The
        // arc width and height are both 18.
        if (!roundedShapeEnabled || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        try {
            setShape(new RoundRectangle2D.Double(0.0D, 0.0D, getWidth(), getHeight(), 18.0D, 18.0D));
        } catch (UnsupportedOperationException | IllegalComponentStateException ex) {
            // Shaped windows are unavailable here; stop trying and fall back to a plain rectangle.
            roundedShapeEnabled = false;
            try {
                // The shape is reset to a plain rectangle on a best-effort basis, and any failure
                // of the reset is ignored.
                setShape(null);
            } catch (RuntimeException ignored) {
            }
        }
    }

    static void paintFieldBackground(JTextField field, Graphics graphics) {
        // Draws on a copy of the Graphics so the antialiasing hint and color do not leak into the
        // rest of the field's painting. The size is reduced by 1 so the shape fits inside the
        // component bounds.
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled fields, for example while busy, are filled with the SURFACE color instead of
        // the input color.
        g2.setColor(field.isEnabled() ? Theme.INPUT_BACKGROUND : Theme.SURFACE);
        g2.fillRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }

    static void paintFieldBorder(JTextField field, Graphics graphics) {
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The outline switches to the focus color while the field owns keyboard focus.
        g2.setColor(field.isFocusOwner() ? Theme.FOCUS_BORDER : Theme.BORDER);
        g2.drawRoundRect(0, 0, field.getWidth() - 1, field.getHeight() - 1, 8, 8);
        g2.dispose();
    }

    /**
     * The background is painted before super.paintComponent, so the text and caret are drawn on
     * top of it. Replacing paintBorder means the empty border from styleField still supplies
     * padding, but it paints nothing itself.
     */
    static final class RoundedTextField extends JTextField {
        @Override
        protected final void paintComponent(Graphics graphics) {
            paintFieldBackground(this, graphics);
            super.paintComponent(graphics);
        }

        @Override
        protected final void paintBorder(Graphics graphics) {
            paintFieldBorder(this, graphics);
        }
    }

    /**
     * Password-field twin of RoundedTextField, with the same paint order and the same border
     * replacement.
     */
    static final class RoundedPasswordField extends JPasswordField {
        @Override
        protected final void paintComponent(Graphics graphics) {
            paintFieldBackground(this, graphics);
            super.paintComponent(graphics);
        }

        @Override
        protected final void paintBorder(Graphics graphics) {
            paintFieldBorder(this, graphics);
        }
    }
}
