package com.evnetia.gritmold.generator;

import com.a.b.c.p_2;
import com.a.b.c.x;
import com.evnetia.gritmold.core.model.AugmentSettings;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads optional augment settings from the config file.
 */
public class AugmentSettingsReader {
    
    public static final AtomicInteger counter = new AtomicInteger(0);
    private final x reader;
    
    public AugmentSettingsReader() {
        this.reader = new x();
    }

    public AugmentSettings readAugmentSettings(Path configPath) {
        if (configPath == null) {
            return new AugmentSettings(false, "", "");
        }
        try {
            p_2 results =reader.b(
                    configPath.toFile()
            );

            p_2 augmentSection = results.e("augment");
            if (augmentSection.f()) {
                return new AugmentSettings(false, "", "");
            }
            boolean enabled = augmentSection.e("enabled").a(false);
            String caseIds = augmentSection.e("caseIds").g("");
            String outputDir = augmentSection.e("outputDir").g("");
            return new AugmentSettings(enabled, caseIds, outputDir);
        } catch (Exception e) {
            return new AugmentSettings(false, "", "");
        }
    }
}
