package com.evnetia.gritmold.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Locates external executables (node, python, python3) in a host-portable way.
 *
 * <p>The host is treated as Windows when {@link System#getProperty(String)} {@code "os.name"}
 * contains "win" (see {@link #isWindowsHost()}). When a resolved executable is needed, an explicit
 * value (caller-supplied or a specific environment variable) takes precedence, then a filesystem
 * search of {@code PATH}, then a short list of the conventional install dirs for the host OS. If
 * nothing is found the bare command name is returned, leaving the "not found" failure to the
 * caller.</p>
 *
 * <p>Each public entry point delegates to {@link #INSTANCE}, which holds the OS name and the
 * process environment read at class initialization; the actual probe lives in package-private
 * instance methods that take both as constructor input.</p>
 */
public final class ExecutablePaths {

    /** Optional explicit path to the node executable (falls back to PATH / install dirs). */
    public static final String ENV_NODE_PATH = "GRITMOLD_NODE_PATH";

    /** Optional explicit path to the Python executable. */
    public static final String ENV_PYTHON_PATH = "GRITMOLD_PYTHON_PATH";

    /**
     * Optional path to an extracted Python runtime <em>directory</em>; see
     * {@link #getPythonRuntime()}.
     */
    public static final String ENV_PYTHON_RUNTIME = "GRITMOLD_PYTHON_RUNTIME";

    /**
     * Searched in this order after PATH, only on non-Windows hosts. The user.home entries are
     * built once, when the class loads.
     */
    private static final List<String> COMMON_BIN_DIRS = Arrays.asList(
            "/opt/homebrew/bin",
            "/usr/local/bin",
            "/usr/bin",
            System.getProperty("user.home") + "/.local/bin",
            System.getProperty("user.home") + "/.cargo/bin");

    /**
     * Built once at class initialization, so later changes to os.name or the process environment
     * are never seen by the static entry points. Tests can pass their own OS name and environment
     * map to the package-private constructor instead.
     */
    private static final ExecutablePaths INSTANCE = new ExecutablePaths(System.getProperty("os.name", ""), System.getenv());

    private final String osName;
    private final Map<String, String> env;

    ExecutablePaths(String osName, Map<String, String> env) {
        // A null OS name becomes "", so isWindows() returns false instead of throwing.
        this.osName = osName != null ? osName : "";
        this.env = env;
    }

    /** @return true when the host is Windows. */
    public static boolean isWindowsHost() {
        return INSTANCE.isWindows();
    }

    /**
     * Resolves a command: {@link System#getenv()} {@code PATH} (both the Unix "PATH" and
     * Windows "Path" spellings), then the conventional install dirs for the host OS. If
     * nothing is found the command name is returned unchanged.
     */
    public static String resolveCommand(String command) {
        return INSTANCE.resolve(command, null, null);
    }

    /**
     * @return the resolved node executable (explicit value, then {@value #ENV_NODE_PATH}, then PATH,
     *         then install dirs, then bare "node").
     */
    public static String findNode(String explicit) {
        return INSTANCE.resolve("node", explicit, ENV_NODE_PATH);
    }

    /**
     * Resolves the Python executable: an explicit value wins (argument, then {@value #ENV_PYTHON_PATH});
     * off Windows, a {@code python3} on PATH or in the conventional install dirs comes next; otherwise
     * {@code python} is resolved via PATH and the install dirs, falling back to the bare "python".
     */
    public static String findPython(String explicit) {
        // An explicit argument beats the environment variable. A blank value counts as unset. The
        // trimmed value is returned without checking that the file exists.
        String configured = INSTANCE.configuredValue(explicit, ENV_PYTHON_PATH);
        if (configured != null) {
            return configured;
        }
        // On Windows python3 is never probed, and resolution goes straight to "python".
        if (!INSTANCE.isWindows()) {
            // Prefer any PATH/install-dir python3 before falling back to a bare "python"
            // (which POSIX may not even resolve).
            Path pathPython3 = INSTANCE.findOnPath("python3");
            // A python3 on PATH beats one in the install dirs, and any python3 beats a "python"
            // found on PATH.
            if (pathPython3 == null) {
                pathPython3 = INSTANCE.findInInstallDirs("python3");
            }
            if (pathPython3 != null) {
                return pathPython3.toString();
            }
        }
        return INSTANCE.resolve("python", null, null);
    }

    /**
     * @return the Python runtime directory from {@value #ENV_PYTHON_RUNTIME}, or {@code null} if
     *         unset or blank (on any OS).
     * @throws IllegalStateException if the variable is set but does not name an existing directory
     */
    public static Path getPythonRuntime() {
        return INSTANCE.readPythonRuntime();
    }

    /**
     * The variable is re-read on every call. Surrounding whitespace is trimmed. A missing path or
     * a regular file throws rather than returning null.
     */
    Path readPythonRuntime() {
        String value = env.get(ENV_PYTHON_RUNTIME);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Path path = Paths.get(value.trim());
        if (!Files.isDirectory(path)) {
            throw new IllegalStateException(ENV_PYTHON_RUNTIME + " is set to '" + value.trim()
                    + "', which is not an existing directory");
        }
        return path;
    }

    boolean isWindows() {
        // Case-insensitive substring test on the OS name, for example "Windows 11" matches.
        return osName.toLowerCase().contains("win");
    }

    /**
     * The order is configured value, then PATH, then install dirs, then the bare command. The bare
     * command leaves a "not found" failure to whoever launches it.
     */
    String resolve(String command, String explicit, String envName) {
        String value = configuredValue(explicit, envName);
        if (value != null) {
            return value;
        }
        Path onPath = findOnPath(command);
        if (onPath != null) {
            return onPath.toString();
        }
        Path inInstall = findInInstallDirs(command);
        if (inInstall != null) {
            return inInstall.toString();
        }
        return command;
    }

    private String configuredValue(String explicit, String envName) {
        if (explicit != null && !explicit.trim().isEmpty()) {
            return explicit.trim();
        }
        if (envName != null) {
            String value = env.get(envName);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    Path findOnPath(String command) {
        // Exact-key lookups on the given map. The "Path" spelling is tried only when "PATH" is
        // absent.
        String raw = env.get("PATH");
        if (raw == null) {
            raw = env.get("Path");
        }
        if (raw == null) {
            return null;
        }
        // Segments are split on ';' on Windows and ':' elsewhere. The first directory with a match
        // wins, as in a shell. Empty segments are skipped rather than treated as the working
        // directory.
        for (String segment : raw.split(File.pathSeparator)) {
            if (segment.trim().isEmpty()) {
                continue;
            }
            Path match = findExecutable(Paths.get(segment.trim()), command);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    Path findInInstallDirs(String command) {
        for (String dir : installDirs()) {
            if (dir == null) {
                continue;
            }
            Path match = findExecutable(Paths.get(dir), command);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * On Windows a directory is listed only when its variable is set, so the list may be empty.
     * Only these directories are searched, not their subfolders.
     */
    private List<String> installDirs() {
        if (!isWindows()) {
            return COMMON_BIN_DIRS;
        }
        List<String> dirs = new ArrayList<>();
        String programFiles = env.get("ProgramFiles");
        if (programFiles != null) {
            dirs.add(programFiles + "\\nodejs");
        }
        String programFilesX86 = env.get("ProgramFiles(x86)");
        if (programFilesX86 != null) {
            dirs.add(programFilesX86 + "\\nodejs");
        }
        String localAppData = env.get("LOCALAPPDATA");
        if (localAppData != null) {
            dirs.add(localAppData + "\\Programs\\nodejs");
            dirs.add(localAppData + "\\Programs\\Python");
        }
        return dirs;
    }

    private Path findExecutable(Path dir, String command) {
        for (String name : candidateNames(command)) {
            Path candidate = dir.resolve(name);
            // Directories with the command's name are skipped. The executable bit is checked only
            // off Windows.
            if (Files.isRegularFile(candidate) && (isWindows() || Files.isExecutable(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Example: "node" with PATHEXT ".EXE;.CMD" yields node.exe, node.cmd, then node. The bare name
     * always comes last.
     */
    List<String> candidateNames(String command) {
        if (!isWindows()) {
            return Collections.singletonList(command);
        }
        String pathExt = env.get("PATHEXT");
        if (pathExt == null || pathExt.trim().isEmpty()) {
            pathExt = ".EXE;.CMD;.BAT;.COM";
        }
        List<String> names = new ArrayList<>();
        for (String ext : pathExt.split(";")) {
            String extension = ext.trim();
            if (!extension.isEmpty()) {
                names.add(command + extension.toLowerCase());
            }
        }
        names.add(command);
        return names;
    }
}
