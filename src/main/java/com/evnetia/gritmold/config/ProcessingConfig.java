package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Processing limits. Values are stored as given; a null timeout means none is configured.
 */
public class ProcessingConfig {
    private final Long timeoutMs;
    private final Boolean cleanupTempFiles;

    @JsonCreator
    public ProcessingConfig(
            @JsonProperty(value = "timeoutMs") Long timeoutMs,
            @JsonProperty(value = "cleanupTempFiles") Boolean cleanupTempFiles) {
        this.timeoutMs = timeoutMs;
        this.cleanupTempFiles = cleanupTempFiles;
    }

    public Long getTimeoutMs() { return timeoutMs; }
    public Boolean getCleanupTempFiles() { return cleanupTempFiles; }
}
