/*
 * Renders a template with data into images by running the Node.js script templateToImage.js from
 * the configured Node runtime directory, then runs a post-processor chain over the resulting
 * folder. produceOutput checks that the template, data, config and script exist, runs node with
 * those paths and the output type, expects a folder named after the output file without its
 * extension, and passes it to the chain, merging the chain's results into the metadata. Each run
 * takes a numbered label from a shared counter and records its status under that label as
 * generated or failed, including when an exception is rethrown.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.postprocess.AugmentPostProcessor;
import com.evnetia.gritmold.postprocess.PostProcessContext;
import com.evnetia.gritmold.postprocess.PostProcessor;
import com.evnetia.gritmold.postprocess.PostProcessorChain;
import com.evnetia.gritmold.postprocess.WatermarkPostProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class TemplateImageGenerator extends AbstractDocumentGenerator {

	/**
	 * The default chain is built from WatermarkPostProcessor then AugmentPostProcessor, in that
	 * list order; the three-argument constructor substitutes any chain.
	 */
	private final PostProcessorChain processorChain;

	public TemplateImageGenerator(GritMoldConfig config) {
		super(config);
		this.processorChain = createProcessorChain();
	}

	public TemplateImageGenerator(GritMoldConfig config, ProcessExecutor executor,
			PostProcessorChain processorChain) {
		super(config, executor);
		this.processorChain = processorChain;
	}

	private static PostProcessorChain createProcessorChain() {
		List<PostProcessor> processors = Arrays.asList(
				new WatermarkPostProcessor(),
				new AugmentPostProcessor());
		return new PostProcessorChain(processors);
	}

	@Override
	public boolean supports(GenerationRequest.OutputFormat format) {
		return format == GenerationRequest.OutputFormat.PNG || format == GenerationRequest.OutputFormat.JPEG;
	}

	@Override
	protected String getName() {
		return "ImageDocumentGenerator";
	}

	@Override
	protected String getStandardLabel() {
		return "Template";
	}

	/**
	 * Uses the processing timeout from configuration when set, otherwise 0, and the value is
	 * passed to executor.execute as the timeout.
	 */
	@Override
	protected long getTimeoutMillis() {
		if (config.getProcessing() != null && config.getProcessing().getTimeoutMs() != null) {
			return config.getProcessing().getTimeoutMs();
		}
		return 0L;
	}

	@Override
	protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
		// The counter is static and shared, so labels count runs across all instances, e.g. the
		// third run with PNG output is labelled [PNG #3].
		final int num = AugmentStatusTracker.runCounter.incrementAndGet();
		final String outputType = describeOutputType(request);
		final String label = "[" + outputType + " #" + num + "]";
		List<String> logs = context.logs;
		try {
			validateInputs(request);
			ensureParentDirectory(request.getOutputPath());

			// Construct Node.js script path from NodeRuntime directory
			Path runtimePath = config.getNodeRuntime().getRuntimePath();
			Path nodeScript = runtimePath.resolve("templateToImage.js");
			requireScript(nodeScript);

			// Arguments reach the script in this fixed order; a null output type is passed as the
			// text null.
			List<String> cmd = Arrays.asList(getNodePath(), nodeScript.toString(), request.getDataPath().toString(),
					request.getTemplatePath().toString(), request.getOutputPath().toString(),
					request.getConfigPath().toString(), String.valueOf(request.getOutputType()));
			log.debug("Executing image generation command");
			ProcessExecutor.ProcessResult result = executor.execute(cmd, getEnvironment(), getTimeoutMillis());
			logs.addAll(result.getOutput());
			if (!result.getErrors().isEmpty()) {
				logs.addAll(result.getErrors());
			}
			if (result.getExitCode() != 0) {
				AugmentStatusTracker.updateStatus(label, "failed");
				return context.fail("Image generation failed with exit code: " + result.getExitCode());
			}
			// Strips only the last extension from the file name: out/report.png gives the folder
			// out/report, and archive.tar.gz gives archive.tar.
			String outputFileName = request.getOutputPath().getFileName().toString().replaceAll("\\.[^.]+$", "");
			Path outputFolder = request.getOutputPath().getParent().resolve(outputFileName);
			// The script must have created this directory; a regular file with that name also
			// counts as missing.
			if (!Files.exists(outputFolder) || !Files.isDirectory(outputFolder)) {
				AugmentStatusTracker.updateStatus(label, "failed");
				return context.fail("PNG output folder was not created at expected location: " + outputFolder);
			}

			context.metadata.put("puppeteer", true);
			// The same logs list and executor are handed to the post-processors, with the output
			// folder as their input.
			PostProcessContext ppc = new PostProcessContext(
					config, request, outputFolder, true, executor, logs);
			context.metadata.putAll(processorChain.runAll(ppc));
			AugmentStatusTracker.updateStatus(label, "generated");

			return outputFolder;
		} catch (Exception e) {
			// Marks the run failed before rethrowing, so the status also covers exceptions from
			// validation, the script check and the post-processors.
			AugmentStatusTracker.updateStatus(label, "failed");
			throw e;
		}
	}

	/**
	 * Uses the uppercased output type, or the output format's name when the type is null or blank,
	 * e.g. svg gives SVG.
	 */
	private static String describeOutputType(GenerationRequest request) {
		final String outputType = request.getOutputType();
		return outputType != null && !outputType.trim().isEmpty() ? outputType.toUpperCase()
				: request.getOutputFormat().name();
	}

	/**
	 * Throws IllegalArgumentException for the first missing file, checked in the order template,
	 * data, config.
	 */
	static void validateInputs(GenerationRequest request) {
		if (!Files.exists(request.getTemplatePath())) {
			throw new IllegalArgumentException("Template file does not exist: " + request.getTemplatePath());
		}
		if (!Files.exists(request.getDataPath())) {
			throw new IllegalArgumentException("Data file does not exist: " + request.getDataPath());
		}
		if (!Files.exists(request.getConfigPath())) {
			throw new IllegalArgumentException("Config file does not exist: " + request.getConfigPath());
		}
	}

	/**
	 * A missing script raises IllegalStateException, separating a runtime setup problem from bad
	 * request inputs.
	 */
	static void requireScript(Path nodeScript) {
		if (!Files.exists(nodeScript)) {
			throw new IllegalStateException("Node.js script not found: " + nodeScript);
		}
	}
}
