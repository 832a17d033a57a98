package com.evnetia.gritmold.core.interfaces;

import java.nio.file.Path;
import java.util.Map;

/**
 * Interface for template processing engines
 */
public interface TemplateProcessor {
    
    /**
     * Process a template with the given data model
     * @param templatePath Path to the template file
     * @param model Data model for template processing
     * @return Processed content as string
     */
    String processTemplate(Path templatePath, Map<String, Object> model);
}
