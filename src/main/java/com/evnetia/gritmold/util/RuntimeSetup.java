package com.evnetia.gritmold.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the shared runtime home {@code ~/.gritmold}, used when no runtime lies beside the
 * JAR (PreflightDoctor looks there too), and resolves the commands the generators launch.
 */
public final class RuntimeSetup {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeSetup.class);

    private RuntimeSetup() {
    }

    private static Path sharedHome() {
        return Paths.get(System.getProperty("user.home"), ".gritmold");
    }

    /** The Node.js runtime folder in the shared home. */
    public static Path ensureNodeRuntime() {
        return sharedHome().resolve("node_runtime");
    }

    /** The Python runtime folder in the shared home. */
    public static Path ensurePythonRuntime() {
        return sharedHome().resolve("python_runtime");
    }

    /** Resolves a command through PATH and the install folders, as ExecutablePaths does. */
    public static String resolveExecutable(String command) {
        return ExecutablePaths.resolveCommand(command);
    }

    /**
     * Returns the extracted entry point of an encrypted {@code python_runtime.enc} bundle.
     * Encrypted bundles are not decoded here, so this is always null and callers run the
     * runtime's plain sources with {@code uv run}.
     */
    public static Path extractPythonBundle(Path runtime) {
        if (runtime != null && Files.exists(runtime.resolve("python_runtime.enc"))) {
            LOG.warn("{} holds python_runtime.enc, which is not decoded; using the plain sources", runtime);
        }
        return null;
    }
}
