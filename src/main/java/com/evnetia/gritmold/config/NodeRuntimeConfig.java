/*
 * Holds the Node.js runtime folder plus two optional executable paths kept as plain strings.
 * Jackson uses the three-argument constructor, while code such as GritMoldConfig.defaultConfig
 * builds one from the folder alone.
 */
package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

/**
 * Folder holding the Node.js scripts, plus optional explicit node and Chrome/Chromium
 * executables (null when not configured).
 */
public class NodeRuntimeConfig {
    private final Path runtimePath;
    private final String nodePath;
    private final String chromePath;

    /**
     * Leaves both executable paths null, meaning neither node nor Chrome/Chromium is configured
     * explicitly.
     */
    public NodeRuntimeConfig(Path runtimePath) {
        this(runtimePath, null, null);
    }

    @JsonCreator
    public NodeRuntimeConfig(
            @JsonProperty(value = "runtimePath") Path runtimePath,
            @JsonProperty(value = "nodePath") String nodePath,
            @JsonProperty(value = "chromePath") String chromePath) {
        this.runtimePath = runtimePath;
        this.nodePath = nodePath;
        this.chromePath = chromePath;
    }

    public Path getRuntimePath() { return runtimePath; }
    public String getNodePath() { return nodePath; }
    public String getChromePath() { return chromePath; }
}
