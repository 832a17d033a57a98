package com.evnetia.gritmold.postprocess;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;

import java.nio.file.Path;
import java.util.List;

/**
 * What a post-processing step works on: the generated target (a folder of page images or a
 * single file), the request and configuration it came from, the executor for outside tools and
 * the generator's log list.
 */
public class PostProcessContext {
    private final GritMoldConfig config;
    private final GenerationRequest request;
    private final Path target;
    private final boolean targetIsFolder;
    private final ProcessExecutor executor;
    private final List<String> logs;

    public PostProcessContext(GritMoldConfig config, GenerationRequest request, Path target,
                              boolean targetIsFolder, ProcessExecutor executor, List<String> logs) {
        this.config = config;
        this.request = request;
        this.target = target;
        this.targetIsFolder = targetIsFolder;
        this.executor = executor;
        this.logs = logs;
    }

    public GritMoldConfig getConfig() { return config; }
    public GenerationRequest getRequest() { return request; }
    public Path getTarget() { return target; }
    public boolean isTargetFolder() { return targetIsFolder; }
    public ProcessExecutor getExecutor() { return executor; }
    public List<String> getLogs() { return logs; }
}
