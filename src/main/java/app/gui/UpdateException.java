package app.gui;

/**
 * A failed update check, download or updater launch. LoginFrame does not show its message; it
 * reports every failure as "Update check failed. Login is still available." and keeps login open.
 */
public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
