/*
 * Chooses media files from a repository directory by reading a JSON metadata list, keeping entries
 * whose fields match every filter and whose file exists, then picking one at random. selectAsset
 * delegates to findMatchingAssets, which re-reads and re-parses the metadata file on each call, so
 * edits to that file take effect on the next selection. When the metadata cannot be found or read,
 * the result is empty rather than an exception.
 */
package com.evnetia.gritmold.core.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.MediaAssetsConfig;
import com.evnetia.gritmold.core.interfaces.MediaAssetProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMediaAssetProvider implements MediaAssetProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(FileMediaAssetProvider.class);
    /**
     * Shared by all instances for the uniform pick in selectAsset.
     */
    private static final Random random = new Random();
    
    private final MediaAssetsConfig config;
    private final ObjectMapper mapper;
    
    public FileMediaAssetProvider(MediaAssetsConfig config) {
        this.config = config;
        this.mapper = new ObjectMapper();
    }
    
    @Override
    public Path selectAsset(Map<String, String> filters) {
        List<Path> matchingAssets = findMatchingAssets(filters);
        if (matchingAssets.isEmpty()) {
            // No match, including a missing or unreadable metadata file, yields null.
            return null;
        }
        return matchingAssets.get(random.nextInt(matchingAssets.size()));
    }
    
    @Override
    public List<Path> findMatchingAssets(Map<String, String> filters) {
        if (config.getMetadataPath() == null || !Files.exists(config.getMetadataPath())) {
            logger.warn("Metadata file not found: {}", config.getMetadataPath());
            return new ArrayList<>();
        }
        
        try {
            TypeReference<List<Map<String, Object>>> typeRef =
                    new TypeReference<List<Map<String, Object>>>() {};
            List<Map<String, Object>> metadata = mapper.readValue(
                    config.getMetadataPath().toFile(),
                    typeRef
            );
            
            List<Path> matchingAssets = new ArrayList<>();
            
            // Each matching entry's "filename" is resolved against the repository path. Entries
            // whose file is absent or is a directory are dropped.
            for (Map<String, Object> entry : metadata) {
                if (matchesFilter(entry, filters)) {
                    String fileName = (String) entry.get("filename");
                    Path assetPath = config.getRepositoryPath().resolve(fileName);
                    
                    if (isAssetAvailable(assetPath)) {
                        matchingAssets.add(assetPath);
                    }
                }
            }
            
            return matchingAssets;
        } catch (IOException e) {
            logger.error("Error reading metadata file", e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public boolean isAssetAvailable(Path assetPath) {
        return Files.exists(assetPath) && Files.isRegularFile(assetPath);
    }
    
    private boolean matchesFilter(Map<String, Object> entry, Map<String, String> filters) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            // Filter keys are lowercased before lookup, so they only match metadata keys written
            // in lowercase. Values on both sides are lowercased, so the filter "Genre"="ROCK"
            // matches the entry {"genre": "rock"}.
            String key = filter.getKey().toLowerCase();
            String value = filter.getValue().toLowerCase();
            
            if (!entry.containsKey(key)) {
                return false;
            }
            
            // String.valueOf lets non-string metadata values match their text form, e.g. a JSON
            // number 3 matches the filter value "3".
            String entryValue = String.valueOf(entry.get(key)).toLowerCase();
            if (!entryValue.equals(value)) {
                return false;
            }
        }
        // An empty filter map reaches here at once, so every entry matches.
        return true;
    }
}
