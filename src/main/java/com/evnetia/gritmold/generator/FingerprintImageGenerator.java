/*
 * Generates a fingerprint image by running the external fingerprint-gen tool from a Python virtual
 * environment, then moving or resizing its output into the requested path. produceOutput drives
 * the flow: it checks the data file, merges settings with buildConfig, builds the command line
 * with buildCommand, runs it through the executor with the venv environment, and hands the result
 * to postProcess. buildCommand stores a seconds-based prefix in filePrefix, and postProcess uses
 * that field to find the tool's output file, so buildCommand must run before postProcess on the
 * same instance. Log lines go to the context's logs and selected settings to its metadata.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.service.FingerprintProcessRunner;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.util.ImageResizer;
import com.evnetia.gritmold.util.JsonFiles;
import com.evnetia.gritmold.util.VenvPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FingerprintImageGenerator extends AbstractDocumentGenerator {
	/**
	 * Seconds-since-epoch string set by buildCommand and read by postProcess to pick out the file
	 * the tool wrote; it is per-instance state, so it holds the value from the most recent
	 * buildCommand call.
	 */
	private String filePrefix;

	/**
	 * Uses a FingerprintProcessRunner as the executor; the second constructor lets callers supply
	 * any ProcessExecutor instead.
	 */
	public FingerprintImageGenerator(GritMoldConfig config) {
		super(config, new FingerprintProcessRunner());
	}

	public FingerprintImageGenerator(GritMoldConfig config, ProcessExecutor executor) {
		super(config, executor);
	}

	@Override
	public boolean supports(GenerationRequest.OutputFormat format) {
		return format == GenerationRequest.OutputFormat.FINGERPRINT;
	}

	@Override
	protected String getName() {
		return "FingerPrintImageGenerator";
	}

	@Override
	protected String getStandardLabel() {
		return "AI Diffusion Model";
	}

	@Override
	protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
		List<String> logs = context.logs;
		// Stops before any process starts when the data file is missing; buildConfig also reads
		// this same file as JSON.
		validateDataPath(request);
		ensureParentDirectory(request.getOutputPath());

		Map<String, Object> config = buildConfig(request);
		logs.add("Starting fingerprint generation with configuration: " + config);

		// Build command: fingerprint-gen from the Python environment
		List<String> cmd = buildCommand(request.getOutputPath(), config);

		log.debug("Executing fingerprint generation command");
		logs.add("Executing fingerprint-gen command");

		// Set up environment with venv if specified
		Map<String, String> env = VenvPaths.venvEnvironment(getPythonEnvPath(config));
		
		// This two-argument call passes no timeout; stdout lines are always logged, and stderr
		// lines are appended after them.
		ProcessExecutor.ProcessResult result = executor.execute(cmd, env);
		logs.addAll(result.getOutput());
		if (!result.getErrors().isEmpty()) {
			logs.addAll(result.getErrors());
		}

		// A nonzero exit ends the run before post-processing, so any file the tool wrote stays in
		// the output directory under its prefixed name.
		if (result.getExitCode() != 0) {
			return context.fail("Fingerprint generation failed with exit code: " + result.getExitCode());
		}

		// Post-process the generated file (resize if needed)
		Path finalOutputPath = postProcess(request, config, logs);
		// postProcess returns null on each of its failure branches, and the exists check also
		// covers a path that has no file after post-processing.
		if (finalOutputPath == null || !Files.exists(finalOutputPath)) {
			return context.fail("Fingerprint image was not created or post-processing failed");
		}

		// Each entry prefers the hyphenated key and falls back to the camelCase one, except
		// pythonEnvPath, which prefers camelCase like getPythonEnvPath; getOrDefault returns the
		// preferred key's value even when it is mapped to null.
		context.metadata.put("modelId", config.getOrDefault("model-id", config.get("modelId")));
		context.metadata.put("device", config.get("device"));
		context.metadata.put("steps", config.get("steps"));
		context.metadata.put("seed", config.get("seed"));
		context.metadata.put("mixedPrecision", config.getOrDefault("mixed-precision", config.get("mixedPrecision")));
		context.metadata.put("finalImageSize", config.getOrDefault("final-image-size", config.get("finalImageSize")));
		context.metadata.put("pythonEnvPath", config.getOrDefault("pythonEnvPath", config.get("python-env-path")));
		return finalOutputPath;
	}

	// ----------------- Helpers -----------------
	void validateDataPath(GenerationRequest request) {
		if (!Files.exists(request.getDataPath())) {
			throw new IllegalArgumentException("Data file does not exist: " + request.getDataPath());
		}
	}

	/**
	 * Builds settings in three layers, later ones overriding earlier: the request's configuration
	 * map, the fingerprint_config object in the data file, then the listed keys at the data file's
	 * top level. For example, seed 1 in the request, seed 2 under fingerprint_config and seed 3 at
	 * top level ends as seed 3.
	 */
	Map<String, Object> buildConfig(GenerationRequest request) {
		Map<String, Object> config = new HashMap<>();
		if (request.getConfiguration() != null) {
			config.putAll(request.getConfiguration());
		}

		// Override with data file configuration if present
		try {
			// If the data file cannot be read as JSON, the exception is only logged and the
			// request configuration plus defaults are used.
			Map<String, Object> dataConfig = JsonFiles.readJson(request.getDataPath());
			if (dataConfig.containsKey("fingerprint_config")) {
				Object fingerprintConfig = dataConfig.get("fingerprint_config");
				// A fingerprint_config value that is not a JSON object is ignored.
				if (fingerprintConfig instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> configMap = (Map<String, Object>) fingerprintConfig;
					config.putAll(configMap);
				}
			}
			
			// Support direct configuration in data file
			String[] validKeys = {"seed", "model-id", "modelId", "steps", "device", 
								"mixed-precision", "mixedPrecision", "cpu-offload", "cpuOffload",
								"batch-size", "batchSize", "verbose", "info", "pythonEnvPath", "python-env-path",
								"final-image-size", "finalImageSize"};
			
			// Only these keys are taken from the top level; other top-level fields, such as format
			// or inference-steps, are not copied.
			for (String key : validKeys) {
				if (dataConfig.containsKey(key)) {
					config.put(key, dataConfig.get(key));
				}
			}
		} catch (Exception e) {
			log.warn("Could not load fingerprint configuration from data file", e);
		}

		// Set defaults, keeping a value given under a key's other name
		config.putIfAbsent("model-id", config.getOrDefault("modelId", "model-owner/ddpm-fingerprint-64_v1"));
		// steps falls back to inference-steps and then 1000; format falls back to output-format
		// and then PNG.
		config.putIfAbsent("steps", config.getOrDefault("inference-steps", 1000));
		config.putIfAbsent("format", config.getOrDefault("output-format", "PNG"));
		config.putIfAbsent("device", "auto");
		config.putIfAbsent("mixed-precision", config.getOrDefault("mixedPrecision", "no"));
		config.putIfAbsent("final-image-size", config.getOrDefault("finalImageSize", 64)); // Default to 64x64
		
		return config;
	}

	/**
	 * Returns the command as separate arguments: the fingerprint-gen executable inside the venv,
	 * an optional --output-dir, --prefix with the timestamp, then the options from addOptions;
	 * throws IllegalArgumentException when no pythonEnvPath is configured.
	 */
	List<String> buildCommand(Path outputPath, Map<String, Object> config) {
		// Output directory is the output path's parent
		Path outputDir = outputPath.getParent();
		// Use a unique prefix for this generation run
		long timestamp = System.currentTimeMillis() / 1000; // Unix timestamp
		this.filePrefix = String.valueOf(timestamp);
		
		// Python environment path is required
		String pythonEnvPath = getPythonEnvPath(config);
		if (pythonEnvPath == null || pythonEnvPath.trim().isEmpty()) {
			throw new IllegalArgumentException(
				"pythonEnvPath is required for fingerprint generation. " +
				"Please provide the path to your Python environment that has fingerprint-gen installed. " +
				"Example: /path/to/fingerprint-env/bin/activate or /path/to/fingerprint-env"
			);
		}
		List<String> cmd = new ArrayList<>();
		cmd.add(VenvPaths.venvFile(pythonEnvPath, "fingerprint-gen").toString());
		// An output path with no parent omits --output-dir; postProcess then searches the current
		// directory instead.
		if (outputDir != null) {
			cmd.add("--output-dir");
			cmd.add(outputDir.toString());
		}
		
		cmd.add("--prefix");
		cmd.add(String.valueOf(timestamp));
		
		// Add configuration options (excluding python env path which is already handled)
		if (config != null) {
			addOptions(cmd, config);
		}
		
		return cmd;
	}
	
	/**
	 * Prefers pythonEnvPath over python-env-path and converts a non-string value with toString;
	 * returns null when neither is set or config is null.
	 */
	String getPythonEnvPath(Map<String, Object> config) {
		if (config == null) return null;
		// Support both naming conventions
		Object pythonEnvPath = config.getOrDefault("pythonEnvPath", config.get("python-env-path"));
		return pythonEnvPath != null ? pythonEnvPath.toString() : null;
	}

	private void addOptions(List<String> cmd, Map<String, Object> config) {
		if (config == null) return;
		
		// Basic parameters
		addOption(cmd, config, "model-id", "modelId", "--model-id");
		addOption(cmd, config, "seed", "seed", "--seed");
		addOption(cmd, config, "steps", "inference-steps", "--steps");
		addOption(cmd, config, "format", "output-format", "--format");
		addOption(cmd, config, "device", "device", "--device");
		addOption(cmd, config, "mixed-precision", "mixedPrecision", "--mixed-precision");
		addOption(cmd, config, "batch-size", "batchSize", "--batch-size");
		
		// Boolean flags
		if (isFlagEnabled(config, "cpu-offload", "cpuOffload")) {
			cmd.add("--cpu-offload");
		}
		if (isFlagEnabled(config, "verbose", "verbose")) {
			cmd.add("--verbose");
		}
		if (isFlagEnabled(config, "info", "info")) {
			cmd.add("--info");
		}
	}
	
	/**
	 * Adds the flag and the value's text when either name is present, preferring key, e.g. steps
	 * 50 yields --steps 50.
	 */
	private void addOption(List<String> cmd, Map<String, Object> config, String key, String otherKey, String flag) {
		if (config.containsKey(key) || config.containsKey(otherKey)) {
			Object value = config.getOrDefault(key, config.get(otherKey));
			cmd.add(flag);
			cmd.add(value.toString());
		}
	}
	
	/**
	 * True only when the value's text is true in any letter case; yes, 1 or a missing key give
	 * false, and key takes precedence over otherKey.
	 */
	private boolean isFlagEnabled(Map<String, Object> config, String key, String otherKey) {
		Object value = config.getOrDefault(key, config.get(otherKey));
		return value != null && (Boolean.parseBoolean(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	/**
	 * Post-processes the generated fingerprint image by resizing it to the final size if needed.
	 */
	private Path postProcess(GenerationRequest request, Map<String, Object> config, List<String> logs) throws IOException {
		// Matches buildCommand: with no parent the tool ran without --output-dir, so the current
		// directory is searched.
		Path outputDir = request.getOutputPath().getParent();
		if (outputDir == null) {
			outputDir = Paths.get(".");
		}

		logs.add("Starting fingerprint post-processing");
		
		// Find the generated file with our prefix
		String outputFormat = config.getOrDefault("format", "PNG").toString().toLowerCase();
		// fingerprint-gen uses jpeg for jpg files
		String fileExtension = outputFormat.equals("jpg") ? "jpeg" : outputFormat;
		
		// Look for files with our prefix pattern: {prefix}_*.{format}
		String searchPattern = filePrefix + "_";
		Path generatedFile = null;
		
		logs.add("Looking for generated files with prefix: " + searchPattern);
		logs.add("Expected format: " + outputFormat);
		
		// Find the file that was just generated
		try (Stream<Path> entries = Files.list(outputDir)) {
			// Prefix and extension are matched case-insensitively, and Files.list gives no defined
			// order, so with several matches such as 12345_a.png and 12345_b.png any one may be
			// taken.
			generatedFile = entries
				.filter(path -> {
					String filename = path.getFileName().toString().toLowerCase();
					return filename.startsWith(searchPattern.toLowerCase()) && 
						   filename.endsWith("." + fileExtension);
				})
				.findFirst()
				.orElse(null);
				
			if (generatedFile == null) {
				logs.add("No generated file found with pattern: " + searchPattern + "*." + fileExtension);
				return null;
			} else {
				logs.add("Found generated file: " + generatedFile.getFileName());
			}
		} catch (IOException e) {
			logs.add("Error searching for generated files: " + e.getMessage());
			log.error("Error searching for generated files", e);
			return null;
		}

		// Get the desired final size - check multiple config keys
		Object finalImageSize = config.get("final-image-size");
		if (finalImageSize == null) {
			finalImageSize = config.get("finalImageSize");
		}
		if (finalImageSize == null) {
			finalImageSize = config.get("target_resolution");
		}
		
		int targetSize = 64; // default
		if (finalImageSize != null) {
			try {
				String sizeStr = finalImageSize.toString();
				// Handle formats like "64" or "64x64"
				if (sizeStr.contains("x")) {
					// Only the width part of a WxH value is used, so 128x96 gives a square target
					// of 128; a value that fails to parse keeps 64.
					targetSize = Integer.parseInt(sizeStr.split("x")[0].trim());
				} else {
					targetSize = Integer.parseInt(sizeStr);
				}
			} catch (NumberFormatException e) {
				logs.add("Invalid final-image-size value '" + finalImageSize + "', using default: 64");
			}
		}
		
		logs.add("Target final image size: " + targetSize + "x" + targetSize);

		// Get current image dimensions
		ImageResizer.ImageInfo imageInfo = ImageResizer.getImageInfo(generatedFile);
		if (!imageInfo.isSuccess()) {
			logs.add("Error getting image info: " + imageInfo.getError());
			return null;
		}

		logs.add("Generated image size: " + imageInfo.getWidth() + "x" + imageInfo.getHeight());

		// Check if resizing is needed
		Path finalOutputPath = request.getOutputPath();
		// Resizing is skipped only when both dimensions already equal the target.
		if (imageInfo.getWidth() == targetSize && imageInfo.getHeight() == targetSize) {
			logs.add("No resizing needed, moving file to final destination");
			
			// Simply move the file to the final location
			try {
				// REPLACE_EXISTING overwrites an earlier file at the output path; if the move
				// throws, a copy followed by deleting the source is tried.
				Files.move(generatedFile, finalOutputPath, StandardCopyOption.REPLACE_EXISTING);
				logs.add("File moved to final destination");
			} catch (IOException e) {
				// Try copy if move fails
				try {
					Files.copy(generatedFile, finalOutputPath, StandardCopyOption.REPLACE_EXISTING);
					Files.deleteIfExists(generatedFile);
					logs.add("File copied to final destination");
				} catch (IOException copyError) {
					logs.add("Error moving file to final destination: " + copyError.getMessage());
					log.error("Error moving file to final destination", copyError);
					return null;
				}
			}
		} else {
			// Resize the image using ImageResizer
			logs.add("Resizing image from " + imageInfo.getWidth() + "x" + imageInfo.getHeight() + 
					" to " + targetSize + "x" + targetSize);
			
			// The resizer writes straight to the output path, which is why the generated file is
			// deleted separately afterwards.
			ImageResizer.ResizeResult resizeResult = ImageResizer.resizeImage(
				generatedFile, finalOutputPath, targetSize, targetSize, true);

			if (!resizeResult.isSuccess()) {
				logs.add("Image resize failed: " + resizeResult.getError());
				log.error("Failed to resize fingerprint image: {}", resizeResult.getError());
				return null;
			}

			logs.add("Image resized successfully");
			
			// Clean up the original generated file
			try {
				// A failed delete is only a warning; the resized output is still returned.
				Files.deleteIfExists(generatedFile);
				logs.add("Cleaned up original generated file");
			} catch (IOException e) {
				logs.add("Warning: Could not delete original generated file: " + e.getMessage());
				log.warn("Could not delete original generated file", e);
			}
		}

		// Verify final file exists
		if (!Files.exists(finalOutputPath)) {
			logs.add("Final output file does not exist at: " + finalOutputPath);
			return null;
		}

		// Get final image info for logging
		ImageResizer.ImageInfo finalImageInfo = ImageResizer.getImageInfo(finalOutputPath);
		if (finalImageInfo.isSuccess()) {
			logs.add("Final image verification: " + finalImageInfo.getWidth() + "x" + finalImageInfo.getHeight() + 
					", size: " + finalImageInfo.getSize() + " bytes");
		} else {
			logs.add("Warning: Could not verify final image: " + finalImageInfo.getError());
		}

		logs.add("Fingerprint post-processing completed successfully");
		return finalOutputPath;
	}
}
