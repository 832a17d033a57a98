package com.evnetia.gritmold.core.service;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.DocumentGenerator;
import com.evnetia.gritmold.generator.AugmentStatusTracker;
import com.evnetia.gritmold.generator.EmlDocumentGenerator;
import com.evnetia.gritmold.generator.FingerprintConsoleGenerator;
import com.evnetia.gritmold.generator.FingerprintImageGenerator;
import com.evnetia.gritmold.generator.TemplateImageGenerator;
import com.evnetia.gritmold.generator.TiffDocumentGenerator;
import com.evnetia.gritmold.generator.MediaAssetGenerator;
import com.evnetia.gritmold.generator.VoiceDocumentGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for creating DocumentGenerator instances.
 * 
 * <p>The order of the returned list matters: the first generator that
 * supports a requested format is the one that handles it.</p>
 */
public final class DocumentGeneratorFactory {
    
    /**
     * Private constructor to prevent instantiation.
     */
    private DocumentGeneratorFactory() {
    }

    // ==================== Generator Creation ====================

    /**
     * Creates the list of DocumentGenerator instances in lookup order.
     * 
     * @param config the GritMold configuration
     * @return a new list of DocumentGenerator instances
     */
    public static List<DocumentGenerator> createGenerators(
            final GritMoldConfig config) {
        
        List<DocumentGenerator> generators = new ArrayList<>();
        
        generators.add(new AugmentStatusTracker(config));
        
        generators.add(new TemplateImageGenerator(config));
        
        generators.add(new VoiceDocumentGenerator(config));
        
        generators.add(new FingerprintConsoleGenerator(config));
        
        generators.add(new EmlDocumentGenerator(config));
        
        generators.add(new TiffDocumentGenerator(config));
        
        generators.add(new FingerprintImageGenerator(config));
        
        generators.add(new MediaAssetGenerator(config));
        
        return generators;
    }
}
