package app;

import com.raldanor.api.Script;

/**
 * A downloaded script, ready to run, and the runtime it was loaded in.
 */
public record LoadedScript(Script script, ScriptRuntime runtime) {
}
