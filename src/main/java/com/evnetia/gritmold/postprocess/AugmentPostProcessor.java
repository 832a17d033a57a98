/*
 * Post-processing step that reads the augment section from the request's config file. When the
 * section is enabled, it runs augment-cli through PythonCli on the generated target. The exit code
 * decides success. The parsed tool output and the success flag go into the summary that
 * PostProcessorChain merges into the generation metadata. A disabled section produces no summary
 * entries.
 */
package com.evnetia.gritmold.postprocess;

import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.AugmentOutcome;
import com.evnetia.gritmold.core.model.AugmentSettings;
import com.evnetia.gritmold.generator.AugmentSettingsReader;
import com.evnetia.gritmold.generator.AugmentStatusTracker;
import com.evnetia.gritmold.util.ProcessResultMapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes augmented copies of the page images with the runtime's {@code augment-cli} when the
 * config file's {@code augment} section is enabled. The copies go to the section's
 * {@code outputDir}, resolved against the folder that holds the target.
 */
public class AugmentPostProcessor implements PostProcessor {

    private final AugmentSettingsReader settingsReader = new AugmentSettingsReader();

    @Override
    public String getName() {
        return "augment";
    }

    @Override
    public Map<String, Object> process(PostProcessContext context) {
        AugmentOutcome outcome = augment(context);
        // A disabled section comes back as null and becomes an empty map, so the chain merges
        // nothing.
        if (outcome == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("augmentSucceeded", outcome.succeeded);
        summary.put("augment", outcome.augmentInfo);
        return summary;
    }

    /**
     * Runs augment-cli; null when augmenting is not enabled.
     */
    public AugmentOutcome augment(PostProcessContext context) {
        AugmentSettings settings = settingsReader.readAugmentSettings(context.getRequest().getConfigPath());
        if (!settings.enabled) {
            return null;
        }
        // Numbered from AugmentSettingsReader's own counter, so augment labels run separately from
        // the PDF labels.
        String label = "[AUGMENT #" + AugmentSettingsReader.counter.incrementAndGet() + "]";
        Path target = context.getTarget();
        // Relative outputDir values resolve beside the target. For a target /out/pages, outputDir
        // aug gives /out/aug and ../aug gives /aug after normalize. An absolute outputDir replaces
        // the base entirely.
        Path base = target.toAbsolutePath().getParent();
        Path outputDir = base.resolve(Paths.get(settings.outputDir)).normalize();

        ProcessExecutor.ProcessResult result = PythonCli.run(context, "augment-cli", Arrays.asList(
                "--input", target.toAbsolutePath().toString(),
                "--case-ids", settings.caseIds,
                "--output-dir", outputDir.toString()));
        Map<String, Object> info = ProcessResultMapper.parseOutput(result, "augment-cli");
        // Success depends only on the exit code. A nonzero exit does not throw, so the chain
        // records augmentSucceeded=false and no augmentError.
        boolean succeeded = result.getExitCode() == 0;
        AugmentStatusTracker.recordStatus(label, succeeded ? "generated" : "failed");
        return new AugmentOutcome(succeeded, info);
    }
}
