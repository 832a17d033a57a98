/*
 * Drives each output format of GritMoldCore and DocumentGenerationService the way a user calls
 * them. Every test starts from the example invoice template and data, copied into a fresh temp
 * folder. Results are read back with standard readers: PDFBox for PDF text, ImageIO for PNG, JPEG
 * and TIFF, the sound API for WAV length, and POI for MSG. Each test pairs a success path with a
 * failing input that must return false, and several also check that nothing is left on disk.
 */
package com.evnetia.gritmold;

import static com.evnetia.gritmold.TestSupport.STUBS;
import static com.evnetia.gritmold.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnetia.gritmold.config.GritMoldConfig;
import com.evnetia.gritmold.config.NodeRuntimeConfig;
import com.evnetia.gritmold.core.model.GenerationRequest;
import com.evnetia.gritmold.core.model.GenerationRequest.OutputFormat;
import com.evnetia.gritmold.core.model.GenerationResult;
import com.evnetia.gritmold.core.service.DocumentGenerationService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hsmf.MAPIMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a user calls it, with the stand-ins of stubs/ doing the outside work. */
class EndToEndTest {

    @TempDir
    Path dir;
    private Path template;
    private Path data;
    /**
     * JUnit makes a fresh instance per test method, so each test gets its own core built from the
     * test config.
     */
    private final GritMoldCore core = new GritMoldCore(TestSupport.stubConfig());

    /**
     * Runs before every test so each one starts from unmodified example files; tiff() rewrites the
     * data file.
     */
    @BeforeEach
    void copyExample() throws Exception {
        TestSupport.copyExample(dir);
        template = dir.resolve("invoice.ejs");
        data = dir.resolve("invoice.json");
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Builds a map from alternating key and value arguments, and the keys must be Strings. For
     * example, options("a", 1, "b", 2) gives {a=1, b=2}.
     */
    private static Map<String, Object> options(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Duration is frame count divided by frame rate; for example, 44100 frames at 22050 per second
     * gives 2.0. The call also fails the test unless the file is WAVE.
     */
    private static double seconds(Path wav) throws Exception {
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav.toFile());
        assertEquals(AudioFileFormat.Type.WAVE, format.getType());
        return format.getFrameLength() / format.getFormat().getFrameRate();
    }

    @Test
    void pdf() throws Exception {
        assertTrue(core.generatePdf(template.toString(), data.toString(), path("invoice.pdf"), "pdf"));
        try (PDDocument pdf = PDDocument.load(dir.resolve("invoice.pdf").toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Invoice 2026-042") && text.contains("Dear Ada Lovelace"), text);
        }
        // The raw bytes must start with the PDF header; ISO-8859-1 maps every byte to one char.
        assertTrue(new String(Files.readAllBytes(dir.resolve("invoice.pdf")), StandardCharsets.ISO_8859_1)
                .startsWith("%PDF-"));

        // Points the node runtime at the temp folder instead of the test runtime, so generatePdf
        // must fail and write nothing.
        GritMoldCore broken = new GritMoldCore(new GritMoldConfig(new NodeRuntimeConfig(dir),
                TestSupport.stubConfig().getPythonRuntime(), null, null, null));
        assertFalse(broken.generatePdf(template.toString(), data.toString(), path("none.pdf"), "pdf"));
        assertFalse(Files.exists(dir.resolve("none.pdf")));
    }

    @Test
    void pngAndJpegPages() throws Exception {
        // no process id: the output type is null
        assertTrue(core.generateImage(template.toString(), data.toString(), path("invoice.png"), null));
        // Pages go into a folder named after the output file without its extension, one file per
        // page starting at page_1; for example, invoice.png gives invoice/page_1.png.
        try (ImageInputStream in = ImageIO.createImageInputStream(dir.resolve("invoice/page_1.png").toFile())) {
            assertEquals("png", ImageIO.getImageReaders(in).next().getFormatName().toLowerCase());
        }
        BufferedImage page = ImageIO.read(dir.resolve("invoice/page_1.png").toFile());
        // The page counts as not blank if any pixel differs from the top-left one.
        assertTrue(IntStream.range(0, page.getHeight()).anyMatch(y -> IntStream.range(0, page.getWidth())
                .anyMatch(x -> page.getRGB(x, y) != page.getRGB(0, 0))), "the page is not blank");

        assertTrue(core.generateJpegImage(template.toString(), data.toString(), path("scan.jpg"), "jpeg"));
        try (ImageInputStream in = ImageIO.createImageInputStream(dir.resolve("scan/page_1.jpg").toFile())) {
            assertEquals("jpeg", ImageIO.getImageReaders(in).next().getFormatName().toLowerCase());
        }

        // A template that reads a field the data lacks must make generation fail.
        Path badTemplate = write(dir.resolve("bad.ejs"), "<p><%= missing.value %></p>");
        assertFalse(core.generateImage(badTemplate.toString(), data.toString(), path("bad.png"), "png"));
    }

    @Test
    void audioFromTemplateAndFromDataOnly() throws Exception {
        Path numbers = write(dir.resolve("numbers.json"), "{\"amount\": 73, \"items\": 2}");
        Path speech = write(dir.resolve("speech.txt"), "Your total is ${amount} euros for {{items}} items.");
        // The text file serves as both template and text source, and both its ${} and {{}}
        // placeholders are filled from the JSON.
        GenerationResult spoken = new DocumentGenerationService(TestSupport.stubConfig()).generate(new GenerationRequest(
                speech, numbers, dir.resolve("total.wav"), speech, OutputFormat.AUDIO, new HashMap<>(), "voice"));
        assertTrue(spoken.isSuccess(), spoken.getErrorMessage());
        // textLength is measured after substitution, 35 characters here, not on the raw template.
        assertEquals("Your total is 73 euros for 2 items.".length(),
                spoken.getMetadata().getAdditionalInfo().get("textLength"));
        assertTrue(seconds(dir.resolve("total.wav")) > 1.0);

        // data only: the settings of additionalData reach the generator
        assertTrue(core.generateVoice(data.toString(), path("text.wav"), options("languageIdx", "es"), "voice"));
        // Any audio longer than one second counts as spoken output.
        assertTrue(seconds(dir.resolve("text.wav")) > 1.0);
        // An unknown language code must make the voice job fail.
        assertFalse(core.generateVoice(data.toString(), path("zz.wav"), options("languageIdx", "zz"), "voice"));
    }

    @Test
    void tiff() throws Exception {
        // The 1500-pixel block forces a second page, which is why two TIFF images are expected.
        Path tall = write(dir.resolve("tall.ejs"), "<h1><%= title %></h1><div style=\"height:1500px\">tall</div>");
        assertTrue(core.generateTiff(tall.toString(), data.toString(), path("scan.tiff"), "tiff"));
        Path tiff = dir.resolve("scan.tiff");
        try (ImageInputStream in = ImageIO.createImageInputStream(tiff.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            IIOMetadataNode size = (IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0);
            // HorizontalPixelSize is millimetres per pixel, so 25.4 divided by it gives dots per
            // inch; 300 dpi is about 0.0847 mm per pixel.
            assertEquals(300, Math.round(25.4 / Double.parseDouble(size.getAttribute("value"))));
        }
        // A string from the invoice data must appear in the raw file bytes, read as ISO-8859-1.
        assertTrue(new String(Files.readAllBytes(tiff), StandardCharsets.ISO_8859_1).contains("Example Billing"));
        assertFalse(Files.exists(dir.resolve("scan")), "the page folder is cleaned up");

        // Adds an unknown compression setting next to the dpi entry, and the TIFF job must then
        // fail. The replace only takes effect if the exact text "dpi": 300 is in the data file.
        write(data, Files.readString(data).replace("\"dpi\": 300", "\"dpi\": 300, \"compression\": \"bogus\""));
        assertFalse(core.generateTiff(tall.toString(), data.toString(), path("bogus.tiff"), "tiff"));
    }

    @Test
    void emlAndMsg() throws Exception {
        assertTrue(core.generateEml(template.toString(), data.toString(), path("invoice.eml"), "eml"));
        String eml = Files.readString(dir.resolve("invoice.eml"));
        // The headers are filled from the data: the subject carries the invoice number, and To and
        // Cc carry display names.
        assertTrue(eml.contains("Subject: Your invoice 2026-042"), eml);
        assertTrue(eml.contains("To: Ada Lovelace <ada@example.org>"), eml);
        assertTrue(eml.contains("Cc: Accounts <accounts@example.org>"), eml);
        assertFalse(eml.contains("archive@example.org"), "Bcc stays out of the headers");

        // a relative output path: the python runtime runs in its own folder
        String relative = TestSupport.REPO.relativize(dir.resolve("invoice.msg")).toString();
        // The path is relative to the repository root, so the file must still land in the temp
        // folder while the runtime works in its own folder.
        assertTrue(core.generateMsg(template.toString(), data.toString(), relative, "msg"));
        MAPIMessage msg = new MAPIMessage(path("invoice.msg"));
        assertEquals("Your invoice 2026-042", msg.getSubject());
        // The MSG file keeps every recipient, Bcc included, in To, Cc, Bcc order.
        assertEquals(List.of("ada@example.org", "accounts@example.org", "archive@example.org"),
                List.of(msg.getRecipientEmailAddressList()));
        assertTrue(msg.getHtmlBody().contains("Dear Ada Lovelace"));

        Path plain = write(dir.resolve("plain.json"), "{\"title\": \"x\"}");
        // Data with only a title and no mail fields must make the MSG job fail.
        assertFalse(core.generateMsg(template.toString(), plain.toString(), path("plain.msg"), "msg"));
    }

    @Test
    void fingerprintAndText() throws Exception {
        String env = STUBS.toString();
        // pythonEnvPath points at the stubs folder; with seed 5 the fingerprint image is expected
        // to be 64 by 64.
        assertTrue(core.generateFingerprint(data.toString(), path("finger.png"), options("pythonEnvPath", env, "seed", 5), "fp"));
        BufferedImage finger = ImageIO.read(dir.resolve("finger.png").toFile());
        assertEquals(64, finger.getWidth());
        assertEquals(64, finger.getHeight());
        // Without pythonEnvPath in the options, the fingerprint job fails.
        assertFalse(core.generateFingerprint(data.toString(), path("nofp.png"), "fp"));
        // at the generated size, twice over the same output
        Map<String, Object> full = options("pythonEnvPath", env, "finalImageSize", 256);
        // Runs twice to the same path, so the second run must also succeed over the existing file.
        assertTrue(core.generateFingerprint(data.toString(), path("full.png"), full, "fp"));
        assertTrue(core.generateFingerprint(data.toString(), path("full.png"), full, "fp"));
        assertEquals(256, ImageIO.read(dir.resolve("full.png").toFile()).getWidth());

        // The text job writes the generator's settings, one indented key per line, with steps
        // taken from the options.
        assertTrue(core.generateText(data.toString(), path("info.txt"), options("pythonEnvPath", env, "steps", 20), "txt"));
        List<String> lines = Files.readAllLines(dir.resolve("info.txt"));
        assertEquals("fingerprint-gen settings:", lines.get(0));
        assertTrue(lines.contains("  steps: 20") && lines.contains("  model-id: model-owner/ddpm-fingerprint-64_v1"), lines.toString());
        // A non-numeric steps value fails and leaves no file.
        assertFalse(core.generateText(data.toString(), path("bad.txt"), options("pythonEnvPath", env, "steps", "many"), "txt"));
        assertFalse(Files.exists(dir.resolve("bad.txt")));
    }

    @Test
    void encryptedTemplateToWatermarkedPng() throws Exception {
        EncryptedGritMoldCore encrypted = new EncryptedGritMoldCore(TestSupport.stubConfig());
        String key = "0123456789abcdef";
        // The template is encrypted with a 16-character key, which generateImageWithEncryption
        // later receives to read it back.
        assertTrue(encrypted.encryptTemplate(template.toString(), path("invoice.enc"), key));
        // A solid red 100 by 50 image serves as the logo to stamp on the page.
        BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = red.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 100, 50);
        graphics.dispose();
        File logo = dir.resolve("logo.png").toFile();
        ImageIO.write(red, "png", logo);
        Files.createDirectories(dir.resolve("assets"));

        assertTrue(encrypted.generateImageWithEncryption(path("invoice.enc"), data.toString(), path("secret.png"),
                key, path("assets"), logo.toString()));
        BufferedImage page = ImageIO.read(dir.resolve("secret/page_1.png").toFile());
        // Pixel (704, 1044) is expected inside the stamped logo and strongly red, while (20, 1044)
        // on the same row stays white.
        Color stamped = new Color(page.getRGB(704, 1044));
        assertTrue(stamped.getRed() > 200 && stamped.getGreen() < 200, "logo stamped: " + stamped);
        assertEquals(Color.WHITE, new Color(page.getRGB(20, 1044)));

        // With the wrong key the encrypted template cannot be used, so generation must return
        // false.
        assertFalse(encrypted.generateImageWithEncryption(path("invoice.enc"), data.toString(), path("wrong.png"),
                "wrong key", path("assets"), logo.toString()));
    }
}
