/*
 * Produces PDF output by running templateToPdf.js under node with the data, template, output and
 * config paths. A run counts as a failure if the script exits nonzero or leaves no file at the
 * output path. After a successful render, the request's config file is read for an eml section;
 * when that section is enabled, an .eml side output is made, and its path or error is stored in
 * the metadata. Every run gets a numbered label and ends with a generated or failed status line.
 * The static status methods are shared with other steps such as AugmentPostProcessor.
 */
package com.evnetia.gritmold.generator;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.EmlSettings;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF output: renders the template with {@code templateToPdf.js} from the node_runtime.
 * Also logs the status of labelled runs ({@code [PDF #1] generated},
 * {@code [TIFF #2] failed}, ...) that the image and TIFF steps report into, and, when the
 * config file's {@code eml} section is enabled, makes the {@code .eml} side output.
 */
public class AugmentStatusTracker extends AbstractDocumentGenerator {

    private static final Logger STATUS_LOG = LoggerFactory.getLogger(AugmentStatusTracker.class);

    /** Numbers the labelled runs of all generators. */
    public static final AtomicInteger runCounter = new AtomicInteger(0);

    /**
     * One reader per generator instance; it rereads the eml section of the request's config file
     * on every PDF run.
     */
    private final EmlSettingsReader emlSettingsReader = new EmlSettingsReader();

    public AugmentStatusTracker(GritMoldConfig config) {
        super(config);
    }

    /** Logs the status of a labelled run. */
    public static void updateStatus(String label, String status) {
        STATUS_LOG.info("{} {}", label, status);
    }

    /** Same as {@link #updateStatus(String, String)}. */
    public static void recordStatus(String label, String status) {
        updateStatus(label, status);
    }

    @Override
    public boolean supports(GenerationRequest.OutputFormat format) {
        return format == GenerationRequest.OutputFormat.PDF;
    }

    @Override
    protected String getName() {
        return "PdfDocumentGenerator";
    }

    @Override
    protected String getStandardLabel() {
        return "Template";
    }

    @Override
    protected long getTimeoutMillis() {
        // A missing processing section and a null timeout both yield 0, which the executor treats
        // as waiting without limit. The default config's 3000000 passes through unchanged as a
        // 3000-second limit.
        Long timeout = config.getProcessing() != null ? config.getProcessing().getTimeoutMs() : null;
        return timeout != null ? timeout : 0L;
    }

    @Override
    protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
        // The counter is static and atomic, so numbers keep rising across instances and concurrent
        // runs never share one. The first run in the process is labelled [PDF #1].
        final String label = "[PDF #" + runCounter.incrementAndGet() + "]";
        List<String> logs = context.logs;
        try {
            // Runs before any process is launched, so bad inputs throw here and the catch block
            // below logs the run as failed.
            TemplateImageGenerator.validateInputs(request);
            ensureParentDirectory(request.getOutputPath());

            Path nodeScript = config.getNodeRuntime().getRuntimePath().resolve("templateToPdf.js");
            TemplateImageGenerator.requireScript(nodeScript);
            // The script reads its arguments by position: data, template, output, config, then the
            // output type. String.valueOf turns a null output type into the text "null".
            List<String> cmd = Arrays.asList(getNodePath(), nodeScript.toString(), request.getDataPath().toString(),
                    request.getTemplatePath().toString(), request.getOutputPath().toString(),
                    request.getConfigPath().toString(), String.valueOf(request.getOutputType()));
            ProcessExecutor.ProcessResult result = executor.execute(cmd, getEnvironment(), getTimeoutMillis());
            logs.addAll(result.getOutput());
            logs.addAll(result.getErrors());
            // A zero exit code alone is not enough; the file must also exist. The message reports
            // the exit code when it is nonzero, otherwise the missing path.
            if (result.getExitCode() != 0 || !Files.exists(request.getOutputPath())) {
                updateStatus(label, "failed");
                return context.fail(result.getExitCode() != 0
                        ? "PDF generation failed with exit code: " + result.getExitCode()
                        : "PDF was not created at expected location: " + request.getOutputPath());
            }
            context.metadata.put("puppeteer", true);

            // The EML step runs only once the PDF exists. If it fails, the PDF still succeeds and
            // the failure is only recorded as emlError.
            EmlSettings emlSettings = emlSettingsReader.readEmlSettings(request.getConfigPath());
            if (emlSettings.enabled) {
                GenerationResult eml = emlSettingsReader.generateEmlSideOutput(config, request, emlSettings, logs);
                if (eml.isSuccess()) {
                    context.metadata.put("emlOutput", eml.getOutputPath().toString());
                } else {
                    context.metadata.put("emlError", eml.getErrorMessage());
                }
            }
            updateStatus(label, "generated");
            return request.getOutputPath();
        } catch (Exception e) {
            updateStatus(label, "failed");
            throw e;
        }
    }
}
