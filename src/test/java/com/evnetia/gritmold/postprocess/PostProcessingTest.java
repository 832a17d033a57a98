/*
 * Exercises the steps that run after a document is rendered, through the full generation service
 * built from TestSupport.stubConfig. Before each test the example template and data are copied
 * into a fresh temporary folder. Each test then writes a config.json and asks for a PNG or PDF.
 * The checks read the metadata map (augmentSucceeded, watermarkError, emlOutput, emlError) and the
 * files left in the folder. A step that fails shows up as an error key, while the overall result
 * is still expected to succeed.
 */
package com.evnetia.gritmold.postprocess;

import static com.evnetia.gritmold.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnetia.gritmold.TestSupport;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationRequest.OutputFormat;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.core.service.DocumentGenerationService;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The post-processing steps: augment, a failing watermark, and the .eml side output of the PDF generator. */
class PostProcessingTest {

    @TempDir
    Path dir;
    private final DocumentGenerationService service = new DocumentGenerationService(TestSupport.stubConfig());

    @BeforeEach
    void copyExample() throws Exception {
        TestSupport.copyExample(dir);
    }

    /**
     * Rewrites config.json on each call, so a second call in one test replaces the first
     * configuration; outputType is passed through unchanged, which lets a test put a file path
     * there.
     */
    private GenerationResult generate(OutputFormat format, String output, String config, String outputType)
            throws Exception {
        Path configFile = write(dir.resolve("config.json"), config);
        return service.generate(new GenerationRequest(dir.resolve("invoice.ejs"), dir.resolve("invoice.json"),
                dir.resolve(output), configFile, format, new HashMap<>(), outputType));
    }

    @Test
    void augmentPages() throws Exception {
        GenerationResult result = generate(OutputFormat.PNG, "pages.png", "{\"width\": 400, \"height\": 300,"
                + " \"augment\": {\"enabled\": true, \"caseIds\": \"blur,case-7\", \"outputDir\": \"aug\"}}", "png");
        assertTrue(result.isSuccess(), result.getErrorMessage());
        Map<String, Object> info = result.getMetadata().getAdditionalInfo();
        // Counts the files the generator left in the pages folder; the augment metadata must
        // report the same number of pages.
        int pages = Files.list(dir.resolve("pages")).toArray().length;
        assertEquals(true, info.get("augmentSucceeded"));
        assertEquals(pages, ((Map<?, ?>) info.get("augment")).get("pages"));
        // The blurred variant must keep the 400 by 300 size that the config asked for.
        BufferedImage blurred = ImageIO.read(dir.resolve("aug/blur/page_1.png").toFile());
        assertEquals(400, blurred.getWidth());
        assertEquals(300, blurred.getHeight());
        assertTrue(Files.exists(dir.resolve("aug/case-7/page_1.png")));
        long elapsed = result.getDuration().toMillis();
        long processing = result.getMetadata().getProcessingTimeMs();
        // The recorded processing time must lie between zero and the result's wall-clock duration.
        assertTrue(processing >= 0 && processing <= elapsed, processing + " ms of " + elapsed);
    }

    @Test
    void aFailingStepIsReportedAndTheChainGoesOn() throws Exception {
        // the output type names a logo that is no image: the watermark step fails
        GenerationResult result = generate(OutputFormat.PNG, "pages.png",
                "{\"augment\": {\"enabled\": true, \"caseIds\": \"flip\", \"outputDir\": \"aug\"}}",
                dir.resolve("invoice.json").toString());
        assertTrue(result.isSuccess(), result.getErrorMessage());
        Map<String, Object> info = result.getMetadata().getAdditionalInfo();
        assertTrue(info.containsKey("watermarkError"), info.toString());
        assertEquals(true, info.get("augmentSucceeded"));
        assertTrue(Files.exists(dir.resolve("aug/flip/page_1.png")));
    }

    @Test
    void pdfWithEmlSideOutput() throws Exception {
        GenerationResult result = generate(OutputFormat.PDF, "invoice.pdf",
                "{\"eml\": {\"enabled\": true, \"outputDir\": \"mail\"}}", "pdf");
        assertTrue(result.isSuccess(), result.getErrorMessage());
        Path eml = dir.resolve("mail/invoice.eml");
        assertEquals(eml.toString(), result.getMetadata().getAdditionalInfo().get("emlOutput"));
        assertTrue(Files.readString(eml).contains("Subject: Your invoice 2026-042"));

        // Replaces the data with a record holding only title, customer, items and total.
        Files.delete(dir.resolve("invoice.json"));
        write(dir.resolve("invoice.json"), "{\"title\": \"No mail data\", \"customer\": {\"name\": \"x\"}, \"items\": [], \"total\": 0}");
        // For this data the .eml step must report an error that mentions EmailMetaDomain, while
        // the PDF itself still succeeds and no other.eml is written beside it.
        result = generate(OutputFormat.PDF, "other.pdf", "{\"eml\": {\"enabled\": true}}", "pdf");
        assertTrue(result.isSuccess(), result.getErrorMessage());
        assertTrue(String.valueOf(result.getMetadata().getAdditionalInfo().get("emlError")).contains("EmailMetaDomain"));
        assertFalse(Files.exists(dir.resolve("other.eml")));
    }
}
