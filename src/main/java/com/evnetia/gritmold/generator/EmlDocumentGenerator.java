/*
 * Builds EML or MSG output in two external steps. produceOutput checks the three input files,
 * materializes the data file, and reads subject, sender and recipients from it. It then runs
 * templateToHtml.js under Node into a temporary HTML file, and runs the Python eml-cli or msg-cli
 * tool with that HTML and a temporary recipients JSON. Success needs a zero exit and an existing
 * output file; the finally block removes the temporary HTML, any extracted bundle and a separate
 * materialized data copy.
 */
package com.evnetia.gritmold.generator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;
import com.evnetia.gritmold.core.model.EmailMetaDomain;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.util.RuntimeSetup;
import com.evnetia.gritmold.util.ProcessResultMapper;
import com.evnetia.gritmold.util.VenvPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Renders the template and data into HTML with templateToHtml.js, then
 * builds the .eml message with the `eml-cli` tool, passing the recipients
 * in a temporary JSON file.
 */
public class EmlDocumentGenerator extends AbstractDocumentGenerator {

    /**
     * Shared static mapper, used only to write the recipients file.
     */
    private static final ObjectMapper jsonWriter = new ObjectMapper();

    public EmlDocumentGenerator(GritMoldConfig config) {
        super(config);
    }

    public EmlDocumentGenerator(GritMoldConfig config, ProcessExecutor executor) {
        super(config, executor);
    }

    @Override
    public boolean supports(GenerationRequest.OutputFormat format) {
        // MSG follows the same path; runEmlCli only swaps eml-cli for msg-cli.
        return format == GenerationRequest.OutputFormat.EML || format == GenerationRequest.OutputFormat.MSG;
    }

    @Override
    protected String getName() {
        return "EmlDocumentGenerator";
    }

    @Override
    protected String getStandardLabel() {
        return "Template+RFC5322";
    }

    @Override
    protected Path produceOutput(GenerationRequest request, ExecutionContext context) throws Exception {
        List<String> logs = context.logs;
        // Declared outside try so finally can delete whatever was created before a failure. Each
        // stays null until its step has run.
        Path materializedDataPath = null;
        Path tempHtml = null;
        Path extractedMain = null;

        try {
            validateInputs(request);
            ensureParentDirectory(request.getOutputPath());

            // The result may be the original data file or a separate file. finally deletes it only
            // when it differs from request.getDataPath().
            materializedDataPath = EmailMetaDomain.materializeDataPath(request.getDataPath());

            EmailMetaDomain meta = EmailMetaDomain.fromDataJson(materializedDataPath);

            tempHtml = Files.createTempFile("gritmold-eml-", ".html");
            runTemplateToHtml(request, materializedDataPath, tempHtml, logs);

            // If runEmlCli throws, this variable stays null. For that reason runEmlCli deletes the
            // bundle itself on a runtime failure, and finally here handles the success path.
            extractedMain = runEmlCli(request, meta, tempHtml, logs);

            // A zero exit code is not enough: a missing output file becomes a handled failure
            // through context.fail.
            if (!Files.exists(request.getOutputPath())) {
                return context.fail(".eml file was not created at expected location: " + request.getOutputPath());
            }

            context.metadata.put("subject", meta.getSubject());
            // Counts all three lists; for example, 2 to, 1 cc and 0 bcc give 3.
            context.metadata.put("recipientCount", meta.getTo().size() + meta.getCc().size() + meta.getBcc().size());

            return request.getOutputPath();

        } finally {
            if (tempHtml != null) {
                try {
                    Files.deleteIfExists(tempHtml);
                } catch (IOException ignored) {}
            }
            if (extractedMain != null) {
                try {
                    Files.deleteIfExists(extractedMain);
                } catch (IOException ignored) {}
            }
            // Deleting only a distinct copy leaves the caller's own data file in place.
            if (materializedDataPath != null && !materializedDataPath.equals(request.getDataPath())) {
                try {
                    Files.deleteIfExists(materializedDataPath);
                } catch (IOException ignored) {}
            }
        }
    }

    private void runTemplateToHtml(GenerationRequest request, Path materializedDataPath,
                                    Path tempHtml, List<String> logs) {
        // Requires a configured node runtime whose runtime directory contains the script directly.
        Path scriptPath = config.getNodeRuntime().getRuntimePath().resolve("templateToHtml.js");
        if (!Files.exists(scriptPath)) {
            throw new IllegalStateException("Node.js script not found: " + scriptPath);
        }

        // Positional arguments in the order: data file, template, output HTML.
        List<String> command = Arrays.asList(getNodePath(),
                scriptPath.toString(),
                materializedDataPath.toString(),
                request.getTemplatePath().toString(),
                tempHtml.toString()
        );

        // Runs with an empty environment map rather than getEnvironment(), so no Puppeteer path is
        // added for this step.
        ProcessExecutor.ProcessResult result = executor.execute(command, new HashMap<>());
        logs.addAll(result.getOutput());
        if (!result.getErrors().isEmpty()) {
            logs.addAll(result.getErrors());
        }
        if (result.getExitCode() != 0) {
            throw new IllegalStateException("templateToHtml.js failed with exit code " + result.getExitCode());
        }
        // createTempFile already created the file, so the zero-length test is what catches a
        // script that exited 0 but wrote nothing.
        if (!Files.exists(tempHtml) || tempHtml.toFile().length() == 0) {
            throw new IllegalStateException("templateToHtml.js produced no HTML at " + tempHtml);
        }
    }

    private Path runEmlCli(GenerationRequest request, EmailMetaDomain meta, Path tempHtml,
                            List<String> logs) throws IOException {
        
        Path runtimePath = config.getPythonRuntime().getRuntimePath();
        Path venvPython = VenvPaths.venvPython(runtimePath);
        // Write recipients file
        Path tempRecipients = writeRecipientsFile(meta);
        // The venv interpreter and the extracted bundle are used together only when both are
        // present. Otherwise the command falls back to "uv run" inside the runtime directory.
        Path extractedMain = RuntimeSetup.extractPythonBundle(runtimePath);
        // Only MSG selects msg-cli; EML and any other format use eml-cli.
        String cli = request.getOutputFormat() == GenerationRequest.OutputFormat.MSG ? "msg-cli" : "eml-cli";

        List<String> command = new ArrayList<>();
        if (extractedMain != null && Files.exists(venvPython)) {
                command.add(venvPython.toString());
                command.add(extractedMain.toString());
                command.add(cli);
            } else {
                command.add(RuntimeSetup.resolveExecutable("uv"));
                command.add("run");
                command.add("--directory");
                command.add(runtimePath.toString());
                command.add(cli);
            }
            
            // The same options follow the tool name in both command forms.
            command.addAll(Arrays.asList(
                "--html", tempHtml.toString(),
                "--output", request.getOutputPath().toString(),
                "--subject", meta.getSubject(),
                "--sender-email", meta.getSenderEmail(),
                "--sender-name", meta.getSenderName(),
                "--recipients-file", tempRecipients.toString()
        ));

        try {
            Map<String, String> environment = new HashMap<>();
            // PYTHONUTF8=1 switches Python into UTF-8 mode, so non-ASCII subjects and names keep
            // their encoding through the process.
            environment.put("PYTHONUTF8", "1");
            ProcessExecutor.ProcessResult result = executor.execute(command, environment);
            logs.addAll(result.getOutput());
            if (!result.getErrors().isEmpty()) {
                logs.addAll(result.getErrors());
            }
            if (result.getExitCode() != 0) {
                // Diagnostics parsed from the tool output are appended to the exception message.
                Map<?, ?> diagnostics = ProcessResultMapper.parseOutput(result, cli);
                throw new IllegalStateException(cli + " failed with exit code " + result.getExitCode() + ": " + diagnostics);
            }
        } catch (RuntimeException e) {
            // the caller never gets the bundle path to delete
            if (extractedMain != null) {
                try {
                    Files.deleteIfExists(extractedMain);
                } catch (IOException ignored) {}
            }
            throw e;
        } finally {
            // The recipients file is removed on every path, whether the run succeeds or fails.
            try {
                Files.deleteIfExists(tempRecipients);
            } catch (IOException ignored) {}
        }

        // Returned so produceOutput's finally can delete it after success. It is null when no
        // bundle was extracted.
        return extractedMain;
    }

    /**
     * Writes a recipients JSON file for the `--recipients-file` option:
     * {"to": [{"email":..,"name":..}, ...], "cc": [...], "bcc": [...]}.
     */
    private Path writeRecipientsFile(EmailMetaDomain meta) throws IOException {
        // The payload is a HashMap, so the order of to, cc and bcc in the JSON is not fixed. Each
        // entry is a LinkedHashMap, so email always precedes name.
        Map<String, Object> payload = new HashMap<>();
        payload.put("to", meta.getTo().stream().map(r -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("email", r.getEmail());
            entry.put("name", r.getName());
            return entry;
        }).collect(Collectors.toList()));
        payload.put("cc", meta.getCc().stream().map(r -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("email", r.getEmail());
            entry.put("name", r.getName());
            return entry;
        }).collect(Collectors.toList()));
        payload.put("bcc", meta.getBcc().stream().map(r -> {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("email", r.getEmail());
            entry.put("name", r.getName());
            return entry;
        }).collect(Collectors.toList()));

        // Created in the system temporary directory; runEmlCli deletes it in its finally block.
        Path temp = Files.createTempFile("gritmold-rcpt-", ".json");
        jsonWriter.writeValue(temp.toFile(), payload);
        return temp;
    }

    private void validateInputs(GenerationRequest request) {
        // All three paths must exist before anything is created. A missing one throws
        // IllegalArgumentException, which generate turns into a failure result.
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

}
