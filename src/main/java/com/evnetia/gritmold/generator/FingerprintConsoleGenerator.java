/*
 * Produces a text file by running fingerprint-gen in console mode. It reuses the image generator's
 * data-path check, config map and command builder, and adds only the info flag. On a zero exit
 * code, the tool's standard output becomes the file content, line by line. A nonzero exit code
 * ends the run through context.fail, without writing anything.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.util.VenvPaths;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Text output: runs {@code fingerprint-gen} in console mode ({@code --info}) with the
 * fingerprint configuration and writes what the tool prints to the {@code .txt} output.
 */
public class FingerprintConsoleGenerator extends FingerprintImageGenerator {

	public FingerprintConsoleGenerator(GritMoldConfig config) {
		super(config);
	}

	@Override
	public boolean supports(GenerationRequest.OutputFormat format) {
		return format == GenerationRequest.OutputFormat.TEXT;
	}

	@Override
	protected String getName() {
		return "FingerprintConsoleGenerator";
	}

	@Override
	protected String getStandardLabel() {
		return "Console";
	}

	@Override
	protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
		validateDataPath(request);
		ensureParentDirectory(request.getOutputPath());

		// Builds the same map the image generator uses; setting info to true switches the tool to
		// printing instead of drawing.
		Map<String, Object> config = buildConfig(request);
		config.put("info", true);
		List<String> cmd = buildCommand(request.getOutputPath(), config);
		context.logs.add("Executing fingerprint-gen in console mode");

		// No timeout is passed, so this waits until the tool exits. The venv environment is
		// derived from the Python environment path held in the config map.
		ProcessExecutor.ProcessResult result = executor.execute(cmd, VenvPaths.venvEnvironment(getPythonEnvPath(config)));
		context.logs.addAll(result.getErrors());
		// Standard output is added to the logs only on failure, because on success it becomes the
		// file itself.
		if (result.getExitCode() != 0) {
			context.logs.addAll(result.getOutput());
			return context.fail("fingerprint-gen failed with exit code: " + result.getExitCode());
		}

		// Each captured line becomes one UTF-8 line of the file, so an empty output yields an
		// empty file. The line count goes into the metadata.
		Files.write(request.getOutputPath(), result.getOutput(), StandardCharsets.UTF_8);
		context.metadata.put("lines", result.getOutput().size());
		return request.getOutputPath();
	}
}
