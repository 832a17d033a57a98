package com.evnetia.gritmold.postprocess;

import java.util.Map;

/**
 * One step run over a generator's output (page images) after it is written.
 */
public interface PostProcessor {

    /** Name used in logs and in the summary when the step fails. */
    String getName();

    /**
     * Runs the step.
     * @param context The output and the request it came from
     * @return Summary entries for the generation metadata; empty when the step did nothing
     * @throws Exception when the step fails
     */
    Map<String, Object> process(PostProcessContext context) throws Exception;
}
