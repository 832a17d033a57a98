package com.evnetia.gritmold.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Preflight readiness self-check. Checks Node.js, npm, the node_runtime
 * scripts and dependencies, Chrome/Chromium and the Python runtime, and
 * prints a check list.
 */
public final class PreflightDoctor {

    private static final int MIN_NODE_MAJOR = 22;
    private static final int MIN_PYTHON_MINOR = 12;
    private static final int PROBE_TIMEOUT_SECONDS = 30;

    private PreflightDoctor() {}

    /**
     * Run all preflight checks, print a "[ OK ] / [WARN] / [FAIL]" report.
     *
     * @return 0 when all required dependencies are satisfied (optional
     *         Python-backed features may be missing — reported as WARN);
     *         1 when a required dependency is missing or broken
     */
    public static int runPreflight() {
        System.out.println("GritMold preflight doctor");
        System.out.println("=========================");
        boolean ready = true;
        // The exe's directory holding node_runtime, else the shared
        // ~/.gritmold payload.
        Path base = resolveBaseDirectory();
        System.out.println("Base directory: " + base);

        // --- Node.js (required) ---
        String nodePath = ExecutablePaths.findNode(null);
        String nodeVersion = probeVersion(nodePath);
        if (nodeVersion == null) {
            ready = printFailure("Node.js executable not found (looked for '" + nodePath
                    + "'). Install Node.js 22+ or set nodePath / GRITMOLD_NODE_PATH.");
        } else if (majorVersion(nodeVersion) < MIN_NODE_MAJOR) {
            ready = printFailure("Node.js " + nodeVersion + " at " + nodePath
                    + " is too old — version 22+ required.");
        } else {
            printOk("Node.js " + nodeVersion + " (" + nodePath + ")");
        }

        // --- npm (needed once, to install node_runtime dependencies) ---
        String npmPath = ExecutablePaths.resolveCommand(ExecutablePaths.isWindowsHost() ? "npm.cmd" : "npm");
        String npmVersion = probeVersion(npmPath);
        if (npmVersion == null) {
            printWarning("npm not found — needed once, to install node_runtime dependencies.");
        } else {
            printOk("npm " + npmVersion + " (" + npmPath + ")");
        }

        // --- node_runtime scripts + installed dependencies (required) ---
        Path nodeScripts = base.resolve("node_runtime");
        if (!Files.exists(nodeScripts.resolve("templateToPdf.js"))) {
            ready = printFailure("node_runtime folder with templateToPdf.js not found at "
                    + nodeScripts);
        } else if (!Files.isDirectory(nodeScripts.resolve("node_modules"))) {
            ready = printFailure("node_runtime dependencies not installed (no node_modules in "
                    + nodeScripts + "). Run the install script (npm ci --offline --cache ./npm-cache).");
        } else {
            printOk("node_runtime ready (" + nodeScripts + ")");
        }

        // --- Chrome / Chromium (required) ---
        String chrome = findChrome();
        if (chrome == null) {
            ready = printFailure("No Chrome/Chromium found. Install it, or set chromePath in the "
                    + "config JSON or the PUPPETEER_EXECUTABLE_PATH / CHROME_PATH environment variable.");
        } else {
            printOk("Chrome/Chromium (" + chrome + ")");
        }

        // --- Python 3.12 + embedded runtime (optional: only Python-backed
        //     features — watermark, augment, eml/msg, tiff — need them) ---
        String python = ExecutablePaths.findPython(null);
        String pythonVersion = probeVersion(python);
        if (pythonVersion == null) {
            printWarning("Python not found — watermark/augment/eml/msg/tiff features will be unavailable.");
        } else if (majorVersion(pythonVersion) != 3 || minorVersion(pythonVersion) < MIN_PYTHON_MINOR) {
            printWarning("Python " + pythonVersion + " at " + python
                    + " — 3.12+ recommended.");
        } else {
            printOk("Python " + pythonVersion + " (" + python + ")");
        }
        // Probe the venv: one that exists but cannot launch or import is
        // reported with the failure reason.
        Path pythonRuntime = base.resolve("python_runtime");
        try {
            Path override = ExecutablePaths.getPythonRuntime();
            if (override != null) {
                pythonRuntime = override;
                System.out.println("       (python_runtime overridden by GRITMOLD_PYTHON_RUNTIME)");
            }
        } catch (IllegalStateException e) {
            printWarning(e.getMessage() + " — falling back to " + pythonRuntime + ".");
        }
        if (!Files.isDirectory(pythonRuntime)) {
            printWarning("python_runtime folder not found at " + pythonRuntime
                    + " — Python-backed features unavailable.");
        } else {
            Path venvPython = VenvPaths.venvPython(pythonRuntime);
            if (!Files.exists(venvPython)) {
                printWarning("python_runtime venv not installed (" + pythonRuntime
                        + "). Run the install script (python -m venv .venv && pip install "
                        + "--no-index --find-links wheelhouse --require-hashes -r "
                        + "requirements-delivery.txt).");
            } else {
                String launchError = probeVenvImports(venvPython);
                if (launchError == null) {
                    printOk("python_runtime venv ready (" + pythonRuntime + ")");
                } else {
                    printWarning("python_runtime venv present but unusable (" + venvPython
                            + "): " + launchError
                            + " Re-run the install script. On a managed Windows host a blocked"
                            + " launch (CreateProcess error=1260) means AppLocker/SRP refuses the"
                            + " interpreter that venv copied into the user profile — allowlist "
                            + venvPython.getParent()
                            + ", or install into a permitted directory.");
                }
            }
            // python_runtime.enc: either inside python_runtime or under base.
            if (Files.exists(pythonRuntime.resolve("python_runtime.enc"))
                    || Files.exists(base.resolve("python_runtime.enc"))) {
                printOk("python_runtime.enc present");
            } else if (Files.exists(pythonRuntime.resolve("watermark_cli.py"))) {
                printOk("python_runtime plaintext sources present (dev layout)");
            } else {
                printWarning("python_runtime.enc not found — Python-backed features "
                        + "will be unavailable.");
            }
        }

        System.out.println();
        System.out.println(ready
                ? "Result: READY — required dependencies satisfied."
                : "Result: NOT READY — fix the [FAIL] items above.");
        return ready ? 0 : 1;
    }

    private static void printOk(String message) {
        System.out.println("[ OK ] " + message);
    }

    private static void printWarning(String message) {
        System.out.println("[WARN] " + message);
    }

    /** @return always false (pass-through so callers can set ready=false in-line) */
    private static boolean printFailure(String message) {
        System.out.println("[FAIL] " + message);
        return false;
    }

    /**
     * Resolve the data base directory: use the exe's directory when it
     * contains {@code node_runtime}, else the shared {@code ~/.gritmold} dir
     * when that contains it, else the exe's directory.
     */
    private static Path resolveBaseDirectory() {
        try {
            File jarFile = new File(PreflightDoctor.class
                    .getProtectionDomain().getCodeSource().getLocation().toURI());
            Path exeDir = jarFile.isFile()
                    ? jarFile.getParentFile().toPath()
                    : Paths.get("").toAbsolutePath();
            if (Files.exists(exeDir.resolve("node_runtime"))) {
                return exeDir;
            }
            Path sharedHome = Paths.get(System.getProperty("user.home"), ".gritmold");
            return Files.exists(sharedHome.resolve("node_runtime")) ? sharedHome : exeDir;
        } catch (Exception e) {
            return Paths.get("").toAbsolutePath();
        }
    }

    /**
     * Prove the venv interpreter can actually run, not merely exist, by
     * importing the module set used by the Python features.
     *
     * <p>Returns {@code null} when the interpreter is healthy, otherwise the
     * interpreter's output, its exit code, or the launch failure message.
     *
     * @param venvPython the venv interpreter
     */
    static String probeVenvImports(Path venvPython) {
        String imports = "import numpy, cv2, fitz, pypdf, tifffile";
        try {
            Process p = new ProcessBuilder(venvPython.toString(), "-c", imports)
                    .redirectErrorStream(true)
                    .start();
            if (!p.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "the interpreter did not respond within " + PROBE_TIMEOUT_SECONDS + "s.";
            }
            // Capture the interpreter's own diagnostic (e.g. a ModuleNotFoundError
            // for a partially-provisioned venv) so the report can say exactly
            // which module is missing rather than a bare "exit code 1".
            StringBuilder out = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (out.length() < 300) {
                        out.append(out.length() == 0 ? "" : " ").append(line.trim());
                    }
                }
            }
            if (p.exitValue() == 0) {
                return null;
            }
            return out.length() > 0 ? out.toString() : "exit code " + p.exitValue() + ".";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "the check was interrupted.";
        } catch (Exception e) {
            // The process could not be started: the OS reason rides in the message.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Run {@code <command> --version} and return its first output line with
     * everything before the first digit stripped. Returns null when the
     * command cannot be run, does not finish in time or exits non-zero.
     */
    private static String probeVersion(String command) {
        try {
            Process process = new ProcessBuilder(command, "--version")
                    .redirectErrorStream(true)
                    .start();
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return null;
            }
            String firstLine;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                firstLine = reader.readLine();
                // Drain remaining output.
                while (reader.readLine() != null) {
                    // discard
                }
            }
            return firstLine == null ? null : firstLine.trim().replaceFirst("^[^0-9]*", "");
        } catch (Exception e) {
            return null;
        }
    }

    private static int majorVersion(String version) {
        return parseVersionPart(version, 0);
    }

    private static int minorVersion(String version) {
        return parseVersionPart(version, 1);
    }

    private static int parseVersionPart(String version, int index) {
        try {
            String[] parts = version.split("[^0-9]+");
            return Integer.parseInt(parts[index]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Locate a Chrome/Chromium binary: environment variables first, then the
     * conventional install locations per platform.
     */
    private static String findChrome() {
        for (String env : new String[]{"PUPPETEER_EXECUTABLE_PATH", "CHROME_PATH"}) {
            String value = System.getenv(env);
            if (value != null && !value.trim().isEmpty()
                    && Files.exists(Paths.get(value.trim()))) {
                return value.trim();
            }
        }
        for (String candidate : chromeCandidatePaths()) {
            if (candidate != null && Files.exists(Paths.get(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    private static List<String> chromeCandidatePaths() {
        List<String> candidates = new ArrayList<>();
        if (ExecutablePaths.isWindowsHost()) {
            candidates.add("C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe");
            candidates.add("C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe");
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null) {
                candidates.add(localAppData + "\\Google\\Chrome\\Application\\chrome.exe");
            }
            candidates.add("C:\\Program Files\\Microsoft\\Edge\\Application\\msedge.exe");
        } else if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            candidates.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
            candidates.add("/Applications/Chromium.app/Contents/MacOS/Chromium");
            candidates.add("/usr/local/bin/google-chrome-stable");
            candidates.add("/usr/local/bin/chromium");
        } else {
            candidates.add("/usr/bin/google-chrome-stable");
            candidates.add("/usr/bin/google-chrome");
            candidates.add("/usr/bin/chromium-browser");
            candidates.add("/usr/bin/chromium");
            candidates.add("/snap/bin/chromium");
        }
        return candidates;
    }
}
