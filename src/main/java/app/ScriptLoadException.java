package app;

/**
 * A script catalog or jar that could not be fetched or loaded. Its message is shown to the user.
 */
public final class ScriptLoadException extends Exception {
    public ScriptLoadException(String message) {
        super(message);
    }

    public ScriptLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
