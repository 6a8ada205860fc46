package app.gui;

/**
 * A signature that does not verify, or a verifier that cannot be built.
 */
public final class SignatureRejectedException extends Exception {
    public SignatureRejectedException(String message) {
        super(message);
    }

    public SignatureRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
