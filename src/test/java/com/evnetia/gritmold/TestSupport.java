/*
 * Shared test fixtures: a generation configuration over the folders under stubs/, a copy of the
 * README example into a test folder, a UTF-8 file writer, and a launcher that runs a main class in
 * a separate JVM and returns its exit code and output. REPO is the absolute working directory,
 * taken once when the class loads, so every path here assumes the tests start from the project
 * root.
 */
package com.evnetia.gritmold;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.NodeRuntimeConfig;
import com.evnetia.gritmold.config.OutputConfig;
import com.evnetia.gritmold.config.ProcessingConfig;
import com.evnetia.gritmold.config.PythonRuntimeConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Shared set-up of the tests: the stand-ins' configuration, the example files, and child JVMs. */
public final class TestSupport {

    public static final Path REPO = Paths.get("").toAbsolutePath();
    public static final Path STUBS = REPO.resolve("stubs");

    private TestSupport() {
    }

    /** Configuration pointing at the stand-ins in stubs/. */
    public static GritMoldConfig stubConfig() {
        return new GritMoldConfig(
                new NodeRuntimeConfig(STUBS.resolve("node_runtime")),
                new PythonRuntimeConfig(STUBS.resolve("python_runtime")),
                null,
                new ProcessingConfig(120000L, true),
                new OutputConfig(REPO.resolve("output"), true));
    }

    /** Copies the README example (invoice.ejs, invoice.json) into the folder. */
    public static void copyExample(Path dir) throws IOException {
        for (String name : Arrays.asList("invoice.ejs", "invoice.json")) {
            Files.copy(REPO.resolve("examples").resolve(name), dir.resolve(name));
        }
    }

    /**
     * Creates any missing parent folders first, so callers can name nested paths such as
     * report/report.txt; an existing file is overwritten, and the path is returned for chaining.
     */
    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Exit code and the merged output of a child JVM. */
    public static final class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs a main class in a child JVM on the test class path. */
    public static Run runJava(Path workDir, Map<String, String> env, List<String> jvmArgs, String mainClass,
                              String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The child uses the same Java installation and class path as the running tests, so both
        // test and main classes are visible to it.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmArgs);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout so that only one stream is read; reading it fully before
        // waitFor keeps the child from blocking on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        // These entries are added on top of the inherited environment and replace any with the
        // same name.
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }
}
