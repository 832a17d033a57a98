/*
 * Base for document generators: the final generate method wraps the subclass's produceOutput with
 * timing, log collection and conversion into a GenerationResult. Each call creates a fresh log
 * list and ExecutionContext. The subclass appends to context.logs, fills context.metadata and
 * signals a handled failure through context.fail, which generate checks before it looks at the
 * returned path. Exceptions from produceOutput are logged, passed to handleFailure and turned into
 * a failure result, so generate does not throw them.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.DocumentGenerator;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationMetadata;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.core.service.ProcessRunner;
import com.evnetia.gritmold.util.ExecutablePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for document generators
 * Implements the Template Method pattern
 */
public abstract class AbstractDocumentGenerator implements DocumentGenerator {

    /**
     * getClass() resolves to the concrete subclass, so log lines carry that subclass's logger
     * name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final GritMoldConfig config;
    protected final ProcessExecutor executor;

    protected AbstractDocumentGenerator(GritMoldConfig config) {
        // Without an explicit executor, external commands run through a new ProcessRunner.
        this(config, new ProcessRunner());
    }
    
    protected AbstractDocumentGenerator(GritMoldConfig config, ProcessExecutor executor) {
        this.config = config;
        this.executor = executor;
    }

    @Override
    public final GenerationResult generate(GenerationRequest request) {
        // Taken before produceOutput runs, so the duration in the metadata covers the whole
        // subclass run.
        Instant startTime = Instant.now();
        List<String> logs = new ArrayList<>();
        ExecutionContext context = new ExecutionContext(logs);

        try {
            // Execute the actual generation with hooks for subclasses
            Path outputFile = produceOutput(request, context);

            // Checked before the null-path test because fail() also returns null. This order keeps
            // the subclass's own message instead of the generic "produced no output".
            if (context.failureMessage != null) {
                return GenerationResult.failure(context.failureMessage, startTime, logs);
            }

            if (outputFile == null) {
                return GenerationResult.failure(getName() + " produced no output", startTime, logs);
            }

            // fileSize yields 0 when the size cannot be read, so metadata is still built for an
            // output whose size is unknown.
            GenerationMetadata metadata = new GenerationMetadata(
                getName(),
                getStandardLabel(),
                fileSize(outputFile),
                Duration.between(startTime, Instant.now()).toMillis(),
                context.metadata
            );

            log.info("{} generation completed successfully", getName());
            return GenerationResult.success(outputFile, startTime, logs, metadata);

        } catch (Exception e) {
            log.error("Error during {} generation", getName(), e);
            // handleFailure receives the same list that the failure result carries, so any lines
            // it adds appear in the result.
            handleFailure(e, logs);
            return GenerationResult.failure(e.getMessage(), startTime, logs);
        }
    }

    /**
     * Execute the actual document generation logic
     * @param request The generation request
     * @param context Execution context for logs and metadata
     * @return Path to the generated output file
     * @throws Exception if generation fails
     */
    protected abstract Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception;

    /**
     * Get the name of the generator
     */
    protected abstract String getName();

    /**
     * Get the standard label for the generator
     */
    protected abstract String getStandardLabel();

    /**
     * Override to supply a value; defaults to 0
     */
    protected long getTimeoutMillis() {
        return 0L;
    }

    /**
     * Override to apply specific handling of errors
     */
    protected void handleFailure(Exception exception, List<String> logs) {
        // Default implementation does nothing
    }

    // Helper methods

    protected String getNodePath() {
        // With no node runtime section, null is passed and findNode must locate node without an
        // explicit path.
        String explicit = config.getNodeRuntime() != null ? config.getNodeRuntime().getNodePath() : null;
        return ExecutablePaths.findNode(explicit);
    }

    protected Map<String, String> getEnvironment() {
        Map<String, String> environment = new HashMap<>();

        // Set Puppeteer executable path if configured
        String chromePath = config.getNodeRuntime() != null ? config.getNodeRuntime().getChromePath() : null;
        // Blank or whitespace-only values add no variable; a real path is trimmed before it is
        // stored.
        if (chromePath != null && !chromePath.trim().isEmpty()) {
            environment.put("PUPPETEER_EXECUTABLE_PATH", chromePath.trim());
        }

        return environment;
    }

    protected void ensureParentDirectory(Path outputPath) throws IOException {
        Path parent = outputPath.getParent();
        // createDirectories makes every missing ancestor. A bare file name has no parent, so
        // nothing is created for it.
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Falls back to 0 with a warning, so a failed size lookup never turns a finished generation
     * into a failure.
     */
    private long fileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            log.warn("Could not determine output size for {}", path, e);
            return 0L;
        }
    }

    /**
     * Context for passing data during generation
     */
    protected static final class ExecutionContext {
        /**
         * Shared by reference with generate: logs is the very list placed in the result, and
         * metadata is handed to GenerationMetadata after produceOutput returns.
         */
        public final List<String> logs;
        public final Map<String, Object> metadata = new HashMap<>();
        private String failureMessage;

        ExecutionContext(List<String> logs) {
            this.logs = logs;
        }

        /**
         * Returns null so a subclass can write "return context.fail(...)". generate then sees
         * failureMessage set and reports that message.
         */
        public Path fail(String message) {
            this.failureMessage = message;
            return null;
        }
    }
}
