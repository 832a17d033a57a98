package com.evnetia.gritmold.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.GritMoldConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigLoader - Loads configuration from JSON files or classpath resources.
 *
 * <p>Supports loading from filesystem paths or classpath resources.
 * Unknown properties in the JSON are ignored.
 *
 * <p><strong>Usage Example:</strong>
 * <pre>
 * // Load from file
 * GritMoldConfig config = ConfigLoader.loadConfig(Paths.get("config.json"));
 *
 * // Load from classpath
 * GritMoldConfig config = ConfigLoader.loadConfigFromClasspath("gritmold-config.json");
 * </pre>
 *
 * @see GritMoldConfig
 */
public class ConfigLoader {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
    private static final ObjectMapper mapper = createMapper();

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Loads configuration from a filesystem path.
     *
     * @param configPath Path to the JSON configuration file
     * @return GritMoldConfig object, or the default configuration if the file does not exist
     * @throws RuntimeException if file cannot be read or parsed
     */
    public static GritMoldConfig loadConfig(Path configPath) {
        try {
            if (!Files.exists(configPath)) {
                logger.warn("Configuration file not found: {}, using defaults", configPath);
                return GritMoldConfig.defaultConfig();
            }

            logger.info("Loading configuration from: {}", configPath);
            return mapper.readValue(configPath.toFile(), GritMoldConfig.class);

        } catch (IOException e) {
            logger.error("Failed to load configuration from file: " + configPath, e);
            throw new RuntimeException("Configuration loading failed", e);
        }
    }

    /**
     * Loads configuration from the classpath (for JAR resources).
     *
     * <p>The resource is looked up through the class loader.
     *
     * @param resourcePath Resource path (e.g., "gritmold-config.json")
     * @return GritMoldConfig object, or the default configuration if the resource does not exist
     * @throws RuntimeException if resource cannot be read or parsed
     */
    public static GritMoldConfig loadConfigFromClasspath(String resourcePath) {
        try {
            InputStream is = ConfigLoader.class.getClassLoader().getResourceAsStream(resourcePath);

            if (is == null) {
                logger.warn("Configuration resource not found: {}, using defaults", resourcePath);
                return GritMoldConfig.defaultConfig();
            }

            logger.info("Loading configuration from classpath: {}", resourcePath);
            return mapper.readValue(is, GritMoldConfig.class);

        } catch (IOException e) {
            logger.error("Failed to load configuration from classpath: " + resourcePath, e);
            throw new RuntimeException("Configuration loading failed", e);
        }
    }

    /**
     * Saves configuration to a file.
     *
     * @param config Configuration to save
     * @param configPath Path where configuration should be saved
     * @throws RuntimeException if file cannot be written
     */
    public static void saveConfig(GritMoldConfig config, Path configPath) {
        try {
            // Ensure parent directory exists
            Path parentDir = configPath.getParent();
            if (parentDir != null) {
                Files.createDirectories(parentDir);
            }

            mapper.writerWithDefaultPrettyPrinter().writeValue(configPath.toFile(), config);
            logger.info("Configuration saved to: {}", configPath);

        } catch (IOException e) {
            logger.error("Failed to save configuration to file: " + configPath, e);
            throw new RuntimeException("Configuration saving failed", e);
        }
    }
}
