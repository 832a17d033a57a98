/*
 * Carries the inputs for one document generation: the template, data, output and config paths, the
 * output format, optional filters and an optional outputType, plus a configuration map that starts
 * empty. The constructor enforces non-null paths and format, except that the template may be null
 * for formats that need none. Filters are copied in and out, while the configuration map is handed
 * out live, so callers fill it after construction. OutputFormat resolves user text to a format by
 * its name or file extension.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * Request object for document generation operations
 */
public class GenerationRequest {
    
    @NotNull
    private final Path templatePath;
    @NotNull
    private final Path dataPath;
    @NotNull
    private final Path outputPath;
    @NotNull
    private final Path configPath;
    @NotNull
    private final OutputFormat outputFormat;
    @NotNull
    private final Map<String, Object> configuration;
    
    private final Map<String, String> filters;
    private final String outputType;
    
    /**
     * The template check runs before the format null check, and requiresTemplate(null) is true. A
     * null template with a null format therefore throws the template message, not "Output format
     * cannot be null".
     */
    @JsonCreator
    public GenerationRequest(
            @JsonProperty(value = "templatePath") Path templatePath,
            @JsonProperty(value = "dataPath") Path dataPath,
            @JsonProperty(value = "outputPath") Path outputPath,
            @JsonProperty(value = "configPath") Path configPath,
            @JsonProperty(value = "outputFormat") OutputFormat outputFormat,
            @JsonProperty(value = "filters") Map<String, String> filters,
            @JsonProperty(value = "outputType") String outputType) {
        
        // Template path can be null for some formats (AUDIO, FINGERPRINT, TEXT)
        if (templatePath == null && requiresTemplate(outputFormat)) {
            throw new NullPointerException("Template path cannot be null for format: " + outputFormat);
        }
        
        this.templatePath = templatePath;
        this.dataPath = Objects.requireNonNull(dataPath, "Data path cannot be null");
        this.outputPath = Objects.requireNonNull(outputPath, "Output path cannot be null");
        this.configPath = Objects.requireNonNull(configPath, "Config path cannot be null");
        this.outputFormat = Objects.requireNonNull(outputFormat, "Output format cannot be null");
        this.filters = filters != null ? new HashMap<>(filters) : new HashMap<>();
        // The configuration map is not a constructor argument and always starts empty; it is
        // filled through getConfiguration.
        this.configuration = new HashMap<>();
        this.outputType = outputType;
    }
    
    public Path getTemplatePath() {
        return templatePath;
    }
    
    public Path getDataPath() {
        return dataPath;
    }
    
    public Path getOutputPath() {
        return outputPath;
    }
    
    public String getOutputType() {
        return outputType;
    }
    
    /**
     * Returns the live map rather than a copy, so writes by one holder are seen by every other
     * holder of this request.
     */
    public Map<String, Object> getConfiguration() {
        return configuration;
    }
    
    public Path getConfigPath() {
        return configPath;
    }
    
    public OutputFormat getOutputFormat() {
        return outputFormat;
    }
    
    public Map<String, String> getFilters() {
        return new HashMap<>(filters);
    }
    
    /**
     * True for every format except AUDIO, FINGERPRINT and TEXT; for example, PDF or HTML with a
     * null template makes the constructor throw.
     */
    private static boolean requiresTemplate(OutputFormat format) {
        return format != OutputFormat.AUDIO && format != OutputFormat.FINGERPRINT && format != OutputFormat.TEXT;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenerationRequest that = (GenerationRequest) o;
        // configPath and configuration take no part in equality or hashing, so two requests that
        // differ only in those are equal.
        return Objects.equals(templatePath, that.templatePath) &&
               Objects.equals(dataPath, that.dataPath) &&
               Objects.equals(outputPath, that.outputPath) &&
               outputFormat == that.outputFormat &&
               Objects.equals(filters, that.filters) &&
               Objects.equals(outputType, that.outputType);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(templatePath, dataPath, outputPath, outputFormat, filters, outputType);
    }
    
    @Override
    public String toString() {
        return "GenerationRequest{" +
               "templatePath=" + templatePath +
               ", dataPath=" + dataPath +
               ", outputPath=" + outputPath +
               ", configPath=" + configPath +
               ", outputFormat=" + outputFormat +
               ", outputType=" + outputType +
               ", filters=" + filters +
               '}';
    }
    
    /**
     * Supported output formats
     */
    public enum OutputFormat {
        /**
         * Each constant carries the file extension used when the format is matched by extension in
         * fromString.
         */
        PDF("pdf"),
        PNG("png"),
        JPEG("jpeg"),
        HTML("html"),
        AUDIO("wav"),
        MSG("msg"),
        EML("eml"),
        TIFF("tiff"),
        /**
         * FINGERPRINT shares the "png" extension with PNG, so it can only be resolved by its name.
         */
        FINGERPRINT("png"),
        TEXT("txt");
        
        private final String extension;
        
        OutputFormat(String extension) {
            this.extension = extension;
        }
        
        public String getExtension() {
            return extension;
        }
        
        /**
         * Matches case-insensitively against each constant's name, then its extension, in
         * declaration order. "WAV" gives AUDIO, "png" gives PNG (declared before FINGERPRINT) and
         * "fingerprint" gives FINGERPRINT. Unmatched text such as "jpg", or null, throws
         * IllegalArgumentException.
         */
        @JsonCreator
        public static OutputFormat fromString(String format) {
            for (OutputFormat f : values()) {
                if (f.name().equalsIgnoreCase(format) || f.extension.equalsIgnoreCase(format)) {
                    return f;
                }
            }
            throw new IllegalArgumentException("Unknown output format: " + format);
        }
    }
}
