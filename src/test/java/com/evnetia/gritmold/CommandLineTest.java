/*
 * Runs GritMoldCore's main method and two example programs in a child JVM through
 * TestSupport.runJava. Each run receives the temp folder, an environment map and extra JVM
 * options. The tests check the exit code and the printed output. Runs that need a ready core get a
 * user.home override whose .gritmold folder links to the node runtime.
 */
package com.evnetia.gritmold;

import static com.evnetia.gritmold.TestSupport.runJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnetia.gritmold.TestSupport.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs' main methods, run in a child JVM as from the shell. */
class CommandLineTest {

    private static final String MAIN = "com.evnetia.gritmold.GritMoldCore";
    private static final Map<String, String> NO_ENV = Collections.emptyMap();

    @TempDir
    Path dir;

    /** A home whose ~/.gritmold holds the node runtime stand-in, so the core is ready. */
    private List<String> homeWithNodeRuntime() throws Exception {
        Files.createDirectories(dir.resolve("home/.gritmold"));
        // Links the runtime folder from TestSupport.STUBS instead of copying it.
        Files.createSymbolicLink(dir.resolve("home/.gritmold/node_runtime"), TestSupport.STUBS.resolve("node_runtime"));
        // Returned as a JVM option so the child process looks for .gritmold under the temp folder.
        return List.of("-Duser.home=" + dir.resolve("home"));
    }

    @Test
    void usageAndBadArguments() throws Exception {
        // Three arguments are one short of the four required, so main prints its usage and exits
        // with 1.
        Run usage = runJava(dir, NO_ENV, List.of(), MAIN, "only", "three", "args");
        assertEquals(1, usage.exitCode);
        assertTrue(usage.output.contains("Usage:") && usage.output.contains("<template> <data> <output> <format> [config]"));

        // The argument count is right but the format is unknown, so main exits with 1 and names
        // the format.
        Run format = runJava(dir, NO_ENV, List.of(), MAIN, "t.ejs", "d.json", "o.bmp", "bmp");
        assertEquals(1, format.exitCode);
        assertTrue(format.output.contains("Invalid format: bmp"), format.output);
    }

    @Test
    void doctorPrintsItsChecks() throws Exception {
        Run doctor = runJava(dir, NO_ENV, homeWithNodeRuntime(), MAIN, "--doctor");
        assertTrue(doctor.output.contains("GritMold preflight doctor"), doctor.output);
        assertTrue(doctor.output.contains("node_runtime ready (" + dir.resolve("home/.gritmold/node_runtime")), doctor.output);
        // Node.js may or may not be installed where the test runs, so either status tag is
        // accepted; (?s) lets .* match across line breaks.
        assertTrue(doctor.output.matches("(?s).*\\[(FAIL| OK )] Node\\.js.*"), doctor.output);
        // The verdict must agree with the exit code, where 0 means READY.
        String verdict = doctor.exitCode == 0 ? "Result: READY" : "Result: NOT READY";
        assertTrue(doctor.output.contains(verdict), doctor.output);
    }

    @Test
    void configIsTheFifthArgument() throws Exception {
        TestSupport.copyExample(dir);
        String config = "{\"pythonEnvPath\": \"" + TestSupport.STUBS + "\", \"steps\": 12}";
        // The template argument is the word null for a text output, and the fifth argument is JSON
        // config whose steps value must show up in the output file.
        Run run = runJava(dir, NO_ENV, homeWithNodeRuntime(), MAIN, "null", "invoice.json", "out/info.txt", "txt", config);
        assertEquals(0, run.exitCode, run.output);
        assertTrue(Files.readAllLines(dir.resolve("out/info.txt")).contains("  steps: 12"));
    }

    @Test
    void examplePrograms() throws Exception {
        Run barcodes = runJava(dir, NO_ENV, List.of(), "com.evnetia.gritmold.examples.BarcodeExamples");
        assertEquals(0, barcodes.exitCode, barcodes.output);
        // Counts the check marks. Splitting with limit -1 keeps trailing empty pieces, so the
        // number of pieces minus one equals the number of marks, and 9 are expected.
        assertEquals(9, barcodes.output.split("\u2713", -1).length - 1, barcodes.output);
        assertTrue(Files.exists(dir.resolve("output/datamatrix.png")));

        Path template = TestSupport.write(dir.resolve("t.ejs"), "<p><%= title %></p>");
        // Without the key variable the encryption example refuses to run and exits with 1.
        Run refused = runJava(dir, NO_ENV, List.of(), "com.evnetia.gritmold.examples.EncryptionExamples", "t.ejs", "t.enc");
        assertEquals(1, refused.exitCode);
        assertTrue(refused.output.contains("Set GRITMOLD_ENCRYPTION_KEY"), refused.output);

        Run encrypted = runJava(dir, Map.of("GRITMOLD_ENCRYPTION_KEY", "0123456789abcdef"), List.of(),
                "com.evnetia.gritmold.examples.EncryptionExamples", template.toString(), "t.enc");
        assertEquals(0, encrypted.exitCode, encrypted.output);
        // The encrypted form of this short template is expected to be exactly 32 bytes.
        assertTrue(encrypted.output.contains("Encrypted template size: 32 bytes"), encrypted.output);
    }
}
