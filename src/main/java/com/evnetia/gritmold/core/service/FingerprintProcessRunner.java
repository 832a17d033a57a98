/*
 * Runs an external command and gathers its standard output and standard error as lines in one
 * list. Two background threads read the pipes so that neither pipe fills up and stalls the
 * process. The execute overloads chain down to the timed one, and a timeout of zero or less means
 * waiting without limit. The stderr list in the result holds only messages added here on timeout,
 * start failure or interruption, and each of those cases also yields exit code -1.
 */
package com.evnetia.gritmold.core.service;

import com.evnetia.gritmold.core.interfaces.ProcessExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintProcessRunner implements ProcessExecutor {

    private static final Logger logger = LoggerFactory.getLogger(FingerprintProcessRunner.class);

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
        logger.debug("Executing fingerprint command: {}", String.join(" ", command));

        // Both reader threads write into this list
        List<String> stdout = Collections.synchronizedList(new ArrayList<>());
        // Only the calling thread adds to this list, so it needs no synchronization.
        List<String> stderr = new ArrayList<>();

        try {
            ProcessBuilder pb = new ProcessBuilder(command);

            // Set environment variables
            if (env != null && !env.isEmpty()) {
                pb.environment().putAll(env);
            }

            pb.redirectErrorStream(false);

            Process process = pb.start();

            // Capture output
            Thread outputThread = captureOutput(process.getInputStream(), stdout);
            // The error stream is fed into the stdout list. Lines from both streams therefore
            // interleave in whatever order the two threads add them, which need not match the
            // order in which the process wrote them.
            Thread errorThread = captureErrorOutput(process.getErrorStream(), stdout);

            // Both readers start before the wait, because a process blocked on a full, unread pipe
            // would never finish.
            outputThread.start();
            errorThread.start();

            if (timeoutMs > 0) {
                boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    logger.error("Fingerprint process timed out after {}ms; killed", timeoutMs);
                    stderr.add("Process timed out after " + timeoutMs + "ms");
                    // The readers are joined after the kill so that stdout holds every line read
                    // before the timeout result is returned.
                    outputThread.join();
                    errorThread.join();
                    return new ProcessResult(-1, stdout, stderr);
                }
            } else {
                process.waitFor();
            }
            // Both branches reach this line only after the process has exited, so exitValue does
            // not throw.
            int exitCode = process.exitValue();

            // Wait for threads to complete
            outputThread.join();
            errorThread.join();

            logger.debug("Fingerprint process completed with exit code: {}", exitCode);

            return new ProcessResult(exitCode, stdout, stderr);

        } catch (IOException e) {
            logger.error("Error executing fingerprint process", e);
            stderr.add("Process execution failed: " + e.getMessage());
            return new ProcessResult(-1, stdout, stderr);
        } catch (InterruptedException e) {
            logger.error("Fingerprint process interrupted", e);
            // Restores the interrupt flag that the thrown InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            stderr.add("Process execution interrupted: " + e.getMessage());
            return new ProcessResult(-1, stdout, stderr);
        }
    }

    private Thread captureOutput(InputStream inputStream, List<String> output) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // No charset is given, so bytes are decoded with the platform default charset.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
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

    /**
     * Runs the same loop as captureOutput with a different trace message, and writes to whichever
     * list the caller passes, which here is stdout.
     */
    private Thread captureErrorOutput(InputStream inputStream, List<String> output) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // stderr lines are collected together with stdout
                        output.add(line);
                        logger.trace("Redirected error stream to output: {}", line);
                    }
                } catch (IOException e) {
                    logger.error("Error reading process error stream", e);
                }
            }
        });
    }
}
