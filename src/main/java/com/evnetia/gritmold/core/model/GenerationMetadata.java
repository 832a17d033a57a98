/*
 * Records the generator type, template engine, output size, processing time and a free-form
 * additionalInfo map for one generation. The map is copied on the way in and on the way out, so no
 * caller shares it with the instance. Equality and hashing use all five fields.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Metadata about the generation process
 */
public class GenerationMetadata {
    private final String generatorType;
    private final String templateEngine;
    private final long outputSize;
    private final long processingTimeMs;
    private final Map<String, Object> additionalInfo;
    
    /**
     * The JSON property for processingTimeMs is named "processingTime", not "processingTimeMs". A
     * null additionalInfo becomes an empty map.
     */
    public GenerationMetadata(
            @JsonProperty(value = "generatorType") String generatorType,
            @JsonProperty(value = "templateEngine") String templateEngine,
            @JsonProperty(value = "outputSize") long outputSize,
            @JsonProperty(value = "processingTime") long processingTimeMs,
            @JsonProperty(value = "additionalInfo") Map<String, Object> additionalInfo) {
        
        this.generatorType = generatorType;
        this.templateEngine = templateEngine;
        this.outputSize = outputSize;
        this.processingTimeMs = processingTimeMs;
        this.additionalInfo = additionalInfo != null ? 
            new HashMap<>(additionalInfo) : new HashMap<>();
    }
    
    public String getGeneratorType() {
        return generatorType;
    }
    
    public String getTemplateEngine() {
        return templateEngine;
    }
    
    public long getOutputSize() {
        return outputSize;
    }
    
    public long getProcessingTimeMs() {
        return processingTimeMs;
    }
    
    /**
     * Returns a copy; to change the stored info, build a new instance.
     */
    public Map<String, Object> getAdditionalInfo() {
        return new HashMap<>(additionalInfo);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenerationMetadata that = (GenerationMetadata) o;
        // Compares all five fields, matching hashCode, so two instances are equal only if their
        // additionalInfo maps are equal too.
        return outputSize == that.outputSize &&
               processingTimeMs == that.processingTimeMs &&
               Objects.equals(generatorType, that.generatorType) &&
               Objects.equals(templateEngine, that.templateEngine) &&
               Objects.equals(additionalInfo, that.additionalInfo);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(generatorType, templateEngine, outputSize, processingTimeMs, additionalInfo);
    }
    
    @Override
    public String toString() {
        return "GenerationMetadata{" +
               "generatorType='" + generatorType + '\'' +
               ", templateEngine='" + templateEngine + '\'' +
               ", outputSize=" + outputSize +
               ", processingTimeMs=" + processingTimeMs +
               ", additionalInfo=" + additionalInfo +
               '}';
    }
}
