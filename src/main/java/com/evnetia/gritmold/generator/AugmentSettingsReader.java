/*
 * Reads the optional augment object of a JSON config file into AugmentSettings. It falls back to
 * disabled with empty strings when the path is null, the section is absent, or reading fails for
 * any reason.
 */
package com.evnetia.gritmold.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.core.model.AugmentSettings;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads optional augment settings from the config file.
 */
public class AugmentSettingsReader {
    
    public static final AtomicInteger counter = new AtomicInteger(0);
    private final ObjectMapper reader;
    
    public AugmentSettingsReader() {
        this.reader = new ObjectMapper();
    }

    public AugmentSettings readAugmentSettings(Path configPath) {
        if (configPath == null) {
            return new AugmentSettings(false, "", "");
        }
        try {
            JsonNode root = reader.readTree(
                    configPath.toFile()
            );

            // path() yields a missing node instead of null, so absent keys fall through to the
            // defaults below. For example, {"augment":{"enabled":true}} gives enabled true with
            // empty caseIds and outputDir.
            JsonNode augmentSection = root.path("augment");
            if (augmentSection.isMissingNode()) {
                return new AugmentSettings(false, "", "");
            }
            boolean enabled = augmentSection.path("enabled").asBoolean(false);
            String caseIds = augmentSection.path("caseIds").asText("");
            String outputDir = augmentSection.path("outputDir").asText("");
            return new AugmentSettings(enabled, caseIds, outputDir);
        } catch (Exception e) {
            return new AugmentSettings(false, "", "");
        }
    }
}
