/*
 * Describes the outcome of one generation: a success flag, the output path, start and end
 * instants, log lines, an error message and generator metadata. The success and failure factories
 * stamp the end time at the moment they are called, so the caller records the start instant before
 * the work and calls a factory right after. The logs list is copied on the way in and on the way
 * out. Equality and hashing cover every field, including both instants.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Result object for document generation operations
 */
public class GenerationResult {
    private final boolean success;
    private final Path outputPath;
    private final Instant startTime;
    private final Instant endTime;
    private final List<String> logs;
    private final String errorMessage;
    private final GenerationMetadata metadata;
    
    /**
     * Every field except logs may be null; a null logs list becomes an empty list.
     */
    public GenerationResult(
            @JsonProperty(value = "success") boolean success,
            @JsonProperty(value = "outputPath") Path outputPath,
            @JsonProperty(value = "startTime") Instant startTime,
            @JsonProperty(value = "endTime") Instant endTime,
            @JsonProperty(value = "logs") List<String> logs,
            @JsonProperty(value = "errorMessage") String errorMessage,
            @JsonProperty(value = "metadata") GenerationMetadata metadata) {
        
        this.success = success;
        this.outputPath = outputPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.logs = logs != null ? new ArrayList<>(logs) : new ArrayList<>();
        this.errorMessage = errorMessage;
        this.metadata = metadata;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public Path getOutputPath() {
        return outputPath;
    }
    
    public Instant getStartTime() {
        return startTime;
    }
    
    public Instant getEndTime() {
        return endTime;
    }
    
    public List<String> getLogs() {
        return new ArrayList<>(logs);
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public GenerationMetadata getMetadata() {
        return metadata;
    }
    
    /**
     * Duration.between throws NullPointerException if either instant is null, which can happen
     * through the public constructor. For example, an end 1250 ms after the start gives PT1.25S.
     */
    public Duration getDuration() {
        return Duration.between(startTime, endTime);
    }
    
    /**
     * Create a successful result
     */
    public static GenerationResult success(Path outputPath, Instant startTime, List<String> logs, GenerationMetadata metadata) {
        // A successful result always has a null errorMessage, and its endTime is the moment this
        // factory runs.
        return new GenerationResult(true, outputPath, startTime, Instant.now(), logs, null, metadata);
    }
    
    /**
     * Create a failed result
     */
    public static GenerationResult failure(String errorMessage, Instant startTime, List<String> logs) {
        // A failed result always has a null outputPath and null metadata, so callers must check
        // isSuccess before using either.
        return new GenerationResult(false, null, startTime, Instant.now(), logs, errorMessage, null);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenerationResult that = (GenerationResult) o;
        // The timestamps are part of equality, so two results built by the factories are equal
        // only if their endTime instants also match.
        return success == that.success &&
               Objects.equals(outputPath, that.outputPath) &&
               Objects.equals(startTime, that.startTime) &&
               Objects.equals(endTime, that.endTime) &&
               Objects.equals(logs, that.logs) &&
               Objects.equals(errorMessage, that.errorMessage) &&
               Objects.equals(metadata, that.metadata);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(success, outputPath, startTime, endTime, logs, errorMessage, metadata);
    }
    
    @Override
    public String toString() {
        return "GenerationResult{" +
               "success=" + success +
               ", outputPath=" + outputPath +
               ", startTime=" + startTime +
               ", endTime=" + endTime +
               ", logs=" + logs +
               ", errorMessage='" + errorMessage + '\'' +
               ", metadata=" + metadata +
               '}';
    }
}
