package app.gui;

/**
 * The signed-in session of this process. The script downloader reads its token.
 */
public final class SessionRegistry {
    private static volatile LoginResult current;

    private SessionRegistry() {
    }

    /**
     * Clears any session, before the login window opens.
     */
    public static void prepare() {
        current = null;
    }

    public static void store(LoginResult result) {
        current = result;
    }

    /**
     * Empty when nobody is signed in.
     */
    public static String token() {
        var result = current;
        return result == null ? "" : result.token;
    }
}
