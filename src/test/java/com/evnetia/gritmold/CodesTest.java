/*
 * Exercises the code and encryption features of EncryptedGritMoldCore. Each test writes files into
 * a fresh temporary folder and reads them back to check the content. QR codes and barcodes are
 * decoded to text with ZXing, and encrypted templates are decrypted and compared byte for byte.
 * Each test also checks that refused input returns false and, where asserted, leaves no file
 * behind.
 */
package com.evnetia.gritmold;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnetia.gritmold.util.CryptoUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QR codes, barcodes and template encryption through EncryptedGritMoldCore. */
class CodesTest {

    @TempDir
    Path dir;
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own core built
     * from the shared test config.
     */
    private final EncryptedGritMoldCore core = new EncryptedGritMoldCore(TestSupport.stubConfig());

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Reads the image back and turns its pixels into a luminance source so MultiFormatReader can
     * detect any supported format. It throws if no code is found, which fails the test.
     */
    private Result decode(String name) throws Exception {
        BufferedImage image = ImageIO.read(dir.resolve(name).toFile());
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    @Test
    void qrCodes() throws Exception {
        assertTrue(core.generateQRCode("Hello, QR!", path("plain.png")));
        assertEquals("Hello, QR!", decode("plain.png").getText());
        // With no options the QR image is expected to be 1000 pixels wide.
        assertEquals(1000, ImageIO.read(dir.resolve("plain.png").toFile()).getWidth());

        Map<String, Object> options = new HashMap<>();
        options.put("width", 300);
        options.put("height", 300);
        options.put("margin", 4);
        options.put("errorCorrection", "h");
        assertTrue(core.generateQRCode("https://example.org/qr", path("custom.png"), options));
        Result custom = decode("custom.png");
        assertEquals("https://example.org/qr", custom.getText());
        // The option value "h" comes back as level H, so lower-case level names are accepted.
        assertEquals("H", custom.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertEquals(300, ImageIO.read(dir.resolve("custom.png").toFile()).getHeight());

        String key = "MySecretKey12345";
        assertTrue(core.generateQRCodeWithEncryption("Sensitive data", path("secret.png"), key));
        String hidden = decode("secret.png").getText();
        StringBuilder revealed = new StringBuilder();
        // The stored text is XORed with the key, and the key repeats. The key has 16 characters,
        // so text character 16 uses key character 0 again.
        for (int i = 0; i < hidden.length(); i++) {
            revealed.append((char) (hidden.charAt(i) ^ key.charAt(i % key.length())));
        }
        assertEquals("Sensitive data", revealed.toString());

        // Blank text is refused before any file is written.
        assertFalse(core.generateQRCode("  ", path("empty.png")));
        assertFalse(Files.exists(dir.resolve("empty.png")));
    }

    @Test
    void barcodes() throws Exception {
        assertTrue(core.generateBarcode("GritMold123", "code_128", path("code128.png")));
        assertEquals("GritMold123", decode("code128.png").getText());

        assertTrue(core.generateBarCode("123456789012", "EAN_13", path("ean13.png"), 120, 400, 10));
        // Twelve digits go in and thirteen come out, because EAN-13 appends its check digit, here
        // 8.
        assertEquals("1234567890128", decode("ean13.png").getText());
        assertEquals(400, ImageIO.read(dir.resolve("ean13.png").toFile()).getWidth());

        // Too few digits for EAN-13, a 2D format, and an unknown format name are each refused with
        // false.
        assertFalse(core.generateBarcode("12345", "EAN_13", path("short.png")));
        assertFalse(core.generateBarcode("qr text", "QR_CODE", path("qr.png")));
        assertFalse(core.generateBarcode("anything", "NOT_A_FORMAT", path("unknown.png")));
    }

    @Test
    void templateEncryption() throws Exception {
        Path template = TestSupport.write(dir.resolve("t.ejs"), "<h1><%= title %></h1> ünïcode");
        assertTrue(core.encryptTemplate(template.toString(), path("t.enc"), "short-key"));
        // Read as ISO-8859-1 so every byte decodes; the encrypted output must not contain the
        // template's plain text.
        assertFalse(Files.readString(dir.resolve("t.enc"), java.nio.charset.StandardCharsets.ISO_8859_1).contains("title"));
        assertTrue(CryptoUtils.decryptFile("short-key", dir.resolve("t.enc"), dir.resolve("t.dec")).isSuccess());
        assertArrayEquals(Files.readAllBytes(template), Files.readAllBytes(dir.resolve("t.dec")));
        // a key with accented letters
        assertTrue(core.encryptTemplate(template.toString(), path("accent.enc"), "clé-secrète"));
        assertTrue(CryptoUtils.decryptFile("clé-secrète", dir.resolve("accent.enc"), dir.resolve("accent.dec")).isSuccess());
        assertArrayEquals(Files.readAllBytes(template), Files.readAllBytes(dir.resolve("accent.dec")));

        // A blank key and a missing template both fail, and the blank-key case must leave no
        // output file.
        assertFalse(core.encryptTemplate(template.toString(), path("empty.enc"), " "));
        assertFalse(core.encryptTemplate(path("missing.ejs"), path("missing.enc"), "key"));
        assertFalse(Files.exists(dir.resolve("empty.enc")));
    }
}
