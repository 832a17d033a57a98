/*
 * Turns file paths and an output format into a GenerationRequest, checks it, hands it to
 * DocumentGenerationService and reports the outcome as a boolean plus console messages. Every
 * format-named overload funnels into generateDocument. Overloads without a template pass null and
 * are checked by the local validateRequest; all other requests go through RequestValidator.
 * Readiness checks look for scripts under the node runtime directory and run the tts command. main
 * parses positional arguments, builds a default config from the JAR location (falling back to
 * RuntimeSetup), checks readiness and exits with 0 on success or 1 on failure.
 */
package com.evnetia.gritmold;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.NodeRuntimeConfig;
import com.evnetia.gritmold.config.OutputConfig;
import com.evnetia.gritmold.config.ProcessingConfig;
import com.evnetia.gritmold.config.PythonRuntimeConfig;
import com.evnetia.gritmold.core.service.ProcessRunner;
import com.evnetia.gritmold.core.service.DocumentGenerationService;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationRequest.OutputFormat;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.util.ExecutablePaths;
import com.evnetia.gritmold.util.PreflightDoctor;
import com.evnetia.gritmold.util.RuntimeSetup;
import com.evnetia.gritmold.util.RequestValidator;
import com.evnetia.gritmold.util.RequestValidator.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Main entry point for GritMold processing operations.
* <p>
* Handles PDF/image generation and text-to-speech operations.
*/
public class GritMoldCore {
    
    private static final Logger logger = LoggerFactory.getLogger(GritMoldCore.class);
    
    /**
     * Built once in the constructor from the same config; every generation call and
     * getSupportedFormats delegate to this one instance.
     */
    private final DocumentGenerationService processor;
    private final GritMoldConfig config;
    
    /**
     * Resolves runtime paths relative to the JAR through createDefaultConfig, which may call
     * RuntimeSetup to provide missing node or python runtimes before any generation happens.
     */
    public GritMoldCore() {
        this(createDefaultConfig());
    }
    
    public GritMoldCore(GritMoldConfig config) {
        this.config = config;
        this.processor = new DocumentGenerationService(config);
        // This log call dereferences the node and python runtime sub-configs, so the config and
        // both of those must be non-null or construction fails.
        logger.info("GritMoldCore initialized with node runtime: {}, python runtime: {}", 
            config.getNodeRuntime().getRuntimePath(), config.getPythonRuntime().getRuntimePath());
    }
    
    // ========== PDF/Image Generation Methods ==========
    
    public boolean generatePdf(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.PDF, additionalData, processId);
    }
    
    public boolean generatePdf(String templatePath, String dataPath, String outputPath, String processId) {
        // Each short overload passes a fresh empty map, so generateDocument's putAll adds nothing
        // and no shared map is reused between calls.
        return generatePdf(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateImage(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.PNG, additionalData, processId);
    }
    
    public boolean generateImage(String templatePath, String dataPath, String outputPath, String processId) {
        return generateImage(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateJpegImage(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.JPEG, additionalData, processId);
    }
    
    public boolean generateJpegImage(String templatePath, String dataPath, String outputPath, String processId) {
        return generateJpegImage(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    // ========== TTS Voice Generation Methods ==========
    
    public boolean generateVoice(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // Uses the AUDIO format with a template; because a template is present, validation goes
        // through RequestValidator rather than the data-only check.
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.AUDIO, additionalData, processId);
    }
    
    public boolean generateVoice(String templatePath, String dataPath, String outputPath, String processId) {
        return generateVoice(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateVoice(String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // Passing a null template makes validateForFormat choose validateRequest, which only
        // checks the data file, output parent and format.
        return generateDocument(null, dataPath, outputPath, OutputFormat.AUDIO, additionalData, processId);
    }
    
    public boolean generateVoice(String dataPath, String outputPath, String processId) {
        return generateVoice(dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateWav(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // There is no separate WAV format here; this is an alias that ends up as an AUDIO request.
        return generateVoice(templatePath, dataPath, outputPath, additionalData, processId);
    }
    
    public boolean generateWav(String templatePath, String dataPath, String outputPath, String processId) {
        return generateWav(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    // ========== Text Generation Methods ==========
    
    public boolean generateText(String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // TEXT with a null template, so only the data-only checks in validateRequest apply.
        return generateDocument(null, dataPath, outputPath, OutputFormat.TEXT, additionalData, processId);
    }
    
    public boolean generateText(String dataPath, String outputPath, String processId) {
        return generateText(dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateFingerprint(String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // FINGERPRINT is treated like TEXT and AUDIO: no template, data-only validation.
        return generateDocument(null, dataPath, outputPath, OutputFormat.FINGERPRINT, additionalData, processId);
    }
    
    public boolean generateFingerprint(String dataPath, String outputPath, String processId) {
        return generateFingerprint(dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateTiff(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        // TIFF, like EML and MSG below, always carries a template and is validated by
        // RequestValidator.validate.
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.TIFF, additionalData, processId);
    }
    
    public boolean generateTiff(String templatePath, String dataPath, String outputPath, String processId) {
        return generateTiff(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateEml(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.EML, additionalData, processId);
    }
    
    public boolean generateEml(String templatePath, String dataPath, String outputPath, String processId) {
        return generateEml(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    public boolean generateMsg(String templatePath, String dataPath, String outputPath, Map<String, Object> additionalData, String processId) {
        return generateDocument(templatePath, dataPath, outputPath, OutputFormat.MSG, additionalData, processId);
    }
    
    public boolean generateMsg(String templatePath, String dataPath, String outputPath, String processId) {
        return generateMsg(templatePath, dataPath, outputPath, new HashMap<>(), processId);
    }
    
    // ========== Core Generation Method ==========
    
    /**
     * Generates a document.
     * 
     * @param templatePath path to template file
     * @param dataPath path to data JSON file
     * @param outputPath path for generated output
     * @param outputFormat desired output format
     * @param additionalData additional data to pass to processing
     * @param processId process identifier for logging
     * @return true if generation succeeded, false otherwise
     */
    public boolean generateDocument(String templatePath, String dataPath, String outputPath,
                                   OutputFormat outputFormat, Map<String, Object> additionalData,
                                   String processId) {
        // The whole body sits in one try, so any exception, such as the NullPointerException
        // Paths.get throws for a null dataPath or an InvalidPathException for a malformed path,
        // turns into a false return rather than propagating.
        try {
            logger.info("Starting document generation: {} -> {}", 
                templatePath != null ? templatePath : "data-only", outputPath);
            
            // Create basic request
            Path templatePathObj = templatePath != null ? Paths.get(templatePath) : null;
            // Only the output path is made absolute; template and data paths stay as given. The
            // fourth argument falls back to the data path when no template is supplied, e.g. null
            // template and "voice.json" gives Paths.get("voice.json") there.
            GenerationRequest request = new GenerationRequest(
                templatePathObj,
                Paths.get(dataPath),
                Paths.get(outputPath).toAbsolutePath(),
                templatePathObj != null ? templatePathObj : Paths.get(dataPath),
                outputFormat,
                new HashMap<>(),
                processId
            );
            // A null additionalData is allowed and simply skipped; getConfiguration must return a
            // mutable map for putAll, and caller keys overwrite any entry already present under
            // the same key.
            if (additionalData != null) {
                request.getConfiguration().putAll(additionalData);
            }
            
            // Validate with RequestValidator for format-specific rules
            ValidationResult validation = validateForFormat(request, outputFormat);
            
            // A failed validation stops here with false, so the generator is never invoked for a
            // request with errors; the summary goes to both the log and stderr.
            if (!validation.isValid()) {
                logger.error("Validation failed: {}", validation.getErrorSummary());
                System.err.println("Validation Error: " + validation.getErrorSummary());
                return false;
            }
            
            // Warnings never block generation; they are only reported.
            if (validation.hasWarnings()) {
                logger.warn("Validation warnings: {}", validation.getWarningSummary());
                System.out.println("Warning: " + validation.getWarningSummary());
            }
            
            // Process the document
            GenerationResult result = processor.generate(request);
            
            // Success is decided solely by the result flag from the service, not by checking the
            // output file here.
            if (result.isSuccess()) {
                logger.info("Document generated successfully: {}", result.getOutputPath());
                System.out.println("Process executed successfully, output file generated at " + result.getOutputPath());
                
                // Log metadata for successful generations
                if (result.getMetadata() != null) {
                    // Metadata is optional; when present it is logged at debug level only, so it
                    // is invisible at the default info level.
                    logger.debug("Generation metadata: generator={}, size={} bytes, time={}ms",
                            result.getMetadata().getGeneratorType(),
                            result.getMetadata().getOutputSize(),
                            result.getMetadata().getProcessingTimeMs());
                    
                    // Show additional info for audio generation
                    if (outputFormat == OutputFormat.AUDIO) {
                        // Only audio results print the extra info, and each of the two keys is
                        // printed only if the generator put it in the map.
                        var info = result.getMetadata().getAdditionalInfo();
                        if (info.containsKey("textLength")) {
                            System.out.println("Text processed: " + info.get("textLength") + " characters");
                        }
                        if (info.containsKey("modelName")) {
                            System.out.println("TTS Model used: " + info.get("modelName"));
                        }
                    }
                }
                return true;
            } else {
                // On failure the error message and every collected log line are written to stderr,
                // each log indented by two spaces.
                logger.error("Document generation failed: {}", result.getErrorMessage());
                System.err.println("Error: " + result.getErrorMessage());
                if (!result.getLogs().isEmpty()) {
                    System.err.println("Logs:");
                    for (String log : result.getLogs()) {
                        System.err.println("  " + log);
                    }
                }
                
                // Additional troubleshooting for voice generation
                if (outputFormat == OutputFormat.AUDIO && result.getErrorMessage().toLowerCase().contains("tts")) {
                    // These hints appear only for AUDIO when the error message contains "tts" in
                    // any case, e.g. "TTS model not loaded" matches while "timeout exceeded" does
                    // not.
                    System.err.println("\nVoice Generation Troubleshooting:");
                    System.err.println("\u2022 Ensure TTS library is installed: pip install TTS");
                    System.err.println("\u2022 Check Python environment path in configuration");
                    System.err.println("\u2022 Verify JSON data contains 'text' or 'content' fields");
                    System.err.println("\u2022 Try increasing timeout in configuration");
                }
                
                return false;
            }
            
        } catch (Exception e) {
            // Catches everything, including runtime exceptions from the service, logs it with the
            // stack trace and reports false.
            logger.error("Unexpected error during document generation", e);
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Validates request using appropriate validator based on output format.
     * Uses RequestValidator.validate() for template formats, validateRequest() for data-only formats.
     */
    private ValidationResult validateForFormat(GenerationRequest request, OutputFormat outputFormat) {
        // Data-only formats don't require a template
        if (outputFormat == OutputFormat.AUDIO || 
            outputFormat == OutputFormat.FINGERPRINT || 
            outputFormat == OutputFormat.TEXT) {
            
            // Only do basic validation for data-only formats if template is null
            if (request.getTemplatePath() == null) {
                // Reached only for AUDIO, FINGERPRINT or TEXT with a null template. AUDIO with a
                // template, or PDF with a null template, falls through to
                // RequestValidator.validate instead.
                return validateRequest(request);
            }
        }
        
        // Use RequestValidator for template-based formats
        return RequestValidator.validate(request);
    }
    
    /**
     * Simple validation for data-only generation (no template required).
     */
    private ValidationResult validateRequest(GenerationRequest request) {
        // All problems are collected rather than stopping at the first, so one call can report a
        // bad data file and a bad output parent together; warnings stay empty in this check.
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        
        // Data path is required
        if (request.getDataPath() == null) {
            // The data checks form one else-if chain, so at most one data error is recorded:
            // missing, then not a regular file (e.g. a directory).
            errors.add("Data path cannot be null");
        } else if (!Files.exists(request.getDataPath())) {
            errors.add("Data file does not exist: " + request.getDataPath());
        } else if (!Files.isRegularFile(request.getDataPath())) {
            errors.add("Data path is not a regular file: " + request.getDataPath());
        }
        
        // Output path is required
        if (request.getOutputPath() == null) {
            errors.add("Output path cannot be null");
        } else {
            // The output path was made absolute in generateDocument, so it normally has a parent.
            Path outputPath = request.getOutputPath();
            Path parent = outputPath.getParent();
            
            // A missing parent directory is not an error here; only a parent that exists as
            // something other than a directory fails, e.g. "/tmp/a.txt/out.wav" where a.txt is a
            // file.
            if (parent != null && Files.exists(parent) && !Files.isDirectory(parent)) {
                errors.add("Output parent path exists but is not a directory: " + parent);
            }
        }
        
        // Output format is required
        if (request.getOutputFormat() == null) {
            errors.add("Output format cannot be null");
        }
        
        // Valid exactly when no error was added; warnings cannot affect this.
        boolean valid = errors.isEmpty();
        return new ValidationResult(valid, errors, warnings);
    }
    
    // ========== Utility Methods ==========
    
    public GritMoldConfig getConfig() {
        // Returns the same instance passed to or built by the constructor.
        return config;
    }
    
    /**
     * Checks if the core system is ready for PDF/image generation.
     */
    public boolean isReady() {
        // Any exception while resolving or probing paths yields false instead of escaping to the
        // caller.
        try {
            Path nodeRuntimePath = config.getNodeRuntime().getRuntimePath();
            Path templateScript = nodeRuntimePath.resolve("templateToPdf.js");
            Path imageScript = nodeRuntimePath.resolve("templateToImage.js");

            // The python paths are looked up only to enrich the warning below; they never affect
            // the returned value.
            Path pythonRuntimePath = config.getPythonRuntime().getRuntimePath();
            Path watermarkScript = pythonRuntimePath.resolve("watermark_cli.py");
            Path pyproject = pythonRuntimePath.resolve("pyproject.toml");

            // Ready requires the node runtime directory and both scripts, templateToPdf.js and
            // templateToImage.js; main applies this check to every format, including audio and
            // text.
            boolean ready = Files.exists(nodeRuntimePath)
                    && Files.exists(templateScript)
                    && Files.exists(imageScript);

            if (!ready) {
                // Logs the existence of each file separately so an operator can see which one is
                // missing.
                logger.warn("System not ready. Node runtime: {} (templateToPdf.js: {}, templateToImage.js: {}). Python runtime (watermarking, optional): {} (cli: {}, pyproject: {})",
                        nodeRuntimePath,
                        Files.exists(templateScript),
                        Files.exists(imageScript),
                        pythonRuntimePath,
                        Files.exists(watermarkScript),
                        Files.exists(pyproject));
            }

            return ready;
        } catch (Exception e) {
            logger.error("Error checking system readiness", e);
            return false;
        }
    }
    
    /**
     * Checks if the TTS command-line tool is available.
     */
    public boolean isTTSReady() {
        try {
            // Runs "tts --help"; exit code 0 means available, and any exception while starting or
            // running the command is reported as not ready.
            ProcessExecutor.ProcessResult result = runTtsCommand("--help");
            return result.getExitCode() == 0;
        } catch (Exception e) {
            logger.debug("TTS not available: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets list of available TTS models.
     */
    public List<String> getAvailableTTSModels() {
        try {
            ProcessExecutor.ProcessResult result = runTtsCommand("--list_models");
            // Each output line of "tts --list_models" becomes one list entry; a nonzero exit or
            // exception gives an empty list, so callers cannot tell a failure from having no
            // models.
            if (result.getExitCode() == 0) {
                return new ArrayList<>(result.getOutput());
            }
            return new ArrayList<>();
        } catch (Exception e) {
            logger.warn("Could not retrieve TTS models", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Invokes the command by the bare name "tts" with a single argument and an empty map, using a
     * new ProcessRunner per call; the configured python runtime path is not involved.
     */
    private ProcessExecutor.ProcessResult runTtsCommand(String argument) {
        List<String> command = new ArrayList<>();
        command.add("tts");
        command.add(argument);
        ProcessRunner runner = new ProcessRunner();
        return runner.execute(command, new HashMap<>());
    }
    
    /**
     * Delegates to the service, so the list reflects its generators rather than the overloads on
     * this class.
     */
    public List<OutputFormat> getSupportedFormats() {
        return processor.getSupportedFormats();
    }
    
    /**
     * Command-line entry point.
     */
    public static void main(String[] args) {
        // "--doctor" is checked before the argument count, so it works alone and exits with the
        // preflight's return code regardless of further arguments.
        if (args.length > 0 && "--doctor".equals(args[0])) {
            System.exit(PreflightDoctor.runPreflight());
        }

        // Positional layout is template, data, output, format, optional JSON config, optional
        // process id; fewer than four arguments prints usage and exits with 1.
        if (args.length < 4) {
            printUsage();
            System.exit(1);
        }

        try {
            String templatePath = args[0];
            String dataPath = args[1];
            String outputPath = args[2];
            String formatStr = args[3];
            // The process id is the sixth argument when given, otherwise the format string itself,
            // e.g. "pdf".
            String processId = args.length > 5 ? args[5] : formatStr;
            
            // Handle null template for voice-only generation
            if ("null".equals(templatePath) || "none".equals(templatePath)) {
                // Only the exact lowercase strings "null" and "none" mean no template; "NULL"
                // would be treated as a file path.
                templatePath = null;
            }
            
            OutputFormat outputFormat;
            try {
                // Special handling for 'wav' as alias for 'audio'
                if ("wav".equalsIgnoreCase(formatStr)) {
                    // "wav" in any case is mapped to AUDIO before fromString is consulted.
                    outputFormat = OutputFormat.AUDIO;
                } else {
                    outputFormat = OutputFormat.fromString(formatStr);
                }
            } catch (IllegalArgumentException e) {
                System.err.println("Invalid format: " + formatStr);
                System.err.println("Supported formats: pdf, png, jpeg, wav, audio");
                System.exit(1);
                // The return after System.exit lets the compiler see outputFormat as definitely
                // assigned below.
                return;
            }
            
            Map<String, Object> additionalData = new HashMap<>();
            if (args.length > 4) {
                try {
                    // Parses the fifth argument as a JSON object; nested objects and arrays come
                    // back as maps and lists, and a parse failure exits with 1.
                    additionalData = new JSONObject(args[4]).toMap();
                } catch (Exception e) {
                    System.err.println("Invalid JSON configuration: " + e.getMessage());
                    System.exit(1);
                }
            }
            
            // Uses the JAR-relative default config, which may trigger RuntimeSetup if the bundled
            // runtimes are missing.
            GritMoldCore core = new GritMoldCore();
            
            // Generation is refused when the node scripts are missing, even for data-only formats.
            if (!core.isReady()) {
                System.err.println("System is not ready. Please ensure node_runtime directory exists with required scripts.");
                System.exit(1);
            }
            
            // Check TTS if requested
            if (outputFormat == OutputFormat.AUDIO) {
                // A missing TTS tool only warns; generation is still attempted and may fail later.
                if (!core.isTTSReady()) {
                    System.err.println("Warning: TTS system not available. Voice generation may fail.");
                    System.err.println("Please install TTS library: pip install TTS");
                }
            }
            
            boolean success = core.generateDocument(templatePath, dataPath, outputPath, outputFormat, additionalData, processId);
            // The generation result maps directly to the exit status: 0 on success, 1 on failure.
            System.exit(success ? 0 : 1);
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Printed to stdout when arguments are too few; main still exits with 1 afterwards.
     */
    private static void printUsage() {
        System.out.println("GritMold Core v2.0.0 - Template Processing Framework with Voice Generation");
        System.out.println("========================================================================");
        System.out.println();
        System.out.println("Usage:");
        System.out.println("  java -cp gritmold-core.jar com.evnetia.gritmold.GritMoldCore <template> <data> <output> <format> [config]");
        System.out.println();
        System.out.println("Arguments:");
        System.out.println("  template    Path to template file (use 'null' for voice-only generation)");
        System.out.println("  data        Path to JSON data file");
        System.out.println("  output      Output file path");
        System.out.println("  format      Output format: pdf, png, jpeg, wav, audio");
        System.out.println("  config      Optional JSON configuration string");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  PDF Generation:");
        System.out.println("    java -cp gritmold-core.jar com.evnetia.gritmold.GritMoldCore template.ejs data.json output.pdf pdf");
        System.out.println();
        System.out.println("  Image Generation:");
        System.out.println("    java -cp gritmold-core.jar com.evnetia.gritmold.GritMoldCore template.ejs data.json image.png png '{\"width\":800,\"height\":600}'");
        System.out.println();
        System.out.println("  Voice Generation with Template:");
        System.out.println("    java -cp gritmold-core.jar com.evnetia.gritmold.GritMoldCore template.txt data.json speech.wav wav '{\"languageIdx\":\"en\"}'");
        System.out.println();
        System.out.println("  Voice Generation (Data Only):");
        System.out.println("    java -cp gritmold-core.jar com.evnetia.gritmold.GritMoldCore null voice-data.json speech.wav audio '{\"pythonEnvPath\":\"/path/to/tts-env\"}'");
        System.out.println();
        System.out.println("Supported Formats:");
        System.out.println("  pdf    - PDF documents via Puppeteer");
        System.out.println("  png    - PNG images via Puppeteer");
        System.out.println("  jpeg   - JPEG images via Puppeteer");
        System.out.println("  wav    - WAV audio files via TTS (alias for audio)");
        System.out.println("  audio  - Audio files via TTS");
        System.out.println();
        System.out.println("Voice Generation Configuration:");
        System.out.println("  pythonEnvPath   - Path to Python/TTS environment");
        System.out.println("  modelName       - TTS model to use");
        System.out.println("  languageIdx     - Language code (en, es, fr, etc.)");
        System.out.println("  speakerWav      - Speaker reference audio file");
        System.out.println("  timeout         - Processing timeout in milliseconds");
        System.out.println("  enableGpu       - Enable GPU acceleration (true/false)");
    }
    
    /**
     * Builds the default configuration from JAR-relative runtime paths.
     */
    private static GritMoldConfig createDefaultConfig() {
        // Read before the try so the same override is still applied in the fallback path of the
        // catch block.
        Path pythonOverride = ExecutablePaths.getPythonRuntime();
        try {
            Path jarDir = locateJarDirectory();
            // Runtimes are expected in directories named node_runtime and python_runtime beside
            // the JAR.
            Path nodeRuntimePath = jarDir.resolve("node_runtime");
            Path pythonRuntimePath = (pythonOverride != null)
                ? pythonOverride
                : jarDir.resolve("python_runtime");

            // If the bundled node runtime lacks templateToPdf.js, RuntimeSetup supplies the path
            // to use instead.
            if (!Files.exists(nodeRuntimePath.resolve("templateToPdf.js"))) {
                nodeRuntimePath = RuntimeSetup.ensureNodeRuntime();
            }
            // An explicit python override is used as-is, even without pyproject.toml; only the
            // JAR-relative default is replaced by RuntimeSetup when that file is missing.
            if (pythonOverride == null
                && !Files.exists(pythonRuntimePath.resolve("pyproject.toml"))) {
                pythonRuntimePath = RuntimeSetup.ensurePythonRuntime();
            }

            logger.debug("Node runtime path: {}", nodeRuntimePath);
            logger.debug("Python runtime path: {}", pythonRuntimePath);

            // Media assets are passed as null; output goes to an "output" directory beside the
            // JAR.
            return new GritMoldConfig(
                    new NodeRuntimeConfig(nodeRuntimePath),
                    new PythonRuntimeConfig(pythonRuntimePath),
                    null,
                    new ProcessingConfig(3000000L, true),
                    new OutputConfig(jarDir.resolve("output"), true)
            );
        } catch (Exception e) {
            // Any failure, including one from RuntimeSetup, falls back to
            // GritMoldConfig.defaultConfig with only the python override applied on top.
            logger.warn("Could not determine JAR directory, using current directory", e);
            return withPythonPath(GritMoldConfig.defaultConfig(), pythonOverride);
        }
    }

    private static GritMoldConfig withPythonPath(GritMoldConfig config, Path pythonPath) {
        // With no override the given config is returned unchanged; otherwise every part except the
        // python runtime is carried over.
        if (pythonPath == null) {
            return config;
        }
        return new GritMoldConfig(
                config.getNodeRuntime(),
                new PythonRuntimeConfig(pythonPath),
                config.getMediaAssets(),
                config.getProcessing(),
                config.getOutput()
        );
    }
    
    private static Path locateJarDirectory() throws URISyntaxException, IOException {
        // The code source location is where this class was loaded from; getCodeSource can be null,
        // and the resulting exception is handled by createDefaultConfig's catch.
        File location = new File(GritMoldCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // When loaded from a JAR the location is a file and its parent directory is used; when
        // loaded from a class directory the current working directory is used instead of that
        // directory.
        if (location.isFile()) {
            return location.getParentFile().toPath();
        }
        return Paths.get("").toAbsolutePath();
    }
}
