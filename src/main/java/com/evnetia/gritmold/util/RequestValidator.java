package com.evnetia.gritmold.util;

import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationRequest.OutputFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a generation request before it is handed to a generator: data file, output folder,
 * format, and for template formats the template file.
 */
public final class RequestValidator {

    private RequestValidator() {
    }

    /**
     * Validates the request. AUDIO, FINGERPRINT and TEXT may omit the template; when one is
     * given it must exist like any other template.
     */
    public static ValidationResult validate(GenerationRequest request) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        checkFile(request.getDataPath(), "Data", errors);

        Path outputPath = request.getOutputPath();
        if (outputPath == null) {
            errors.add("Output path cannot be null");
        } else {
            Path parent = outputPath.getParent();
            if (parent != null && Files.exists(parent) && !Files.isDirectory(parent)) {
                errors.add("Output parent path exists but is not a directory: " + parent);
            }
        }

        OutputFormat format = request.getOutputFormat();
        if (format == null) {
            errors.add("Output format cannot be null");
        }

        boolean templateOptional = format == OutputFormat.AUDIO
                || format == OutputFormat.FINGERPRINT || format == OutputFormat.TEXT;
        if (request.getTemplatePath() != null || !templateOptional) {
            checkFile(request.getTemplatePath(), "Template", errors);
        }

        return new ValidationResult(errors.isEmpty(), errors, warnings);
    }

    private static void checkFile(Path path, String label, List<String> errors) {
        if (path == null) {
            errors.add(label + " path cannot be null");
        } else if (!Files.exists(path)) {
            errors.add(label + " file does not exist: " + path);
        } else if (!Files.isRegularFile(path)) {
            errors.add(label + " path is not a regular file: " + path);
        }
    }

    /**
     * Outcome of a validation: errors make the request invalid, warnings do not.
     */
    public static class ValidationResult {
        private final boolean valid;
        private final List<String> errors;
        private final List<String> warnings;

        public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
            this.valid = valid;
            this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
            this.warnings = warnings != null ? new ArrayList<>(warnings) : new ArrayList<>();
        }

        public boolean isValid() { return valid; }
        public boolean hasWarnings() { return !warnings.isEmpty(); }
        public String getErrorSummary() { return String.join("; ", errors); }
        public String getWarningSummary() { return String.join("; ", warnings); }
    }
}
