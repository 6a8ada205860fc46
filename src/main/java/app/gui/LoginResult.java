package app.gui;

/**
 * A successful login: the account name and the session token the servers accept.
 */
public final class LoginResult {
    public final String username;
    public final String token;

    public LoginResult(String username, String token) {
        this.username = username;
        this.token = token;
    }
}
