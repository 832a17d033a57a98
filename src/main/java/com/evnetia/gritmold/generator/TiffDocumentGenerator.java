/*
 * Produces a TIFF in two subprocess stages: a Node.js script renders the template and data to PNG
 * pages in a folder beside the requested output, and TiffCliRunner.convertFolder merges that
 * folder into one multi-page TIFF. produceOutput drives the sequence. It validates inputs, reads
 * per-document settings from the data JSON through TiffMetaDomain and merges them over the
 * config's tiff section. It then renders, runs the watermark and augment chain on the PNG folder,
 * converts, and records the settings in the context metadata. The PNG folder and any materialized
 * data file are deleted in a finally block whether the run succeeds or fails.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.TiffMetaDomain;
import com.evnetia.gritmold.core.model.TiffSettings;
import com.evnetia.gritmold.postprocess.AugmentPostProcessor;
import com.evnetia.gritmold.postprocess.PostProcessContext;
import com.evnetia.gritmold.postprocess.PostProcessor;
import com.evnetia.gritmold.postprocess.PostProcessorChain;
import com.evnetia.gritmold.postprocess.WatermarkPostProcessor;
import com.evnetia.gritmold.util.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * TIFF output: renders the template to PNG pages with a Node.js script
 * and converts those PNG pages into a multi-page TIFF via the {@code tiff-cli}
 * console script in the {@code python_runtime}.
 */
public class TiffDocumentGenerator extends AbstractDocumentGenerator {
    private final TiffCliRunner tiffRunner;
    /**
     * Watermark runs before augment, in the order given to the chain; built once per generator and
     * reused for every request.
     */
    private final PostProcessorChain augmentPipeline;

    public TiffDocumentGenerator(GritMoldConfig config) {
        super(config);
        this.tiffRunner = new TiffCliRunner();
        this.augmentPipeline = createAugmentPipeline();
    }

    private static PostProcessorChain createAugmentPipeline() {
        return new PostProcessorChain(Arrays.<PostProcessor>asList(
                new WatermarkPostProcessor(),
                new AugmentPostProcessor()));
    }

    @Override
    public boolean supports(GenerationRequest.OutputFormat format) {
        return format == GenerationRequest.OutputFormat.TIFF;
    }

    @Override
    protected String getName() {
        return "TiffDocumentGenerator";
    }

    @Override
    protected String getStandardLabel() {
        return "Template+PNG+LibTIFF";
    }

    @Override
    protected long getTimeoutMillis() {
        // Zero when the processing section or its timeout is absent; this value is passed only to
        // the Node.js render.
        return (config.getProcessing() != null && config.getProcessing().getTimeoutMs() != null)
                ? config.getProcessing().getTimeoutMs()
                : 0L;
    }

    @Override
    protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
        List<String> logs = context.logs;

        // Declared outside the try so the finally block can clean up whatever was created before a
        // failure; they stay null if validation throws.
        Path pngFolder = null;
        Path tiffOutput = null;
        Path effectiveDataPath = null;

        try {
            validateInputs(request);
            // When materializeDataPath returns a path other than the request's, that file belongs
            // to this run and is deleted in the finally block.
            effectiveDataPath = TiffMetaDomain.materializeDataPath(request.getDataPath());
            TiffMetaDomain domain = TiffMetaDomain.fromDataJson(effectiveDataPath);

            TiffSettings settings = tiffRunner.readSettings(request.getConfigPath());
            // The data JSON's extension wins over the config's, and the result is always tif or
            // tiff; a request for report.tif with neither set still yields report.tiff.
            String resolvedExtension = TiffCliRunner.normalizeExtension(
                    firstNonEmpty(domain.getExtension(), settings.extension, "tiff"));
            TiffSettings mergedSettings = mergeSettings(domain, settings, resolvedExtension);

            // Both paths derive from the requested output name: /out/report.pdf with extension
            // tiff gives PNG folder /out/report and TIFF /out/report.tiff. The TIFF path matches
            // what convertFolder builds, because mergeSettings clears outputDir, so convertFolder
            // writes next to the PNG folder under the folder's name.
            String filename = stripExtension(request.getOutputPath().getFileName().toString());
            Path outputParent = request.getOutputPath().getParent();
            pngFolder = outputParent != null ? outputParent.resolve(filename) : Paths.get(filename);
            tiffOutput = outputParent != null
                    ? outputParent.resolve(filename + "." + resolvedExtension)
                    : Paths.get(filename + "." + resolvedExtension);

            createDirectory(tiffOutput);

            renderPngs(request, effectiveDataPath, pngFolder, logs);

            // Post-processing failures are only logged; the TIFF is still built from whatever PNGs
            // are in the folder, and any summary the chain returns is merged into the output
            // metadata.
            try {
                PostProcessContext postCtx = new PostProcessContext(
                        config, request, pngFolder, true, executor, logs);
                Map<String, Object> augmentSummary = augmentPipeline.runAll(postCtx);
                context.metadata.putAll(augmentSummary);
            } catch (Exception e) {
                log.warn("Watermark/augment pipeline threw; TIFF generation will continue", e);
            }

            // Success needs both a true result and a file at tiffOutput, so a zero exit that wrote
            // no file at that path still counts as failure.
            if (!tiffRunner.convertFolder(config, request.getConfigPath(), pngFolder,
                    mergedSettings, domain.getBaseline(), logs)
                    || !Files.exists(tiffOutput)) {
                return context.fail("tiff-cli failed; see logs");
            }
            populateOutputs(context, pngFolder, domain, mergedSettings);
            return tiffOutput;
        } finally {
            if (pngFolder != null) {
                try {
                    if (Files.exists(pngFolder) && Files.isDirectory(pngFolder)) {
                        FileUtils.deleteRecursively(pngFolder);
                    }
                } catch (Exception e) {
                    log.warn("Failed to clean up PNG folder: " + pngFolder, e);
                }
            }
            // Only a data file that differs from the request's own is deleted, so the caller's
            // input file is left alone.
            if (effectiveDataPath != null && !effectiveDataPath.equals(request.getDataPath())) {
                try {
                    Files.deleteIfExists(effectiveDataPath);
                } catch (IOException ignored) {
                    // best-effort cleanup
                }
            }
        }
    }

    private void renderPngs(GenerationRequest request, Path effectiveDataPath, Path pngFolder, List<String> logs) throws Exception {
        // The script receives a sibling path named "<folder>.png", yet the check below requires
        // the folder itself to exist afterwards, and convertFolder later reads the pages from that
        // folder.
        Path pngFile = pngFolder.getParent() != null
                ? pngFolder.getParent().resolve(pngFolder.getFileName().toString() + ".png")
                : Paths.get(pngFolder.getFileName().toString() + ".png");
        Path nodeScript = config.getNodeRuntime().getRuntimePath().resolve("templateToImage.js");
        if (!Files.exists(nodeScript)) {
            throw new IllegalStateException("Node.js script not found: " + nodeScript);
        }
        // Arguments are positional: data, template, PNG path, config, then the literal format PNG.
        List<String> nodeCommand = Arrays.asList(
                getNodePath(), nodeScript.toString(),
                effectiveDataPath.toString(), request.getTemplatePath().toString(),
                pngFile.toString(), request.getConfigPath().toString(), "PNG");

        // Output and error lines are logged before the exit code is checked, so a failed render's
        // messages still reach the logs.
        ProcessExecutor.ProcessResult nodeResult = executor.execute(nodeCommand, getEnvironment(), getTimeoutMillis());
        if (nodeResult.getOutput() != null) logs.addAll(nodeResult.getOutput());
        if (nodeResult.getErrors() != null) logs.addAll(nodeResult.getErrors());
        if (nodeResult.getExitCode() != 0) {
            throw new IOException("templateToImage.js exited with code " + nodeResult.getExitCode());
        }
        if (!Files.exists(pngFolder) || !Files.isDirectory(pngFolder)) {
            throw new IOException("PNG folder not created at expected location: " + pngFolder);
        }
    }

    /**
     * Enabled is forced to true and outputDir to empty; each numeric or text setting takes the
     * data JSON's value first, then the config's, then a fixed default.
     */
    private static TiffSettings mergeSettings(TiffMetaDomain domain, TiffSettings configSettings, String extension) {
        return new TiffSettings(
                true,
                "",
                firstPositive(domain.getDpi(), configSettings.dpi, 600),
                firstNonEmpty(domain.getCompression(), configSettings.compression, "lzw"),
                firstNonEmpty(domain.getPhotometric(), configSettings.photometric, "grayscale"),
                firstPositive(domain.getBitDepth(), configSettings.bitDepth, 8),
                extension);
    }

    /**
     * Zero or negative counts as unset: domain dpi null with config dpi 300 gives 300, and when
     * both are 0 the result is 600.
     */
    private static int firstPositive(Integer primary, int secondary, int fallback) {
        if (primary != null && primary > 0) return primary;
        if (secondary > 0) return secondary;
        return fallback;
    }

    private static String firstNonEmpty(String primary, String secondary, String fallback) {
        if (primary != null && !primary.isEmpty()) return primary;
        if (secondary != null && !secondary.isEmpty()) return secondary;
        return fallback;
    }

    private static String stripExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        return lastDot >= 0 ? filename.substring(0, lastDot) : filename;
    }

    /**
     * Throws before anything is created, so the finally block in produceOutput has nothing to
     * delete.
     */
    private void validateInputs(GenerationRequest request) {
        if (!Files.exists(request.getTemplatePath())) {
            throw new IllegalArgumentException("Template file does not exist: " + request.getTemplatePath());
        }
        if (!Files.exists(request.getDataPath())) {
            throw new IllegalArgumentException("Data file does not exist: " + request.getDataPath());
        }
        if (!Files.exists(request.getConfigPath())) {
            throw new IllegalArgumentException("Config file does not exist: " + request.getConfigPath());
        }
    }

    private static void createDirectory(Path outputPath) throws IOException {
        Path outputDir = outputPath.getParent();
        if (outputDir != null && !Files.exists(outputDir)) {
            Files.createDirectories(outputDir);
        }
    }

    /**
     * Records the merged settings that were passed to tiff-cli; title, author and subject are
     * added only when non-empty.
     */
    private void populateOutputs(ExecutionContext context, Path pngFolder, TiffMetaDomain domain, TiffSettings settings) {
        context.metadata.put("pngFolder", pngFolder.toString());
        context.metadata.put("dpi", settings.dpi);
        context.metadata.put("compression", settings.compression);
        context.metadata.put("photometric", settings.photometric);
        context.metadata.put("bitDepth", settings.bitDepth);
        if (!domain.getTitle().isEmpty()) context.metadata.put("title", domain.getTitle());
        if (!domain.getAuthor().isEmpty()) context.metadata.put("author", domain.getAuthor());
        if (!domain.getSubject().isEmpty()) context.metadata.put("subject", domain.getSubject());
    }
}
