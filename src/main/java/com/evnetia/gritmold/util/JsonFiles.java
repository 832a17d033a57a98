package com.evnetia.gritmold.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic utility methods for JSON data file operations.
 * Provides reusable functionality for loading and saving JSON data files with error handling.
 */
public class JsonFiles {
    
    private static final Logger LOG = LoggerFactory.getLogger(JsonFiles.class);
    /**
     * A single instance is shared by every call in this class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    /**
     * Loads JSON data from file.
     * 
     * @param file The JSON file to load
     * @return Map containing the JSON data
     * @throws IllegalArgumentException if file doesn't exist
     * @throws RuntimeException if loading or parsing fails
     */
    public static Map<String, Object> readJson(Path file) {
        try {
            // IllegalArgumentException is not an IOException, so it escapes the catch below
            // unwrapped.
            if (!Files.exists(file)) {
                throw new IllegalArgumentException("JSON file not found: " + file);
            }
            
            LOG.debug("Loading JSON data from: {}", file);
            return MAPPER.readValue(file.toFile(), Map.class);
            
        } catch (IOException e) {
            LOG.error("Failed to load JSON data from file: " + file, e);
            // The original IOException is kept as the cause.
            throw new RuntimeException("JSON loading failed", e);
        }
    }

    /**
     * Saves JSON data to file.
     * 
     * @param data The data to save
     * @param file The output file path
     * @throws RuntimeException if saving fails
     */
    public static void writeJson(Map<String, Object> data, Path file) {
        try {
            // Ensure parent directory exists
            Path parent = file.getParent();
            // The parent is created before writing. A bare file name has no parent and is resolved
            // against the working directory.
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), data);
            LOG.debug("JSON data saved to: {}", file);
            
        } catch (IOException e) {
            LOG.error("Failed to save JSON data to file: " + file, e);
            throw new RuntimeException("JSON saving failed", e);
        }
    }
    
    /**
     * Checks if a file can be read and parsed as JSON.
     * 
     * @param file The JSON file to check
     * @return true if the file could be parsed
     */
    public static boolean isValidJson(Path file) {
        try {
            // Try to read the file as JSON
            MAPPER.readValue(file.toFile(), Object.class);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
