/*
 * Immutable output settings bound by Jackson: a default output folder and a flag for creating
 * missing folders.
 */
package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

/**
 * Default output folder and whether missing folders are created.
 */
public class OutputConfig {
    private final Path outputPath;
    /**
     * A primitive boolean, so when the JSON omits createDirectories Jackson supplies false, not
     * null, unlike the Boolean fields of ProcessingConfig.
     */
    private final boolean createDirectories;

    @JsonCreator
    public OutputConfig(
            @JsonProperty(value = "outputPath") Path outputPath,
            @JsonProperty(value = "createDirectories") boolean createDirectories) {
        this.outputPath = outputPath;
        this.createDirectories = createDirectories;
    }

    public Path getOutputPath() { return outputPath; }
    public boolean isCreateDirectories() { return createDirectories; }
}
