package app;

import java.io.IOException;
import java.net.URLClassLoader;

/**
 * The class loader a downloaded script runs in. Closing it releases the jar.
 */
public final class ScriptRuntime implements AutoCloseable {
    final URLClassLoader classLoader;

    ScriptRuntime(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void close() {
        try {
            classLoader.close();
        } catch (IOException ex) {
            System.err.println("Could not close script class loader: " + ex.getMessage());
        }
    }
}
