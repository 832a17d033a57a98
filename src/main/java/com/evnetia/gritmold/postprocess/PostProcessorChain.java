package com.evnetia.gritmold.postprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs post-processing steps in order and merges their summaries. A step that fails is logged
 * and reported as {@code <name>Error} in the summary; the steps after it still run.
 */
public class PostProcessorChain {

    private static final Logger LOG = LoggerFactory.getLogger(PostProcessorChain.class);

    private final List<PostProcessor> processors;

    public PostProcessorChain(List<PostProcessor> processors) {
        this.processors = new ArrayList<>(processors);
    }

    public Map<String, Object> runAll(PostProcessContext context) {
        Map<String, Object> summary = new HashMap<>();
        for (PostProcessor processor : processors) {
            try {
                summary.putAll(processor.process(context));
            } catch (Exception e) {
                LOG.warn("Post-processor {} failed", processor.getName(), e);
                context.getLogs().add(processor.getName() + " failed: " + e.getMessage());
                summary.put(processor.getName() + "Error", String.valueOf(e.getMessage()));
            }
        }
        return summary;
    }
}
