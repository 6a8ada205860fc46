package app.gui;

/**
 * A failed update check, download or updater launch. Its message is shown to the user.
 */
public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
