package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Top-level configuration: where the Node.js and Python runtimes live, the media asset
 * repository, processing limits and the output folder. Binds with Jackson in both directions.
 */
public class GritMoldConfig {
    private final NodeRuntimeConfig nodeRuntime;
    private final PythonRuntimeConfig pythonRuntime;
    private final MediaAssetsConfig mediaAssets;
    private final ProcessingConfig processing;
    private final OutputConfig output;

    @JsonCreator
    public GritMoldConfig(
            @JsonProperty(value = "nodeRuntime") NodeRuntimeConfig nodeRuntime,
            @JsonProperty(value = "pythonRuntime") PythonRuntimeConfig pythonRuntime,
            @JsonProperty(value = "mediaAssets") MediaAssetsConfig mediaAssets,
            @JsonProperty(value = "processing") ProcessingConfig processing,
            @JsonProperty(value = "output") OutputConfig output) {
        this.nodeRuntime = nodeRuntime;
        this.pythonRuntime = pythonRuntime;
        this.mediaAssets = mediaAssets;
        this.processing = processing;
        this.output = output;
    }

    /**
     * Runtimes and output folder under the working directory, with the processing values that
     * GritMoldCore uses for its JAR-relative default.
     */
    public static GritMoldConfig defaultConfig() {
        Path workingDir = Paths.get("").toAbsolutePath();
        return new GritMoldConfig(
                new NodeRuntimeConfig(workingDir.resolve("node_runtime")),
                new PythonRuntimeConfig(workingDir.resolve("python_runtime")),
                null,
                new ProcessingConfig(3000000L, true),
                new OutputConfig(workingDir.resolve("output"), true));
    }

    public NodeRuntimeConfig getNodeRuntime() { return nodeRuntime; }
    public PythonRuntimeConfig getPythonRuntime() { return pythonRuntime; }
    public MediaAssetsConfig getMediaAssets() { return mediaAssets; }
    public ProcessingConfig getProcessing() { return processing; }
    public OutputConfig getOutput() { return output; }
}
