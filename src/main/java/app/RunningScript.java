package app;

import com.raldanor.api.ScriptContext;

import java.util.concurrent.Future;

/**
 * The dashboard's current script: its manifest and, while it runs, its context, runtime and task.
 */
public final class RunningScript {
    private final ScriptManifest manifest;
    private ScriptContext context;
    private ScriptRuntime runtime;
    private Future<?> task;

    public RunningScript(ScriptManifest manifest) {
        this.manifest = manifest;
    }

    public ScriptManifest manifest() {
        return manifest;
    }

    public synchronized void started(ScriptContext context, ScriptRuntime runtime, Future<?> task) {
        this.context = context;
        this.runtime = runtime;
        this.task = task;
    }

    public synchronized boolean isRunning() {
        return task != null && !task.isDone();
    }

    /**
     * Asks the script to stop, interrupts its task and closes its runtime. Closing twice does
     * nothing more.
     */
    public synchronized void close() {
        if (context != null) {
            context.requestStop();
        }
        if (task != null) {
            task.cancel(true);
        }
        if (runtime != null) {
            runtime.close();
        }
        context = null;
        runtime = null;
        task = null;
    }
}
