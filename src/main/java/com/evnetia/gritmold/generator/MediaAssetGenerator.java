/*
 * Produces an output by copying an existing media file, chosen by a FileMediaAssetProvider from
 * the request's filters, to the requested path. generate checks the filters, asks the provider for
 * one asset, creates the output's parent directory, copies the asset over any existing file and
 * records metadata about the copy. Each failure, including a thrown exception, comes back as a
 * failed GenerationResult carrying the log lines gathered so far.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.MediaAssetsConfig;
import com.evnetia.gritmold.core.service.FileMediaAssetProvider;
import com.evnetia.gritmold.core.interfaces.DocumentGenerator;
import com.evnetia.gritmold.core.interfaces.MediaAssetProvider;
import com.evnetia.gritmold.core.model.GenerationMetadata;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document generator that selects and copies media assets based on filters.
 * Supports various media types including video, images, and audio.
 */
public class MediaAssetGenerator implements DocumentGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(MediaAssetGenerator.class);
	
	private final MediaAssetProvider assetProvider;
	
	/**
	 * The provider is built once from the media-assets section of the configuration and reused for
	 * every request.
	 */
	public MediaAssetGenerator(GritMoldConfig config) {
		MediaAssetsConfig mediaConfig = config.getMediaAssets();
		this.assetProvider = new FileMediaAssetProvider(mediaConfig);
	}
	
	@Override
	public GenerationResult generate(GenerationRequest request) {
		Instant startTime = Instant.now();
		List<String> logs = new ArrayList<>();
		
		try {
			Map<String, String> filters = request.getFilters();
			// An empty filter map is rejected before the provider is consulted.
			if (filters.isEmpty()) {
				String error = "No filters provided for media asset selection";
				LOG.error(error);
				return GenerationResult.failure(error, startTime, logs);
			}
			
			logs.add("Searching for assets with filters: " + filters);
			Path selectedAsset = assetProvider.selectAsset(filters);
			
			// A null from the provider is treated as no matching asset.
			if (selectedAsset == null) {
				String error = "No matching assets found for filters: " + filters;
				LOG.warn(error);
				return GenerationResult.failure(error, startTime, logs);
			}
			
			logs.add("Selected asset: " + selectedAsset);
			
			ensureParentDirectory(request.getOutputPath());
			Files.copy(selectedAsset, request.getOutputPath(), StandardCopyOption.REPLACE_EXISTING);
			
			// Metadata is built after the copy, so the reported size is that of the output file.
			GenerationMetadata metadata = buildMetadata(selectedAsset, request.getOutputPath(), startTime);
			logs.add("Asset copied successfully to: " + request.getOutputPath());
			
			return GenerationResult.success(request.getOutputPath(), startTime, logs, metadata);
			
		} catch (Exception e) {
			LOG.error("Error during media asset generation", e);
			return GenerationResult.failure(e.getMessage(), startTime, logs);
		}
	}
	
	@Override
	public boolean supports(GenerationRequest.OutputFormat format) {
		return true;
	}
	
	private void ensureParentDirectory(Path outputPath) throws IOException {
		Path parentDir = outputPath.getParent();
		if (parentDir != null && !Files.exists(parentDir)) {
			Files.createDirectories(parentDir);
		}
	}
	
	/**
	 * Records the output's size in bytes and the elapsed milliseconds since startTime; if the size
	 * cannot be read it reports 0 and leaves out mediaType.
	 */
	private GenerationMetadata buildMetadata(Path sourceAsset, Path outputPath, Instant startTime) {
		try {
			long fileSize = Files.size(outputPath);
			Map<String, Object> additional = new HashMap<>();
			additional.put("sourceAsset", sourceAsset.toString());
			additional.put("mediaType", detectMediaType(sourceAsset));
			
			return new GenerationMetadata(
				"MediaAssetGenerator",
				"Direct Copy",
				fileSize,
				Duration.between(startTime, Instant.now()).toMillis(),
				additional
			);
		} catch (IOException e) {
			LOG.warn("Could not determine output file size", e);
			Map<String, Object> additional = new HashMap<>();
			additional.put("sourceAsset", sourceAsset.toString());
			return new GenerationMetadata(
				"MediaAssetGenerator",
				"Direct Copy",
				0L,
				Duration.between(startTime, Instant.now()).toMillis(),
				additional
			);
		}
	}
	
	/**
	 * Classifies by lowercased extension, e.g. CLIP.MOV is video and notes.txt is unknown.
	 */
	private String detectMediaType(Path file) {
		String filename = file.getFileName().toString().toLowerCase();
		if (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".mov")) {
			return "video";
		} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png")) {
			return "image";
		} else if (filename.endsWith(".mp3") || filename.endsWith(".wav") || filename.endsWith(".aac")) {
			return "audio";
		}
		return "unknown";
	}
}
