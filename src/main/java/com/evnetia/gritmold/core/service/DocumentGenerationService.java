package com.evnetia.gritmold.core.service;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.DocumentGenerator;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates document generation by routing to the appropriate generator.
 */
public class DocumentGenerationService {
    
    private static final Logger logger = LoggerFactory.getLogger(DocumentGenerationService.class);
    
    private final List<DocumentGenerator> generators;
    
    /**
     * Creates a document generation service with the given configuration.
     * 
     * @param config the GritMold configuration
     */
    public DocumentGenerationService(GritMoldConfig config) {
        this.generators = DocumentGeneratorFactory.createGenerators(config);
    }
    
    /**
     * Generates a document based on the request.
     * 
     * @param request the generation request
     * @return the generator's result, or a failure if no generator supports the format
     */
    public GenerationResult generate(GenerationRequest request) {
        logger.info("Starting document generation for format: {}", request.getOutputFormat());
        
        // Find a generator that supports the requested format
        DocumentGenerator generator = null;
        for (DocumentGenerator gen : generators) {
            if (gen.supports(request.getOutputFormat())) {
                generator = gen;
                break;
            }
        }
        
        if (generator == null) {
            String errorMessage = "No generator found for format: " + request.getOutputFormat();
            logger.error(errorMessage);
            return GenerationResult.failure(errorMessage, Instant.now(), new ArrayList<>());
        }
        
        return generator.generate(request);
    }
    
    /**
     * Gets the list of supported output formats.
     * 
     * @return a list of supported output formats
     */
    public List<GenerationRequest.OutputFormat> getSupportedFormats() {
        List<GenerationRequest.OutputFormat> formats = new ArrayList<>();
        for (DocumentGenerator generator : generators) {
            for (GenerationRequest.OutputFormat format : GenerationRequest.OutputFormat.values()) {
                if (generator.supports(format) && !formats.contains(format)) {
                    formats.add(format);
                }
            }
        }
        return formats;
    }
}
