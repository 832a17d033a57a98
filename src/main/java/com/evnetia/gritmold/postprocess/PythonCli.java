/*
 * Builds and runs the command line for a python_runtime tool, appending the caller's arguments
 * after the tool name. The tool's output and error lines are copied into the context logs. The
 * result is returned for the caller to judge by exit code. An extracted entry point is deleted
 * afterwards, whether the run succeeds or fails.
 */
package com.evnetia.gritmold.postprocess;

import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.util.RuntimeSetup;
import com.evnetia.gritmold.util.VenvPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launches a tool of the python_runtime the way the e-mail generator does: through the runtime's
 * own venv when a bundle was extracted, else with {@code uv run --directory <runtime>}.
 */
final class PythonCli {

    private PythonCli() {
    }

    static ProcessExecutor.ProcessResult run(PostProcessContext context, String tool, List<String> args) {
        Path runtimePath = context.getConfig().getPythonRuntime().getRuntimePath();
        Path venvPython = VenvPaths.venvPython(runtimePath);
        Path extractedMain = RuntimeSetup.extractPythonBundle(runtimePath);
        List<String> command = new ArrayList<>();
        // Both conditions are required. extractPythonBundle returns null, so in practice the uv
        // run branch builds the command.
        if (extractedMain != null && Files.exists(venvPython)) {
            command.addAll(Arrays.asList(venvPython.toString(), extractedMain.toString(), tool));
        } else {
            // For example: uv run --directory /rt augment-cli, followed by the caller's arguments.
            command.addAll(Arrays.asList(RuntimeSetup.resolveExecutable("uv"), "run", "--directory",
                    runtimePath.toString(), tool));
        }
        command.addAll(args);
        Map<String, String> environment = new HashMap<>();
        // PYTHONUTF8=1 puts Python into UTF-8 mode, so its console output is UTF-8 on every host.
        environment.put("PYTHONUTF8", "1");
        try {
            // Called without a timeout, so this blocks until the tool exits.
            ProcessExecutor.ProcessResult result = context.getExecutor().execute(command, environment);
            context.getLogs().addAll(result.getOutput());
            context.getLogs().addAll(result.getErrors());
            return result;
        } finally {
            // The delete runs even when execute throws. A failed delete is swallowed so it cannot
            // hide the tool's result or exception.
            if (extractedMain != null) {
                try {
                    Files.deleteIfExists(extractedMain);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
