/*
 * Reads the optional eml section of a JSON config and can produce an .eml copy alongside another
 * output by running EmlDocumentGenerator with a derived request. readEmlSettings falls back to
 * disabled with an empty output directory when the path is null, the section is missing or the
 * file cannot be read; only the read failure is logged. generateEmlSideOutput reuses the primary
 * request's template, data and config paths, places the .eml beside or under the primary output,
 * and merges the generator's logs into the caller's list.
 */
package com.evnetia.gritmold.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.model.EmlSettings;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads optional eml settings and produces side-output generation results.
 */
public class EmlSettingsReader {
    
    private static final Logger log = LoggerFactory.getLogger(EmlSettingsReader.class);
    private final ObjectMapper reader;
    
    public EmlSettingsReader() {
        this.reader = new ObjectMapper();
    }

    public EmlSettings readEmlSettings(Path configPath) {
        if (configPath == null) {
            return new EmlSettings(false, "");
        }
        try {
            JsonNode root = reader.readTree(
                configPath.toFile()
            );

            JsonNode emlSection = root.path("eml");
            if (emlSection.isMissingNode()) {
                return new EmlSettings(false, "");
            }
            // Absent keys fall back to disabled and an empty directory, for example when the eml
            // object has no enabled field.
            boolean enabled = emlSection.path("enabled").asBoolean(false);
            String outputDir = emlSection.path("outputDir").asText("");
            return new EmlSettings(enabled, outputDir);
        } catch (Exception e) {
            log.warn("Could not read eml settings from {}; eml output stays off", configPath, e);
            return new EmlSettings(false, "");
        }
    }

    public GenerationResult generateEmlSideOutput(GritMoldConfig config,
                                                  GenerationRequest request,
                                                  EmlSettings emlSettings,
                                                  List<String> logs) {
        // The side file takes the primary output's base name with a .eml extension, located by
        // resolveSideOutputPath.
        Path outputPath = resolveSideOutputPath(request.getOutputPath(), emlSettings.outputDir, ".eml");
        log.info("Producing .eml side output at {}", outputPath);

        // Copies every input of the primary request but forces EML and an empty options map, so
        // the primary request's options are not carried over.
        GenerationRequest emlRequest = new GenerationRequest(
            request.getTemplatePath(),
            request.getDataPath(),
            outputPath,
            request.getConfigPath(),
            GenerationRequest.OutputFormat.EML,
            new HashMap<>(),
            request.getOutputType()
        );

        // A new generator for each call, running its commands through the default ProcessRunner.
        EmlDocumentGenerator emlGenerator = new EmlDocumentGenerator(config);
        GenerationResult result = emlGenerator.generate(emlRequest);

        // Logs are merged only when present. The result is returned whether it succeeded or
        // failed, so the caller must check it.
        if (result.getLogs() != null) {
            logs.addAll(result.getLogs());
        }

        return result;
    }

    private static Path resolveSideOutputPath(Path primaryOutput, String outputDir, String extension) {
        String fileName = primaryOutput.getFileName().toString();
        // Only the last dot is cut: report.v2.pdf gives report.v2.eml, and a name without a dot
        // keeps its full name before .eml.
        int lastDot = fileName.lastIndexOf('.');
        String baseName = (lastDot >= 0) ? fileName.substring(0, lastDot) : fileName;

        String outputFileName = baseName + extension;
        if (outputDir != null && !outputDir.isEmpty()) {
            Path targetDir = Paths.get(outputDir);
            // Relative directories resolve against the primary output's folder. For example,
            // out/report.pdf with outputDir "mail" gives out/mail/report.eml; with no parent
            // folder, the directory resolves against the empty path.
            if (!targetDir.isAbsolute()) {
                Path parent = primaryOutput.getParent();
                targetDir = (parent != null ? parent : Paths.get(""))
                    .resolve(outputDir)
                    .normalize();
            }
            return targetDir.resolve(outputFileName);
        }
        // With no outputDir, the .eml sits next to the primary output.
        Path parent = primaryOutput.getParent();
        return parent != null ? parent.resolve(outputFileName) : Paths.get(outputFileName);
    }
}
