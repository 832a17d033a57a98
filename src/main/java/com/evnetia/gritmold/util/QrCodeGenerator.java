/*
 * Turns text into QR code images with ZXing. buildOptions turns an options map into ImageOptions,
 * and encodingHints turns those into encoder hints. MultiFormatWriter then builds a BitMatrix, and
 * MatrixImages.toImage renders it for ImageIO. generateQrCode validates the request and writes a
 * file, reporting errors as an ImageWriteResult instead of throwing. renderQrCodeBytes skips
 * validation, returns encoded image bytes and lets exceptions reach the caller.
 * generateEncryptedQrCode XORs the text with a key and then goes through generateQrCode, so it
 * shares that method's validation and file handling.
 */
package com.evnetia.gritmold.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.evnetia.gritmold.util.MatrixImages.ImageOptions;
import com.evnetia.gritmold.util.MatrixImages.ImageWriteResult;
import com.evnetia.gritmold.util.MatrixImages.OperationStatus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized utility for generating QR codes from text content.
 */
public class QrCodeGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(QrCodeGenerator.class);

    private QrCodeGenerator() {
    }

    /**
     * Null content fails at the length log call, before validateRequest runs, so it lands in the
     * catch as a "QR code generation failed" result rather than the validation message.
     */
    public static ImageWriteResult generateQrCode(String textContent, Path outputPath, Map<String, Object> options) {
        try {
            LOG.info("Generating QR code for content length: {}", textContent.length());

            ImageOptions imageOptions = buildOptions(options);
            OperationStatus status = validateRequest(textContent, outputPath, imageOptions);
            
            // Validation failures return early, before any encoding or directory creation.
            if (!status.isSuccess()) {
                return ImageWriteResult.failure(status.getError());
            }

            Map<EncodeHintType, Object> hints = encodingHints(imageOptions);
            BitMatrix qrCode = new MultiFormatWriter().encode(textContent, BarcodeFormat.QR_CODE,
                    imageOptions.getWidth(), imageOptions.getHeight(), hints);

            // Missing parent directories are created so ImageIO can open the file; a bare file
            // name has no parent and is written relative to the working directory.
            if (outputPath.getParent() != null && !Files.exists(outputPath.getParent())) {
                Files.createDirectories(outputPath.getParent());
            }

            BufferedImage image = MatrixImages.toImage(qrCode);
            // If ImageIO has no writer for the format, it writes nothing and returns false; a file
            // that then does not exist makes Files.size throw, which the catch reports as a
            // failure result.
            ImageIO.write(image, imageOptions.getFormat(), outputPath.toFile());
            
            LOG.info("QR code generated successfully: {}", outputPath);
            // The reported size is read back from disk after the write.
            return ImageWriteResult.success(outputPath, Files.size(outputPath));

        } catch (Exception e) {
            LOG.error("Failed to generate QR code", e);
            return ImageWriteResult.failure("QR code generation failed: " + e.getMessage());
        }
    }

    public static ImageWriteResult generateEncryptedQrCode(String textContent, Path outputPath, 
                                                          String encryptionKey, Map<String, Object> options) {
        try {
            LOG.info("Generating encrypted QR code for content length: {}", textContent.length());
            
            // The key is checked before anything else; a rejected key returns a failure without
            // touching the output path.
            if (!CryptoUtils.isValidKey(encryptionKey)) {
                return ImageWriteResult.failure("Invalid encryption key provided");
            }

            // The XORed string, not the original text, is what validateRequest checks and what the
            // QR code carries, so reading it back means applying xorWithKey again with the same
            // key.
            String obfuscatedContent = xorWithKey(textContent, encryptionKey);
            return generateQrCode(obfuscatedContent, outputPath, options);

        } catch (Exception e) {
            LOG.error("Failed to generate encrypted QR code", e);
            return ImageWriteResult.failure("Encrypted QR code generation failed: " + e.getMessage());
        }
    }

    /**
     * Nothing is validated here, so bad input surfaces as an exception from the encoder or
     * ImageIO, or as an empty array when ImageIO has no writer for the format.
     */
    public static byte[] renderQrCodeBytes(String textContent, Map<String, Object> options) throws Exception {
        LOG.debug("Generating QR code as byte array for content length: {}", textContent.length());

        ImageOptions imageOptions = buildOptions(options);
        Map<EncodeHintType, Object> hints = encodingHints(imageOptions);

        BitMatrix qrCode = new MultiFormatWriter().encode(textContent, BarcodeFormat.QR_CODE,
                imageOptions.getWidth(), imageOptions.getHeight(), hints);

        BufferedImage image = MatrixImages.toImage(qrCode);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, imageOptions.getFormat(), baos);
            return baos.toByteArray();
        }
    }

    /**
     * Reads width, height, format, charset, error correction and margin from the map, falling back
     * to MatrixImages defaults; a null map means all defaults.
     */
    private static ImageOptions buildOptions(Map<String, Object> options) {
        if (options == null) {
            options = new HashMap<>();
        }

        ImageOptions imageOptions = new ImageOptions();
        imageOptions.setWidth(MatrixImages.getInt(options, "width", MatrixImages.DEFAULT_WIDTH));
        imageOptions.setHeight(MatrixImages.getInt(options, "height", MatrixImages.DEFAULT_HEIGHT));
        imageOptions.setFormat(MatrixImages.getString(options, "format", MatrixImages.DEFAULT_FORMAT));
        imageOptions.setCharset(MatrixImages.getString(options, "charset", MatrixImages.DEFAULT_CHARSET));
        
        String errorCorrection = MatrixImages.getString(options, "errorCorrection",
                MatrixImages.DEFAULT_ERROR_CORRECTION.name());
        try {
            // The level name is upper-cased first, so "h" selects ErrorCorrectionLevel.H; a name
            // that is none of the enum constants (L, M, Q, H) falls back to the default with a
            // warning.
            imageOptions.setErrorCorrection(ErrorCorrectionLevel.valueOf(errorCorrection.toUpperCase()));
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid error correction level: {}, using default", errorCorrection);
            imageOptions.setErrorCorrection(MatrixImages.DEFAULT_ERROR_CORRECTION);
        }
        
        // The margin default is a literal 1, not a MatrixImages constant.
        imageOptions.setMargin(MatrixImages.getInt(options, "margin", 1));

        return imageOptions;
    }

    /**
     * All three hints are always set, so the encoder never picks its own charset, margin or error
     * correction.
     */
    private static Map<EncodeHintType, Object> encodingHints(ImageOptions options) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, options.getCharset());
        hints.put(EncodeHintType.MARGIN, options.getMargin());
        hints.put(EncodeHintType.ERROR_CORRECTION, options.getErrorCorrection());
        return hints;
    }

    /**
     * Whitespace-only content such as "  " is rejected like empty content; format and charset are
     * not checked here.
     */
    private static OperationStatus validateRequest(String textContent, Path outputPath, ImageOptions options) {
        if (textContent == null || textContent.trim().isEmpty()) {
            return OperationStatus.failure("Content cannot be null or empty");
        }

        if (outputPath == null) {
            return OperationStatus.failure("Output path cannot be null");
        }

        if (options.getWidth() <= 0 || options.getHeight() <= 0) {
            return OperationStatus.failure("Width and height must be positive");
        }

        return OperationStatus.success();
    }

    /**
     * Each character is XORed with the key character at the same index modulo the key length, so
     * the key repeats: with key "xy", index 2 uses 'x' again. For example, 'A' (65) XOR 'x' (120)
     * gives 57, which is '9'. Applying the same key twice returns the original text.
     */
    private static String xorWithKey(String str, String key) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            result.append((char) (str.charAt(i) ^ key.charAt(i % key.length())));
        }
        return result.toString();
    }
}
