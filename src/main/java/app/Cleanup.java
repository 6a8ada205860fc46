package app;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of things to release when the client exits.
 */
public final class Cleanup {
    private static final List<Runnable> actions = new ArrayList<>();

    private Cleanup() {
    }

    public static synchronized void register(Runnable action) {
        actions.add(action);
    }

    /**
     * Runs each action once, newest first. A failing action does not stop the others.
     */
    public static void releaseAll() {
        List<Runnable> pending;
        synchronized (Cleanup.class) {
            pending = new ArrayList<>(actions);
            actions.clear();
        }
        for (int i = pending.size() - 1; i >= 0; i--) {
            try {
                pending.get(i).run();
            } catch (RuntimeException ex) {
                System.err.println("Cleanup failed: " + ex.getMessage());
            }
        }
    }
}
