/*
 * Runs a login off the event thread and applies the outcome on it. On success it stores the result
 * in the owning frame, saves credentials according to the remember flags, and disposes the frame.
 * On failure it shows the cause's message, clears the password field and focuses it again. Both
 * the password and auth-code arrays are zeroed whichever way it ends.
 */
package app.gui;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

final class LoginWorker extends SwingWorker<LoginResult, Void> {
    private String userName;
    private char[] password;
    private char[] authCode;
    private boolean rememberUsername;
    private boolean rememberAuth;
    private LoginFrame owner;

    LoginWorker(
            LoginFrame owner,
            String userName,
            char[] password,
            char[] authCode,
            boolean rememberUsername,
            boolean rememberAuth
    ) {
        this.owner = owner;
        this.userName = userName;
        this.password = password;
        this.authCode = authCode;
        this.rememberUsername = rememberUsername;
        this.rememberAuth = rememberAuth;
    }

    @Override
    protected final LoginResult doInBackground() {
        // Runs on a worker thread; anything login throws reaches done wrapped in an
        // ExecutionException.
        return owner.loginClient.login(userName, password);
    }

    @Override
    protected final void done() {
        try {
            owner.loginResult = get();
            // The username saved is the one in the returned result, not the typed text. authCode
            // is empty unless remember-auth was checked.
            CredentialStore.save(owner.loginResult.username, authCode, rememberUsername, rememberAuth);
            owner.dispose();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            owner.setBusy(false, "Login interrupted.");
        } catch (ExecutionException ex) {
            var cause = ex.getCause();
            owner.setBusy(false, cause == null ? "Login failed." : cause.getMessage());
            owner.passwordField.setText("");
            owner.passwordField.requestFocusInWindow();
        } finally {
            // Wipe the credential copies once they are no longer needed.
            Arrays.fill(password, '\0');
            Arrays.fill(authCode, '\0');
        }
    }
}
