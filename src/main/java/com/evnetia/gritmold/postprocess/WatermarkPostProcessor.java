/*
 * Post-processing step that stamps a logo onto page images with watermark_cli.py. The logo path
 * comes from the request's output type, and the step is skipped when no such file exists. A folder
 * target contributes its PNG and JPEG files; any other target is stamped alone. All pages go to
 * the tool in a single call. A missing page set or a nonzero exit throws, so PostProcessorChain
 * records watermarkError and moves on to the next step.
 */
package com.evnetia.gritmold.postprocess;

import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stamps a logo onto each page image with the runtime's {@code watermark_cli.py}. Runs when the
 * request's output type is the path of an existing logo file.
 */
public class WatermarkPostProcessor implements PostProcessor {

    @Override
    public String getName() {
        return "watermark";
    }

    @Override
    public Map<String, Object> process(PostProcessContext context) throws Exception {
        Path logo = findLogo(context.getRequest());
        // With no logo, the step does nothing and returns an empty summary.
        if (logo == null) {
            return Collections.emptyMap();
        }
        List<Path> pages = pageImages(context);
        if (pages.isEmpty()) {
            throw new IllegalStateException("no page images to watermark in " + context.getTarget());
        }
        // List.of is immutable, so it is copied into an ArrayList before the page paths are
        // appended after --input.
        List<String> args = new ArrayList<>(List.of("--logo", logo.toAbsolutePath().toString(), "--input"));
        pages.forEach(page -> args.add(page.toAbsolutePath().toString()));
        ProcessExecutor.ProcessResult result = PythonCli.run(context, "watermark_cli.py", args);
        if (result.getExitCode() != 0) {
            throw new IllegalStateException("watermark_cli.py failed with exit code " + result.getExitCode());
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("watermarkLogo", logo.toString());
        summary.put("watermarkedPages", pages.size());
        return summary;
    }

    private static Path findLogo(GenerationRequest request) {
        // Paths.get throws InvalidPathException for text that is not a valid path on this
        // platform. That case is swallowed here and treated as having no logo.
        try {
            String outputType = request.getOutputType();
            if (outputType != null && Files.isRegularFile(Paths.get(outputType))) {
                return Paths.get(outputType);
            }
        } catch (Exception e) {
            // the output type is not a path
        }
        return null;
    }

    private static List<Path> pageImages(PostProcessContext context) throws Exception {
        // A single-file target is passed through without any extension check.
        if (!context.isTargetFolder()) {
            return List.of(context.getTarget());
        }
        try (Stream<Path> files = Files.list(context.getTarget())) {
            // The whole lower-cased name must match, so a.PNG and b.jpeg qualify but c.png.bak
            // does not. Sorting gives the tool a stable page order, and try-with-resources closes
            // the directory stream.
            return files.filter(path -> path.getFileName().toString().toLowerCase().matches(".*\\.(png|jpe?g)"))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }
}
