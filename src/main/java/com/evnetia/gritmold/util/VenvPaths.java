package com.evnetia.gritmold.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Paths inside a Python virtual environment. An environment path may name the venv folder
 * itself or its activate script ({@code bin/activate}, {@code Scripts\activate}).
 */
public final class VenvPaths {

    private VenvPaths() {
    }

    /** The venv's executable folder: {@code bin}, or {@code Scripts} on Windows. */
    public static Path venvBinDir(String envPath) {
        Path path = Paths.get(envPath.trim());
        String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
        if (name.startsWith("activate")) {
            return path.getParent();
        }
        return path.resolve(ExecutablePaths.isWindowsHost() ? "Scripts" : "bin");
    }

    /** An executable of the venv, {@code name.exe} on Windows. */
    public static Path venvFile(String envPath, String name) {
        return venvBinDir(envPath).resolve(ExecutablePaths.isWindowsHost() ? name + ".exe" : name);
    }

    /**
     * VIRTUAL_ENV and PATH for running inside the venv; empty when no path is given.
     */
    public static Map<String, String> venvEnvironment(String envPath) {
        Map<String, String> env = new HashMap<>();
        if (envPath == null || envPath.trim().isEmpty()) {
            return env;
        }
        Path binDir = venvBinDir(envPath);
        String path = System.getenv("PATH");
        env.put("VIRTUAL_ENV", binDir.getParent() != null ? binDir.getParent().toString() : binDir.toString());
        env.put("PATH", path != null ? binDir + File.pathSeparator + path : binDir.toString());
        return env;
    }

    /** The interpreter of a runtime's own {@code .venv}. */
    public static Path venvPython(Path runtimeDir) {
        Path venv = runtimeDir.resolve(".venv");
        return ExecutablePaths.isWindowsHost()
                ? venv.resolve("Scripts").resolve("python.exe")
                : venv.resolve("bin").resolve("python");
    }
}
