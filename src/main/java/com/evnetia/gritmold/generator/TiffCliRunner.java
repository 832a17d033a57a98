/*
 * Turns PNG or JPEG images into a TIFF by launching the python_runtime's tiff-cli as a subprocess.
 * readSettings pulls the tiff section of a JSON config into a TiffSettings. convertSingle or
 * convertFolder pick the input list and output path and hand them to runTiffCli. runTiffCli checks
 * the runtime, creates the output folder, writes optional baseline metadata to a temporary JSON
 * file, builds the argv with buildCommand, runs it, deletes the temporary files and copies the
 * subprocess output into the caller's log list. Each run gets a numbered id from a counter shared
 * by all instances, and its outcome is recorded under that id with AugmentStatusTracker.
 */
package com.evnetia.gritmold.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.TiffBaselineMetadata;
import com.evnetia.gritmold.core.model.TiffSettings;
import com.evnetia.gritmold.core.service.ProcessRunner;
import com.evnetia.gritmold.util.RuntimeSetup;
import com.evnetia.gritmold.util.VenvPaths;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes {@code tiff-cli} from the {@code python_runtime} for PNG/JPEG-to-TIFF conversion.
 *
 * <p>Argv shape:
 * <pre>
 * tiff-cli --output PATH --dpi N --compression C --photometric P --bit-depth N
 *          [--baseline-json PATH]
 *          --input file1.png [file2.png ...]
 * </pre>
 *
 * <p>When {@code outputDir} is set, the TIFF is written there (relative paths are
 * resolved against the input's parent folder); otherwise next to the input.
 */
public class TiffCliRunner {
    private static final Logger LOG = LoggerFactory.getLogger(TiffCliRunner.class);
    /**
     * Static, so run numbers keep rising across every instance in the process; incrementAndGet
     * makes the first run "[TIFF #1]" and gives distinct ids when threads convert at once.
     */
    private static final AtomicInteger runCounter = new AtomicInteger(0);

    private final ObjectMapper configReader;
    /**
     * Created as a ProcessRunner in the constructor; runTiffCli calls it with an empty environment
     * map.
     */
    private final ProcessExecutor processExecutor;

    public TiffCliRunner() {
        this.configReader = new ObjectMapper();
        this.processExecutor = new ProcessRunner();
    }

    /** Read tiff settings from the config file's {@code tiff} section. Returns defaults when missing. */
    public TiffSettings readSettings(Path configFile) {
        // Returned when there is no config, no tiff section, or reading fails; enabled is false
        // here, so TIFF output stays off in each of those cases.
        TiffSettings defaults = new TiffSettings(
                false,
                "",
                600,
                "lzw",
                "grayscale",
                8,
                "tiff"
        );
        if (configFile == null) {
            return defaults;
        }
        try {
            JsonNode root = configReader.readTree(configFile.toFile());
            // path never returns null, so a missing section shows up as a missing node rather than
            // a NullPointerException.
            JsonNode tiff = root.path("tiff");
            if (tiff.isMissingNode()) {
                return defaults;
            }
            // Each absent field falls back to the same value as the defaults, and the extension is
            // normalized so anything other than tif or tiff becomes tiff.
            return new TiffSettings(
                    tiff.path("enabled").asBoolean(false),
                    tiff.path("outputDir").asText(""),
                    tiff.path("dpi").asInt(600),
                    tiff.path("compression").asText("lzw"),
                    tiff.path("photometric").asText("grayscale"),
                    tiff.path("bitDepth").asInt(8),
                    normalizeExtension(tiff.path("extension").asText("tiff"))
            );
        } catch (Exception e) {
            // Any failure, including an unreadable or malformed file, is logged and answered with
            // defaults rather than thrown.
            LOG.warn("TIFF: could not read settings from {}; TIFF output stays off", configFile, e);
            return defaults;
        }
    }

    /**
     * Convert one image to a TIFF in the output folder, named after the input
     * file without its extension.
     */
    public boolean convertSingle(
            GritMoldConfig config,
            Path configPath,
            Path inputPng,
            TiffSettings settings,
            TiffBaselineMetadata metadata,
            List<String> logs
    ) {
        // The output name is the input name without its last extension plus the normalized
        // extension; a parent of /scans with outputDir "out" and input page_3.png gives
        // /scans/out/page_3.tiff.
        Path outputTiff = resolveOutputDir(inputPng.getParent(), settings.outputDir)
                .resolve(stripExtension(inputPng.getFileName().toString()) + "." + normalizeExtension(settings.extension));
        return runTiffCli(config, configPath, Collections.singletonList(inputPng), outputTiff, settings, metadata, logs);
    }

    /**
     * Convert a folder of PNGs into one multi-page {@code .tiff} at
     * {@code outputDir/<folderName>.tiff}.
     */
    public boolean convertFolder(
            GritMoldConfig config,
            Path configPath,
            Path pngFolder,
            TiffSettings settings,
            TiffBaselineMetadata metadata,
            List<String> logs
    ) {
        List<Path> images;
        // Files.list is closed by try-with-resources so the directory handle is released; only
        // regular files ending in png, jpg or jpeg are kept, ordered by their first number.
        try (Stream<Path> stream = Files.list(pngFolder)) {
            images = stream
                    .filter(Files::isRegularFile)
                    .filter(TiffCliRunner::isImageFile)
                    .sorted(TiffCliRunner::comparePngNames)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOG.warn("TIFF: failed to list image folder {}", pngFolder, e);
            return false;
        }
        // An empty folder is reported as a failure before any subprocess or temporary file is
        // created.
        if (images.isEmpty()) {
            LOG.warn("TIFF: no PNG/JPEG files in {}", pngFolder);
            return false;
        }
        // One multi-page file named after the folder sits beside it (or in outputDir): folder
        // /jobs/report gives /jobs/report.tiff when outputDir is empty.
        Path outputTiff = resolveOutputDir(pngFolder.getParent(), settings.outputDir)
                .resolve(pngFolder.getFileName().toString() + "." + normalizeExtension(settings.extension));
        return runTiffCli(config, configPath, images, outputTiff, settings, metadata, logs);
    }

    /**
     * Returns true only when the subprocess exits with code 0; every failure path records "failed"
     * under the run id and returns false, and subprocess output reaches logs only after the
     * process has finished.
     */
    boolean runTiffCli(
            GritMoldConfig config,
            Path configPath,
            List<Path> inputs,
            Path outputTiff,
            TiffSettings settings,
            TiffBaselineMetadata metadata,
            List<String> logs
    ) {
        String runId = "[TIFF #" + runCounter.incrementAndGet() + "]";

        Path runtimePath = config.getPythonRuntime().getRuntimePath();
        // Checked before anything is written, so a missing runtime leaves no temporary files
        // behind.
        if (!Files.exists(runtimePath)) {
            return recordFailure(runId, logs, "python_runtime not found: " + runtimePath);
        }

        try {
            Path outParent = outputTiff.getParent();
            // getParent is null for a bare file name; then the working directory is used and
            // nothing is created.
            if (outParent != null && !Files.exists(outParent)) {
                Files.createDirectories(outParent);
            }
        } catch (IOException e) {
            return recordFailure(runId, logs, "failed to create output folder for " + outputTiff + ": " + e.getMessage());
        }

        // Temporary file passed to the runtime's Python; removed after the run.
        Path extractedMain = RuntimeSetup.extractPythonBundle(runtimePath);
        // Null when there is no metadata or it could not be written, which drops the
        // --baseline-json option.
        Path baselineFile = writeBaselineFile(metadata);

        List<String> cmd = buildCommand(runtimePath, extractedMain, outputTiff, inputs, settings, baselineFile);
        LOG.info("Producing .tiff at {}", outputTiff);

        ProcessExecutor.ProcessResult result;
        try {
            result = processExecutor.execute(cmd, new HashMap<>());
        } catch (Exception e) {
            logs.add("tiff-cli subprocess threw: " + e);
            LOG.warn("TIFF: subprocess failed", e);
            AugmentStatusTracker.recordStatus(runId, "failed");
            return false;
        } finally {
            if (extractedMain != null) {
                try { Files.deleteIfExists(extractedMain); } catch (IOException ignored) { }
            }
            if (baselineFile != null) {
                try { Files.deleteIfExists(baselineFile); } catch (IOException ignored) { }
            }
        }
        // Output lines are added before error lines, so the two streams are not interleaved in
        // logs.
        if (result.getOutput() != null) {
            logs.addAll(result.getOutput());
        }
        if (result.getErrors() != null) {
            logs.addAll(result.getErrors());
        }
        if (result.getExitCode() != 0) {
            LOG.warn("TIFF: tiff-cli exited with code {}", result.getExitCode());
            AugmentStatusTracker.recordStatus(runId, "failed");
            return false;
        }
        AugmentStatusTracker.recordStatus(runId, "generated");
        return true;
    }

    /**
     * Starts with one of two launchers, then appends options in a fixed order with --input last,
     * followed by each input path in list order.
     */
    private List<String> buildCommand(
            Path runtimePath,
            Path extractedMain,
            Path outputTiff,
            List<Path> inputs,
            TiffSettings settings,
            Path baselineFile
    ) {
        List<String> cmd = new ArrayList<>();
        Path venvPython = VenvPaths.venvPython(runtimePath);
        // The venv interpreter runs the extracted script directly only when both exist; otherwise
        // uv runs tiff-cli from the runtime directory.
        if (extractedMain != null && Files.exists(venvPython)) {
            cmd.addAll(Arrays.asList(venvPython.toString(), extractedMain.toString(), "tiff-cli"));
        } else {
            cmd.addAll(Arrays.asList(RuntimeSetup.resolveExecutable("uv"),
                    "run", "--directory", runtimePath.toString(), "tiff-cli"));
        }
        cmd.add("--output");
        cmd.add(outputTiff.toString());
        cmd.add("--dpi");
        cmd.add(Integer.toString(settings.dpi));
        cmd.add("--compression");
        // Null or empty compression and photometric fall back to lzw and grayscale, and a bit
        // depth of zero or less becomes 8, so these options never carry an empty or non-positive
        // value.
        cmd.add(orDefault(settings.compression, "lzw"));
        cmd.add("--photometric");
        cmd.add(orDefault(settings.photometric, "grayscale"));
        cmd.add("--bit-depth");
        cmd.add(Integer.toString(settings.bitDepth > 0 ? settings.bitDepth : 8));
        if (baselineFile != null) {
            cmd.add("--baseline-json");
            cmd.add(baselineFile.toString());
        }
        cmd.add("--input");
        for (Path input : inputs) {
            cmd.add(input.toString());
        }
        return cmd;
    }

    /**
     * Writes the metadata as UTF-8 JSON to a new temporary file that runTiffCli deletes after the
     * run.
     */
    private static Path writeBaselineFile(TiffBaselineMetadata metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return null;
        }
        try {
            Path temp = Files.createTempFile("gritmold-tiff-baseline-", ".json");
            Files.write(temp, metadata.toJsonString().getBytes(StandardCharsets.UTF_8));
            return temp;
        } catch (IOException e) {
            LOG.warn("Failed to write baseline temp file; metadata will be skipped", e);
            return null;
        }
    }

    /**
     * A relative outputDir is resolved against the parent and normalized, so parent /data/in with
     * "../tiff" gives /data/tiff; an absolute outputDir is used as given and an empty one keeps
     * the parent.
     */
    private static Path resolveOutputDir(Path parent, String outputDir) {
        Path base = parent != null ? parent : Paths.get("");
        if (outputDir == null || outputDir.isEmpty()) {
            return base;
        }
        Path configured = Paths.get(outputDir);
        return configured.isAbsolute() ? configured : base.resolve(outputDir).normalize();
    }

    /**
     * Only the last dot counts: "a.b.png" becomes "a.b", and a name without a dot is returned
     * unchanged.
     */
    private static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }

    /** Sort numerically by the first digits embedded in the filename (page_1.png -> 1). */
    private static int comparePngNames(Path a, Path b) {
        // Numbers are compared as BigInteger so long digit runs cannot overflow; page_2.png sorts
        // before page_10.png though it is larger as text, names without digits count as 0, and
        // equal numbers fall back to comparing full names.
        String an = a.getFileName().toString();
        String bn = b.getFileName().toString();
        Pattern p = Pattern.compile("(\\d+)");
        Matcher ma = p.matcher(an);
        Matcher mb = p.matcher(bn);
        BigInteger av = ma.find() ? new BigInteger(ma.group(1)) : BigInteger.ZERO;
        BigInteger bv = mb.find() ? new BigInteger(mb.group(1)) : BigInteger.ZERO;
        if (!av.equals(bv)) return av.compareTo(bv);
        return an.compareTo(bn);
    }

    private static boolean isImageFile(Path path) {
        // Lowercasing first lets PAGE_1.PNG and photo.JPG match too.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private static String orDefault(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    /**
     * Trims, lowercases and drops one leading dot: ".TIF" becomes "tif", while null, "png" or ""
     * become "tiff", so the result is always tif or tiff.
     */
    static String normalizeExtension(String extension) {
        if (extension == null) {
            return "tiff";
        }
        String cleaned = extension.trim().toLowerCase();
        if (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        if (!"tif".equals(cleaned) && !"tiff".equals(cleaned)) {
            return "tiff";
        }
        return cleaned;
    }

    /**
     * Shared failure path for checks before the subprocess starts; it always returns false so
     * callers can return its result directly.
     */
    private boolean recordFailure(String runId, List<String> logs, String message) {
        logs.add(message);
        LOG.warn("TIFF: {}", message);
        AugmentStatusTracker.recordStatus(runId, "failed");
        return false;
    }
}
