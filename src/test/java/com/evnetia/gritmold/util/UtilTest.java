/*
 * Tests the utility layer against real files in a temporary folder. It covers configuration round
 * trips through JSON, request validation, text and CSV reports, placeholder substitution and image
 * resizing. It also covers console capture, the file helpers, and a media-asset path through the
 * generation service. Each test builds its inputs with TestSupport.write or ImageIO, calls the
 * code under test, then reads the written files or returned result objects back to check them. The
 * default-config checks depend on the current directory, because default runtime folders resolve
 * against it.
 */
package com.evnetia.gritmold.util;

import static com.evnetia.gritmold.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.MediaAssetsConfig;
import com.evnetia.gritmold.config.NodeRuntimeConfig;
import com.evnetia.gritmold.config.OutputConfig;
import com.evnetia.gritmold.config.ProcessingConfig;
import com.evnetia.gritmold.config.PythonRuntimeConfig;
import com.evnetia.gritmold.core.model.GenerationMetadata;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationRequest.OutputFormat;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.core.service.DocumentGenerationService;
import com.evnetia.gritmold.core.service.RegexTemplateProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void configSavedAndLoadedBack() throws Exception {
        GritMoldConfig config = new GritMoldConfig(
                new NodeRuntimeConfig(dir.resolve("node"), "/usr/bin/node", "/usr/bin/chromium"),
                new PythonRuntimeConfig(dir.resolve("python runtime")),
                new MediaAssetsConfig(dir.resolve("assets"), dir.resolve("assets/metadata.json")),
                new ProcessingConfig(5000L, false),
                new OutputConfig(dir.resolve("out"), true));
        Path file = dir.resolve("conf/gritmold.json");
        ConfigLoader.saveConfig(config, file);
        // A line break in the saved JSON is taken as evidence of pretty printing.
        assertTrue(Files.readString(file).contains("\n"), "pretty-printed");

        // Puts an unknown key at the start of the JSON object; loading must still succeed, so the
        // loader ignores fields it does not know.
        write(file, Files.readString(file).replaceFirst("\\{", "{\"unknownKey\": 1,"));
        GritMoldConfig loaded = ConfigLoader.loadConfig(file);
        assertEquals(dir.resolve("node"), loaded.getNodeRuntime().getRuntimePath());
        assertEquals("/usr/bin/chromium", loaded.getNodeRuntime().getChromePath());
        assertEquals(dir.resolve("python runtime"), loaded.getPythonRuntime().getRuntimePath());
        assertEquals(dir.resolve("assets/metadata.json"), loaded.getMediaAssets().getMetadataPath());
        assertEquals(5000L, loaded.getProcessing().getTimeoutMs());
        assertEquals(dir.resolve("out"), loaded.getOutput().getOutputPath());

        Path cwd = Paths.get("").toAbsolutePath();
        // A config file that does not exist, and a resource absent from the class path, both fall
        // back to defaults whose runtime folders resolve against the current directory.
        assertEquals(cwd.resolve("node_runtime"), ConfigLoader.loadConfig(dir.resolve("none.json")).getNodeRuntime().getRuntimePath());
        assertEquals(cwd.resolve("python_runtime"),
                ConfigLoader.loadConfigFromClasspath("no-such-config.json").getPythonRuntime().getRuntimePath());
    }

    @Test
    void requestValidatorChecksTheTemplate() throws Exception {
        Path data = write(dir.resolve("data.json"), "{}");
        // The same data file fills the data and config slots, so only the template is wrong and
        // the summary must name it as missing.
        GenerationRequest missing = new GenerationRequest(dir.resolve("none.ejs"), data, dir.resolve("o.pdf"),
                data, OutputFormat.PDF, null, null);
        RequestValidator.ValidationResult result = RequestValidator.validate(missing);
        assertFalse(result.isValid());
        assertTrue(result.getErrorSummary().contains("Template file does not exist"), result.getErrorSummary());

        // Passing the temporary folder itself as the template fails the regular-file check.
        GenerationRequest folder = new GenerationRequest(dir, data, dir.resolve("o.png"), data, OutputFormat.PNG, null, null);
        assertTrue(RequestValidator.validate(folder).getErrorSummary().contains("not a regular file"));
        // An AUDIO request with no template at all is valid, so the template check does not apply
        // to that format.
        GenerationRequest audio = new GenerationRequest(null, data, dir.resolve("o.wav"), data, OutputFormat.AUDIO, null, null);
        assertTrue(RequestValidator.validate(audio).isValid());
    }

    @Test
    void reports() throws Exception {
        Instant start = Instant.now();
        Path output = write(dir.resolve("doc.pdf"), "%PDF-1.4");
        Map<String, Object> info = new HashMap<>();
        info.put("pages", 2);
        // Spans 1500 ms with an 8-byte output, since "%PDF-1.4" is 8 bytes. The report must show
        // Duration 1.50s, Output Size 8 B, Processing Time 1500ms, and the pages entry indented by
        // four spaces.
        GenerationResult success = new GenerationResult(true, output, start, start.plusMillis(1500),
                Arrays.asList("rendered"), null, new GenerationMetadata("PdfDocumentGenerator", "Template", 8, 1500, info));
        // The message holds quotes and a comma, so that the CSV row must quote and escape it.
        GenerationResult failure = GenerationResult.failure("bad \"template\", line 3", start, null);

        ReportWriter.writeReport(success, dir.resolve("report/report.txt"));
        String report = Files.readString(dir.resolve("report/report.txt"));
        // The start time is written as year-month-day hours:minutes:seconds and ends the line.
        assertTrue(report.matches("(?s).*Start Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"), report);
        assertTrue(report.contains("Duration: 1.50s") && report.contains("Output Size: 8 B"), report);
        assertTrue(report.contains("Processing Time: 1500ms") && report.contains("    pages: 2"), report);

        ReportWriter.writeCsvReport(Arrays.asList(success, failure), dir.resolve("report.csv"));
        List<String> rows = Files.readAllLines(dir.resolve("report.csv"));
        // One header row plus one row per result.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("SUCCESS,") && rows.get(1).contains(",8,PdfDocumentGenerator,"), rows.get(1));
        // The failure row ends with size 0, an empty generator field, and the message wrapped in
        // quotes with each inner quote doubled.
        assertTrue(rows.get(2).endsWith(",0,,\"bad \"\"template\"\", line 3\""), rows.get(2));
    }

    @Test
    void regexTemplates() throws Exception {
        Path template = write(dir.resolve("t.txt"), "Hi <%= user.name %> from <%=city%>, <%= user.name.first %>");
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Ada");
        Map<String, Object> data = new HashMap<>();
        data.put("user", user);
        // Traces the three placeholders: user.name gives Ada, the missing key city gives the text
        // null, and user.name.first reaches into a string and gives undefined; spaces inside the
        // tags are optional.
        assertEquals("Hi Ada from null, undefined", new RegexTemplateProcessor().processTemplate(template, data));
    }

    @Test
    void imageResizing() throws Exception {
        Path source = dir.resolve("wide.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", source.toFile());

        // With the last argument true, a 200 by 100 source asked into 50 by 50 comes out 50 pixels
        // wide and stays a PNG; the height is not checked.
        assertTrue(ImageResizer.resizeImage(source, dir.resolve("small.png"), 50, 50, true).isSuccess());
        ImageResizer.ImageInfo small = ImageResizer.getImageInfo(dir.resolve("small.png"));
        assertEquals(50, small.getWidth());
        assertEquals("PNG", small.getFormat());

        // Fitting 200 by 100 into an 80 by 80 box scales by the tighter factor, 80/200 = 0.4,
        // which gives 80 by 40.
        ImageResizer.ResizeResult fitted = ImageResizer.resizeKeepAspect(source, dir.resolve("fit.jpg"), 80, 80);
        assertTrue(fitted.isSuccess(), fitted.getError());
        BufferedImage fit = ImageIO.read(dir.resolve("fit.jpg").toFile());
        assertEquals(80, fit.getWidth());
        assertEquals(40, fit.getHeight());

        // already at the size: over an existing file, into a new folder, and into another format
        assertTrue(ImageResizer.resizeImage(source, dir.resolve("small.png"), 200, 100, true).isSuccess());
        // Asking for the source's own size still writes the target, replacing the 50-wide
        // small.png with a 200-wide one.
        assertEquals(200, ImageIO.read(dir.resolve("small.png").toFile()).getWidth());
        // The missing folder new is created for the target.
        assertTrue(ImageResizer.resizeImage(source, dir.resolve("new/same.png"), 200, 100, true).isSuccess());
        assertTrue(ImageResizer.resizeImage(source, dir.resolve("same.jpg"), 200, 100, true).isSuccess());
        // The written format is identified from the file's content through an ImageIO reader, not
        // from its extension.
        try (ImageInputStream in = ImageIO.createImageInputStream(dir.resolve("same.jpg").toFile())) {
            assertEquals("jpeg", ImageIO.getImageReaders(in).next().getFormatName().toLowerCase());
        }

        // a transparent PNG into a JPEG, and a palette image keeps its colours
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("clear.png").toFile());
        // Turning a 40 by 40 ARGB image into a 20 by 20 JPEG must succeed, even though JPEG has no
        // alpha channel.
        ImageResizer.ResizeResult flat = ImageResizer.resizeImage(dir.resolve("clear.png"), dir.resolve("clear.jpg"), 20, 20, true);
        assertTrue(flat.isSuccess(), flat.getError());
        // Palette entry 0 is red 10, green 200, blue 77. A new indexed image is all index 0, so
        // every pixel must still read back as that colour after resizing.
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {10, 120}, new byte[] {(byte) 200, 20}, new byte[] {77, (byte) 250});
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_INDEXED, palette), "png", dir.resolve("palette.png").toFile());
        assertTrue(ImageResizer.resizeImage(dir.resolve("palette.png"), dir.resolve("palette2.png"), 20, 20, false).isSuccess());
        assertEquals(new Color(10, 200, 77).getRGB(), ImageIO.read(dir.resolve("palette2.png").toFile()).getRGB(5, 5));

        // Writing to a .tif target must report failure, and so must reading info from a file that
        // does not exist.
        assertFalse(ImageResizer.resizeImage(source, dir.resolve("out.tif"), 10, 10, false).isSuccess());
        assertFalse(ImageResizer.getImageInfo(dir.resolve("none.png")).isSuccess());
    }

    @Test
    void logCaptureAndFiles() throws Exception {
        LogCapture capture = new LogCapture();
        // Between start and stop, each line printed to System.out or System.err is recorded with a
        // STDOUT: or STDERR: prefix, in print order.
        capture.start();
        System.out.println("to stdout");
        System.err.println("to stderr");
        capture.stop();
        assertFalse(capture.isCapturing());
        assertEquals(Arrays.asList("STDOUT: to stdout", "STDERR: to stderr"), capture.getMessages());

        write(dir.resolve("tree/a.PNG"), "a");
        write(dir.resolve("tree/sub/b.png"), "b");
        write(dir.resolve("tree/sub/c.txt"), "c");
        // a.PNG and sub/b.png both count while c.txt does not, so the extension match ignores case
        // and the listing descends into subfolders.
        assertEquals(2, FileUtils.listFiles(dir.resolve("tree"), FileUtils.extensionFilter("png")).size());
        // Must return true and leave neither the folder nor anything in it.
        assertTrue(FileUtils.deleteRecursively(dir.resolve("tree")));
        assertFalse(Files.exists(dir.resolve("tree")));
    }

    @Test
    void mediaAssetsSelectedByFilters() throws Exception {
        Path clip = write(dir.resolve("assets/intro.mp4"), "video bytes");
        // Only intro.mp4 exists on disk; gone.mp4 is listed in the metadata but has no file.
        write(dir.resolve("assets/metadata.json"), "[{\"filename\": \"intro.mp4\", \"type\": \"video\", \"lang\": \"en\"},"
                + " {\"filename\": \"gone.mp4\", \"type\": \"video\", \"lang\": \"de\"}]");
        // Only the media-assets part of the configuration is set; the other four parts are null.
        GritMoldConfig config = new GritMoldConfig(null, null,
                new MediaAssetsConfig(dir.resolve("assets"), dir.resolve("assets/metadata.json")), null, null);
        DocumentGenerationService service = new DocumentGenerationService(config);
        Path data = write(dir.resolve("data.json"), "{}");

        Map<String, String> filters = new HashMap<>();
        // The key and value differ in case from the metadata (Type/VIDEO against type/video), yet
        // the asset is still found.
        filters.put("Type", "VIDEO");
        filters.put("lang", "en");
        // The data file fills the template, data and config slots; with filters set, the output
        // must end up holding the matching asset's bytes and the metadata must name its media
        // type.
        GenerationResult copied = service.generate(new GenerationRequest(data, data, dir.resolve("out/clip.mp4"),
                data, OutputFormat.HTML, filters, null));
        assertTrue(copied.isSuccess(), copied.getErrorMessage());
        assertEquals("video bytes", Files.readString(dir.resolve("out/clip.mp4")));
        assertEquals("video", copied.getMetadata().getAdditionalInfo().get("mediaType"));
        assertTrue(copied.getMetadata().getProcessingTimeMs() <= copied.getDuration().toMillis());

        filters.put("lang", "de");
        // With lang set to de the only candidate is gone.mp4, whose file is absent, so the request
        // fails with a "No matching assets" message and the existing clip is left in place.
        GenerationResult none = service.generate(new GenerationRequest(data, data, dir.resolve("out/x.mp4"),
                data, OutputFormat.HTML, filters, null));
        assertFalse(none.isSuccess());
        assertTrue(none.getErrorMessage().startsWith("No matching assets"), none.getErrorMessage());
        assertTrue(Files.exists(clip));
    }
}
