package com.evnetia.gritmold.core.interfaces;

import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;

/**
 * Core interface for document generators (PDF, HTML, MSG)
 */
public interface DocumentGenerator {
    
    /**
     * Generate a document based on the provided request
     * @param request The generation request containing all necessary parameters
     * @return Result of the generation operation
     */
    GenerationResult generate(GenerationRequest request);
    
    /**
     * Check if this generator supports the given output format
     * @param format The output format to check
     * @return true if the format is supported
     */
    boolean supports(GenerationRequest.OutputFormat format);
}
