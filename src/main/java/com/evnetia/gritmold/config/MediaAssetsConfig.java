/*
 * Immutable holder for the asset repository folder and its metadata file, filled by Jackson
 * through the annotated constructor. Both paths are stored as given and may be null when the JSON
 * leaves them out.
 */
package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

/**
 * Media asset repository folder and the metadata.json that lists its files.
 */
public class MediaAssetsConfig {
    private final Path repositoryPath;
    private final Path metadataPath;

    @JsonCreator
    public MediaAssetsConfig(
            @JsonProperty(value = "repositoryPath") Path repositoryPath,
            @JsonProperty(value = "metadataPath") Path metadataPath) {
        this.repositoryPath = repositoryPath;
        this.metadataPath = metadataPath;
    }

    public Path getRepositoryPath() { return repositoryPath; }
    public Path getMetadataPath() { return metadataPath; }
}
