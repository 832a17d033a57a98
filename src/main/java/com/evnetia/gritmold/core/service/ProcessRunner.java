/*
 * Starts an external command and drains its output and error pipes on two reader threads into
 * separate line lists decoded as UTF-8. It then waits for exit, killing the process if a positive
 * timeout runs out. The untimed overloads chain into the timed one with a timeout of 0. The exit
 * code is -1 on timeout, start failure or interruption, and each of those cases appends a message
 * to the stderr lines.
 */
package com.evnetia.gritmold.core.service;

import com.evnetia.gritmold.core.interfaces.ProcessExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessExecutor that captures stdout and stderr separately, with an optional timeout.
 */
public class ProcessRunner implements ProcessExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

    @Override
    public ProcessResult execute(String executable, List<String> args, Map<String, String> env) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(args);
        return execute(command, env);
    }

    @Override
    public ProcessResult execute(List<String> command, Map<String, String> env) {
        return execute(command, env, 0);
    }

    @Override
    public ProcessResult execute(List<String> command, Map<String, String> env, long timeoutMs) {
        logger.debug("Executing command: {}", String.join(" ", command));

        // Each list is filled by one reader thread and read by the caller only after that thread
        // is joined. The join makes the thread's writes visible, so plain ArrayLists are enough on
        // the normal path.
        List<String> stdout = new ArrayList<>();
        List<String> stderr = new ArrayList<>();

        try {
            ProcessBuilder pb = new ProcessBuilder(command);

            if (env != null && !env.isEmpty()) {
                // Entries override or extend the variables inherited from this JVM's environment,
                // and none are removed.
                pb.environment().putAll(env);
            }

            pb.redirectErrorStream(false);
            Process process = pb.start();

            Thread outputThread = captureStream(process.getInputStream(), stdout);
            Thread errorThread = captureStream(process.getErrorStream(), stderr);

            outputThread.start();
            errorThread.start();

            if (timeoutMs > 0) {
                boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    logger.error("Process timed out after {}ms; killed", timeoutMs);
                    outputThread.join();
                    errorThread.join();
                    // Both readers are joined before this message is added, so the caller and the
                    // stderr reader never write the list at the same time and the message lands
                    // after all captured lines.
                    stderr.add("Process timed out after " + timeoutMs + "ms");
                    return new ProcessResult(-1, stdout, stderr);
                }
            } else {
                process.waitFor();
            }
            // This line is reached only after the process has exited, so exitValue returns instead
            // of throwing.
            int exitCode = process.exitValue();

            outputThread.join();
            errorThread.join();

            logger.debug("Process completed with exit code: {}", exitCode);

            return new ProcessResult(exitCode, stdout, stderr);

        } catch (IOException e) {
            logger.error("Error executing process", e);
            // In this block only start throws IOException, and that happens before any reader
            // thread exists, so the list holds just this message.
            stderr.add("Process execution failed: " + e.getMessage());
            return new ProcessResult(-1, stdout, stderr);
        } catch (InterruptedException e) {
            logger.error("Process interrupted", e);
            Thread.currentThread().interrupt();
            stderr.add("Process execution interrupted: " + e.getMessage());
            return new ProcessResult(-1, stdout, stderr);
        }
    }

    private Thread captureStream(InputStream inputStream, List<String> output) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.add(line);
                        logger.trace("Process output: {}", line);
                    }
                } catch (IOException e) {
                    logger.error("Error reading process stream", e);
                }
            }
        });
    }
}
