/*
 * Turns text into an audio file by running a text-to-speech command line as a subprocess.
 * produceOutput reads speech settings from the request's configuration map into a VoiceConfig. It
 * takes the text from the data JSON, or else fills the template with the data, then builds the
 * argv and environment with buildTtsCommand and runs them through the inherited executor. The run
 * counts as successful only when the command exits with 0 and the output file exists; the chosen
 * settings and text length then go into the context metadata.
 */
package com.evnetia.gritmold.generator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.VoiceConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.util.JsonFiles;
import com.evnetia.gritmold.util.VenvPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates audio (speech) output from text data and templates.
 */
public class VoiceDocumentGenerator extends AbstractDocumentGenerator {
    /**
     * Used only to convert the configuration map into a VoiceConfig.
     */
    private final ObjectMapper configReader;

    public VoiceDocumentGenerator(GritMoldConfig config) {
        super(config);
        this.configReader = new ObjectMapper();
    }

    /**
     * Creates a generator that runs its commands through the given {@link ProcessExecutor}.
     */
    public VoiceDocumentGenerator(GritMoldConfig config, ProcessExecutor processExecutor) {
        super(config, processExecutor);
        this.configReader = new ObjectMapper();
    }

    @Override
    public boolean supports(GenerationRequest.OutputFormat format) {
        return format == GenerationRequest.OutputFormat.AUDIO;
    }

    @Override
    protected String getName() {
        return "VoiceDocumentGenerator";
    }

    @Override
    protected String getStandardLabel() {
        return "TTS";
    }

    @Override
    protected Path produceOutput(GenerationRequest request, ExecutionContext ctx) throws Exception {
        List<String> executionLog = ctx.logs;
        checkDataFile(request);

        ensureParentDirectory(request.getOutputPath());

        VoiceConfig voiceConfig = parseConfig(request.getConfiguration());
        String textToConvert = extractText(request.getDataPath(), request.getTemplatePath());

        // Covers both an extraction error, which yields null, and text that is only whitespace.
        if (textToConvert == null || textToConvert.trim().isEmpty()) {
            return ctx.fail("No text found to convert to speech");
        }

        // Only the first 100 characters are logged, and "..." is appended even when the text is
        // shorter.
        executionLog.add("Text to convert: " + textToConvert.substring(0, Math.min(textToConvert.length(), 100)) + "...");

        VoiceCommand voiceCmd = buildTtsCommand(voiceConfig, textToConvert, request.getOutputPath());

        log.debug("Executing voice generation command");
        executionLog.add("Executing TTS command with model: " + voiceConfig.getModelName());

        // The environment from VoiceCommand is empty for a global tts and comes from the venv
        // otherwise.
        ProcessExecutor.ProcessResult tts = executor.execute(voiceCmd.args, voiceCmd.env);
        executionLog.addAll(tts.getOutput());
        if (!tts.getErrors().isEmpty()) {
            executionLog.addAll(tts.getErrors());
        }

        if (tts.getExitCode() != 0) {
            return ctx.fail("Voice generation failed with exit code: " + tts.getExitCode());
        }

        // A zero exit code alone is not taken as success; the file must also exist at the
        // requested path.
        if (!Files.exists(request.getOutputPath())) {
            return ctx.fail("Audio file was not created at expected location");
        }

        ctx.metadata.put("modelName", voiceConfig.getModelName());
        ctx.metadata.put("languageIdx", voiceConfig.getLanguageIdx());
        ctx.metadata.put("textLength", textToConvert.length());
        ctx.metadata.put("speakerWav", voiceConfig.getSpeakerWav());
        ctx.metadata.put("enableGpu", voiceConfig.getEnableGpu());
        return request.getOutputPath();
    }

    /**
     * Check data file exists
     */
    private void checkDataFile(GenerationRequest request) {
        if (!Files.exists(request.getDataPath())) {
            throw new IllegalArgumentException("Data file does not exist: " + request.getDataPath());
        }
    }

    /**
     * Parse voice configuration from config map
     */
    private VoiceConfig parseConfig(Map<String, Object> configMap) {
        // A missing or empty map, or one that fails to convert, yields VoiceConfig defaults
        // instead of an error.
        if (configMap == null || configMap.isEmpty()) {
            return VoiceConfig.defaultConfig();
        }
        try {
            return this.configReader.convertValue(configMap, VoiceConfig.class);
        } catch (Exception e) {
            log.warn("Failed to parse voice configuration, using defaults", e);
            return VoiceConfig.defaultConfig();
        }
    }

    /**
     * Extract text from data file or template with data
     */
    @SuppressWarnings("unchecked")
    private String extractText(Path dataPath, Path templatePath) {
        // Any exception while reading the data or template is logged and turned into null, which
        // produceOutput reports as no text found.
        try {
            Map<String, Object> data = JsonFiles.readJson(dataPath);

            String text = pickText(data);
            // The template is used only when the data gives no text with non-whitespace content.
            if (text != null && !text.trim().isEmpty()) return text;

            if (templatePath != null && Files.exists(templatePath)) {
                String template = new String(Files.readAllBytes(templatePath), "UTF-8");
                return applyPlaceholders(template, data);
            }
        } catch (Exception e) {
            log.error("Error extracting text from data", e);
        }
        return null;
    }

    // Scan the conventional text keys in priority order, else join all string values.
    private String pickText(Map<String, Object> data) {
        // The first key present wins even if its value is empty or not a string: {"text":"",
        // "content":"hi"} returns "", which sends extractText to the template rather than to "hi".
        String[] keys = {"text", "content", "message", "speech", "tts_text", "voice_text"};
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null) return value.toString();
        }
        StringBuilder sb = new StringBuilder();
        // Only string values are joined, in the map's iteration order; numbers and nested objects
        // are skipped, and null is returned when nothing remains.
        for (Object value : data.values()) {
            if (value instanceof String) sb.append(value).append(" ");
        }
        String concat = sb.toString().trim();
        return concat.isEmpty() ? null : concat;
    }

    /**
     * Simple placeholder replacement for templates
     */
    private String applyPlaceholders(String template, Map<String, Object> data) {
        // Each key is substituted in three syntaxes: with {"name":"Ada"}, ${name}, {{name}} and
        // <%= name %> all become Ada; null values become empty, and placeholders without a
        // matching key stay as written.
        String result = template;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() != null ? entry.getValue().toString() : "";

            // Handle different placeholder formats
            result = result.replace("${" + key + "}", value);
            result = result.replace("{{" + key + "}}", value);
            result = result.replace("<%= " + key + " %>", value);
        }
        return result;
    }

    private static boolean isVenvAvailable(String pythonEnvPath) {
        if (pythonEnvPath == null || pythonEnvPath.trim().isEmpty()) return false;
        // Explicit 'activate' path or tts-env reference is treated as available even
        // when not yet on disk.
        String normalizedPath = pythonEnvPath.replace('\\', '/').toLowerCase();
        // Backslashes were turned into slashes so Windows paths match too: an activate script
        // under Scripts in a tts-env folder passes both the "/scripts/activate" and "tts-env"
        // tests.
        if (normalizedPath.contains("/bin/activate") || normalizedPath.contains("/scripts/activate") || normalizedPath.contains("tts-env")) {
            return true;
        }
        try {
            // Otherwise the environment counts only when its bin directory exists; any exception
            // while resolving it means unavailable.
            return Files.isDirectory(VenvPaths.venvBinDir(pythonEnvPath));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Build command for TTS (Text-to-Speech).
     */
    VoiceCommand buildTtsCommand(VoiceConfig config, String text, Path outputPath) {
        // Both branches pass the same options; they differ in the executable, in where --out_path
        // sits, and in the environment, which only the venv branch fills.
        List<String> args = new ArrayList<>();
        if (isVenvAvailable(config.getPythonEnvPath())) {
            args.add(VenvPaths.venvFile(config.getPythonEnvPath(), "tts").toString());
            args.add("--model_name");
            args.add(config.getModelName());
            args.add("--text");
            args.add(text);
            args.add("--language_idx");
            args.add(config.getLanguageIdx());

            // Speaker options are added only when non-empty, and --use_cuda true only when GPU is
            // enabled.
            if (!config.getSpeakerWav().isEmpty()) {
                args.add("--speaker_wav");
                args.add(config.getSpeakerWav());
            }

            if (!config.getSpeakerIdx().isEmpty()) {
                args.add("--speaker_idx");
                args.add(config.getSpeakerIdx());
            }

            args.add("--out_path");
            args.add(outputPath.toString());

            if (config.getEnableGpu()) {
                args.add("--use_cuda");
                args.add("true");
            }
            return new VoiceCommand(args, VenvPaths.venvEnvironment(config.getPythonEnvPath()));
        }
        // Fallback: Direct TTS command (assuming TTS is installed globally)
        args.addAll(Arrays.asList(
                "tts",
                "--model_name", config.getModelName(),
                "--text", text,
                "--language_idx", config.getLanguageIdx(),
                "--out_path", outputPath.toString()
        ));

        if (!config.getSpeakerWav().isEmpty()) {
            args.add("--speaker_wav");
            args.add(config.getSpeakerWav());
        }

        if (!config.getSpeakerIdx().isEmpty()) {
            args.add("--speaker_idx");
            args.add(config.getSpeakerIdx());
        }

        if (config.getEnableGpu()) {
            args.add("--use_cuda");
            args.add("true");
        }
        // An empty map, so the global tts runs without environment overrides.
        return new VoiceCommand(args, new HashMap<>());
    }

    /**
     * Carries a TTS command's argv together with its environment overrides.
     */
    static final class VoiceCommand {
        /**
         * Stores the given list and map as they are, without copying.
         */
        final List<String> args;
        final Map<String, String> env;

        VoiceCommand(List<String> args, Map<String, String> env) {
            this.args = args;
            this.env = env;
        }
    }
}
