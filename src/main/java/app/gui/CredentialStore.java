package app.gui;

import java.util.prefs.Preferences;

/**
 * The login window's remembered username and auth code, kept in the user's preferences.
 */
final class CredentialStore {
    private static final Preferences preferences = Preferences.userNodeForPackage(CredentialStore.class).node("login");

    private CredentialStore() {
    }

    static boolean isRememberUsername() {
        return preferences.getBoolean("rememberUsername", false);
    }

    static boolean isRememberAuth() {
        return preferences.getBoolean("rememberAuth", false);
    }

    static String savedUsername() {
        return preferences.get("username", "");
    }

    static String savedAuthCode() {
        return preferences.get("authCode", "");
    }

    /**
     * After a successful login: each value is kept when its box is checked and forgotten when not.
     */
    static void save(String username, char[] authCode, boolean rememberUsername, boolean rememberAuth) {
        if (rememberUsername) {
            preferences.putBoolean("rememberUsername", true);
            preferences.put("username", username);
        } else {
            forgetUsername();
        }
        if (rememberAuth) {
            preferences.putBoolean("rememberAuth", true);
            preferences.put("authCode", new String(authCode));
        } else {
            forgetAuth();
        }
    }

    static void forgetUsername() {
        preferences.putBoolean("rememberUsername", false);
        preferences.remove("username");
    }

    static void forgetAuth() {
        preferences.putBoolean("rememberAuth", false);
        preferences.remove("authCode");
    }
}
