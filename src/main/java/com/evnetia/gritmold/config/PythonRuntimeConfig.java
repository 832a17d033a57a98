package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

/**
 * Folder holding the Python runtime (pyproject.toml and its console scripts).
 */
public class PythonRuntimeConfig {
    private final Path runtimePath;

    @JsonCreator
    public PythonRuntimeConfig(@JsonProperty(value = "runtimePath") Path runtimePath) {
        this.runtimePath = runtimePath;
    }

    public Path getRuntimePath() { return runtimePath; }
}
