/*
 * Runs five demonstrations in a fixed order against one shared EncryptedGritMoldCore instance.
 * Each demonstration writes a QR code or barcode image under the relative output folder, then
 * prints a check or cross line based on the boolean the core returns. Options reach the core as a
 * map from string keys to mixed Integer and String values. printConfigurationHelp only prints a
 * fixed description of those keys and is not called from main.
 */
package com.evnetia.gritmold.examples;

import com.evnetia.gritmold.EncryptedGritMoldCore;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Examples demonstrating QR Code and Barcode generation with GritMold
 *
 * This class shows different use cases for the barcode generation
 * functionality of GritMold Core.
 */
public class BarcodeExamples {

    /**
     * Only the start and end messages go to this logger; every example reports its result on
     * standard output instead.
     */
    private static final Logger log = LoggerFactory.getLogger(BarcodeExamples.class);

    public static void main(String[] args) {
        log.info("Starting barcode generation examples");

        // One core instance serves all five examples, so any state it keeps carries from one
        // example to the next. A false result in one example only prints a cross and does not stop
        // the rest.
        EncryptedGritMoldCore gritmold = new EncryptedGritMoldCore();

        // Example 1: Simple QR Code
        simpleQrExample(gritmold);

        // Example 2: QR Code with custom configuration
        customQrExample(gritmold);

        // Example 3: Encrypted QR Code
        encryptedQrExample(gritmold);

        // Example 4: Different barcode formats
        barcodeFormatsExample(gritmold);

        // Example 5: Advanced configuration
        advancedExample(gritmold);

        log.info("Barcode generation examples completed");
    }

    /**
     * Example 1: Generate a simple QR code with default settings
     */
    private static void simpleQrExample(EncryptedGritMoldCore gritmold) {
        System.out.println("\n=== Example 1: Simple QR Code ===");

        String content = "Hello, GritMold QR Code!";
        // Every output path in this class is a relative string handed to the core unchanged.
        String outputPath = "output/simple-qr.png";

        // Two-argument overload with no options map, so this image uses the core's own defaults
        // for size, margin and error correction.
        boolean success = gritmold.generateQRCode(content, outputPath);

        if (success) {
            System.out.println("✓ Simple QR code generated successfully: " + outputPath);
        } else {
            System.out.println("✗ Failed to generate simple QR code");
        }
    }

    /**
     * Example 2: Generate QR code with custom configuration
     */
    private static void customQrExample(EncryptedGritMoldCore gritmold) {
        System.out.println("\n=== Example 2: Custom QR Code Configuration ===");

        String content = "https://repo.example/sample/qr-demo";
        String outputPath = "output/custom-qr.png";

        // Keys are plain strings, so a misspelled key is not caught here. Values mix Integer and
        // String, the same kinds listed in printConfigurationHelp.
        Map<String, Object> options = new HashMap<>();
        options.put("width", 500);
        options.put("height", 500);
        options.put("errorCorrection", "H"); // High error correction
        options.put("margin", 2);
        options.put("format", "PNG");

        boolean success = gritmold.generateQRCode(content, outputPath, options);

        if (success) {
            System.out.println("✓ Custom QR code generated successfully: " + outputPath);
            // These lines repeat the values put into the map above rather than reading them back,
            // so they must be edited together with it.
            System.out.println("  - Size: 500x500px");
            System.out.println("  - Error correction: High");
            System.out.println("  - Margin: 2px");
        } else {
            System.out.println("✗ Failed to generate custom QR code");
        }
    }

    /**
     * Example 3: Generate encrypted QR code
     */
    private static void encryptedQrExample(EncryptedGritMoldCore gritmold) {
        System.out.println("\n=== Example 3: Encrypted QR Code ===");

        String content = "Sensitive information that should be encrypted";
        String outputPath = "output/encrypted-qr.png";
        // Sixteen characters, the same length EncryptionExamples insists on for its environment
        // key.
        String key = "MySecretKey12345"; // 16-char key

        // Unlike Example 2, no format key is given here, so only size and error correction differ
        // from the core's defaults.
        Map<String, Object> options = new HashMap<>();
        options.put("width", 400);
        options.put("height", 400);
        options.put("errorCorrection", "M");

        // The key is passed as its own argument rather than inside the options map.
        boolean success = gritmold.generateQRCodeWithEncryption(content, outputPath, key, options);

        if (success) {
            System.out.println("✓ Encrypted QR code generated successfully: " + outputPath);
            // Reports the plaintext length only, because the core returns just a boolean and not
            // the size of what it encoded.
            System.out.println("  - Original content length: " + content.length() + " chars");
            System.out.println("  - Encryption key: " + key);
        } else {
            System.out.println("✗ Failed to generate encrypted QR code");
        }
    }

    /**
     * Example 4: Generate different barcode formats
     */
    private static void barcodeFormatsExample(EncryptedGritMoldCore gritmold) {
        System.out.println("\n=== Example 4: Different Barcode Formats ===");

        // Code 128 (linear barcode)
        generateAndReport(gritmold, "GritMold123", "CODE_128", "output/code128.png");

        // Code 39 (supports alphanumeric characters)
        generateAndReport(gritmold, "GRITMOLD39", "CODE_39", "output/code39.png");

        // EAN-13 (commonly used for retail products)
        generateAndReport(gritmold, "123456789012", "EAN_13", "output/ean13.png");

        // Data Matrix (2D barcode)
        generateAndReport(gritmold, "GritMold DataMatrix Example", "DATA_MATRIX", "output/datamatrix.png");
    }

    /**
     * Example 5: Advanced configuration options
     */
    private static void advancedExample(EncryptedGritMoldCore gritmold) {
        System.out.println("\n=== Example 5: Advanced Barcode Configuration ===");

        // QR Code with all possible options
        String content = "Advanced Configuration Example";
        String outputPath = "output/advanced-qr.png";

        // Same keys as Example 2 plus charset, with quartile error correction and a larger 600 by
        // 600 image.
        Map<String, Object> options = new HashMap<>();
        options.put("width", 600);
        options.put("height", 600);
        options.put("errorCorrection", "Q"); // Quartile error correction
        options.put("margin", 3);
        options.put("format", "PNG");
        options.put("charset", "UTF-8");

        boolean success = gritmold.generateQRCode(content, outputPath, options);

        if (success) {
            System.out.println("✓ Advanced QR code generated successfully: " + outputPath);
            System.out.println("  - Advanced configuration applied");
            System.out.println("  - Custom size, margin, and error correction");
        } else {
            System.out.println("✗ Failed to generate advanced QR code");
        }

        // Advanced barcode with custom options
        Map<String, Object> barcodeOptions = new HashMap<>();
        // A wide, short image of 400 by 100 suits a one-dimensional Code 128 symbol.
        barcodeOptions.put("width", 400);
        barcodeOptions.put("height", 100);
        barcodeOptions.put("margin", 1);

        String barcodePath = "output/advanced-barcode.png";
        // Four-argument overload, unlike the three-argument call in generateAndReport, so these
        // size and margin options actually reach the core.
        boolean barcodeSuccess = gritmold.generateBarcode("ADVANCED123",
            "CODE_128", barcodePath, barcodeOptions);

        if (barcodeSuccess) {
            System.out.println("✓ Advanced barcode generated successfully: " + barcodePath);
        } else {
            System.out.println("✗ Failed to generate advanced barcode");
        }
    }

    // Helper method to generate and report results
    private static void generateAndReport(EncryptedGritMoldCore gritmold, String content,
                                         String format, String outputPath) {
        // Three-argument overload, so every format in Example 4 uses the core's default size and
        // margin.
        boolean success = gritmold.generateBarcode(content, format, outputPath);
        if (success) {
            System.out.println("✓ " + format + " barcode generated: " + outputPath);
        } else {
            System.out.println("✗ Failed to generate " + format + " barcode: " + outputPath);
        }
    }

    /**
     * Print configuration options available
     */
    public static void printConfigurationHelp() {
        // Static help text only. The defaults listed here are printed rather than read from the
        // core, so they stay accurate only if kept in step with it by hand.
        System.out.println("\n=== QR Code & Barcode Configuration Options ===");
        System.out.println("QR Code Configuration:");
        System.out.println("  - width: Image width in pixels (default: 300)");
        System.out.println("  - height: Image height in pixels (default: 300)");
        System.out.println("  - errorCorrection: L, M, Q, H (default: M)");
        System.out.println("  - margin: Border margin in pixels (default: 1)");
        System.out.println("  - format: PNG, JPEG, GIF (default: PNG)");
        System.out.println("  - charset: Character encoding (default: UTF-8)");

        System.out.println("\nSupported Barcode Formats:");
        System.out.println("  - QR_CODE: Quick Response codes");
        System.out.println("  - CODE_128: Linear barcode");
        System.out.println("  - CODE_39: Alphanumeric linear barcode");
        System.out.println("  - EAN_13: European Article Number (13 digits)");
        System.out.println("  - EAN_8: European Article Number (8 digits)");
        System.out.println("  - UPC_A: Universal Product Code");
        System.out.println("  - PDF_417: Two-dimensional stacked barcode");
        System.out.println("  - DATA_MATRIX: Two-dimensional matrix barcode");
    }
}
