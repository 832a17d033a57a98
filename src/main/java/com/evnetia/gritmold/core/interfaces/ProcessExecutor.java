package com.evnetia.gritmold.core.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs external commands (node, python, tts, fingerprint-gen) and collects their output.
 */
public interface ProcessExecutor {

    /**
     * Run an executable with arguments.
     * @param executable The program to run
     * @param args Its arguments
     * @param env Environment variables added to the inherited environment
     * @return The exit code and the captured output
     */
    ProcessResult execute(String executable, List<String> args, Map<String, String> env);

    /**
     * Run a full command line without a timeout.
     */
    ProcessResult execute(List<String> command, Map<String, String> env);

    /**
     * Run a full command line; a timeout of 0 or less waits without limit.
     */
    ProcessResult execute(List<String> command, Map<String, String> env, long timeoutMs);

    /**
     * Exit code and the output lines of a finished (or killed) process.
     */
    final class ProcessResult {
        private final int exitCode;
        private final List<String> output;
        private final List<String> errors;

        public ProcessResult(int exitCode, List<String> output, List<String> errors) {
            this.exitCode = exitCode;
            this.output = output != null ? new ArrayList<>(output) : new ArrayList<>();
            this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
        }

        public int getExitCode() { return exitCode; }
        public List<String> getOutput() { return new ArrayList<>(output); }
        public List<String> getErrors() { return new ArrayList<>(errors); }
    }
}
