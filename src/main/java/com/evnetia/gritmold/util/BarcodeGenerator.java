package com.evnetia.gritmold.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;

import java.awt.image.RenderedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BarcodeGenerator - Specialized utility for generating barcodes.
 *
 * <p><strong>Note:</strong> QR codes are rejected here; they are handled by {@link QrCodeGenerator}.
 *
 * @see MatrixImages for general matrix-based image utilities
 */
public class BarcodeGenerator {

    private static final Logger logger = LoggerFactory.getLogger(BarcodeGenerator.class);

    private BarcodeGenerator() {
        // Utility class - no instantiation
    }

    /**
     * Generates a barcode with the specified content and format.
     *
     * @param content The data to encode in the barcode
     * @param format The barcode format
     * @param outputPath Path where the generated barcode image should be saved
     * @param options Configuration options (see {@link MatrixImages.ImageOptions} for details)
     *
     * @return ImageWriteResult containing success status and metadata; a failure result
     *         if format is QR_CODE
     */
    public static MatrixImages.ImageWriteResult generateBarcode(
            String content,
            BarcodeFormat format,
            Path outputPath,
            Map<String, Object> options) {

        try {
            logger.info("Generating {} barcode for content length: {}", format, content.length());

            // Validate format
            if (format == BarcodeFormat.QR_CODE) {
                return MatrixImages.ImageWriteResult.failure(
                        "QR_CODE format should use QRCodeUtils instead of BarcodeUtils");
            }

            // Build options
            MatrixImages.ImageOptions imageOptions = buildOptions(options);

            // Validate request
            MatrixImages.OperationStatus status = validateRequest(content, format, outputPath, imageOptions);
            if (!status.isSuccess()) {
                return MatrixImages.ImageWriteResult.failure(status.getError());
            }

            // Build encoding hints
            Map<EncodeHintType, Object> hints = buildEncodeHints(imageOptions);

            // Generate barcode
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(
                    content,
                    format,
                    imageOptions.getWidth(),
                    imageOptions.getHeight(),
                    hints
            );

            // Ensure output directory exists
            Path parentDir = outputPath.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // Convert to image and save
            RenderedImage image = MatrixImages.toImage(bitMatrix);
            ImageIO.write(image, imageOptions.getFormat(), outputPath.toFile());

            logger.info("Barcode generated successfully: {}", outputPath);
            return MatrixImages.ImageWriteResult.success(outputPath, Files.size(outputPath));

        } catch (Exception e) {
            logger.error("Failed to generate barcode", e);
            return MatrixImages.ImageWriteResult.failure("Barcode generation failed: " + e.getMessage());
        }
    }

    /**
     * Builds ImageOptions from configuration map.
     */
    private static MatrixImages.ImageOptions buildOptions(Map<String, Object> configMap) {
        if (configMap == null) {
            configMap = new HashMap<>();
        }

        MatrixImages.ImageOptions options = new MatrixImages.ImageOptions();
        options.setWidth(MatrixImages.getInt(configMap, "width", MatrixImages.DEFAULT_WIDTH));
        options.setHeight(MatrixImages.getInt(configMap, "height", MatrixImages.DEFAULT_HEIGHT));
        options.setFormat(MatrixImages.getString(configMap, "format", MatrixImages.DEFAULT_FORMAT));
        options.setCharset(MatrixImages.getString(configMap, "charset", MatrixImages.DEFAULT_CHARSET));
        options.setMargin(MatrixImages.getInt(configMap, "margin", 1));
        return options;
    }

    /**
     * Builds encoding hints (character set and margin).
     */
    private static Map<EncodeHintType, Object> buildEncodeHints(MatrixImages.ImageOptions options) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, options.getCharset());
        hints.put(EncodeHintType.MARGIN, options.getMargin());
        return hints;
    }

    /**
     * Validates generation request parameters.
     */
    private static MatrixImages.OperationStatus validateRequest(String content,
                                                                 BarcodeFormat format,
                                                                 Path outputPath,
                                                                 MatrixImages.ImageOptions options) {
        if (content == null || content.trim().isEmpty()) {
            return MatrixImages.OperationStatus.failure("Content cannot be null or empty");
        }
        if (format == null) {
            return MatrixImages.OperationStatus.failure("Barcode format cannot be null");
        }
        if (outputPath == null) {
            return MatrixImages.OperationStatus.failure("Output path cannot be null");
        }
        if (options.getWidth() <= 0 || options.getHeight() <= 0) {
            return MatrixImages.OperationStatus.failure("Width and height must be positive");
        }

        // Format-specific validations
        if (format == BarcodeFormat.EAN_13 && !content.matches("\\d{12,13}")) {
            return MatrixImages.OperationStatus.failure("EAN-13 requires 12 or 13 digits");
        }
        if (format == BarcodeFormat.EAN_8 && !content.matches("\\d{7,8}")) {
            return MatrixImages.OperationStatus.failure("EAN-8 requires 7 or 8 digits");
        }
        if (format == BarcodeFormat.UPC_A && !content.matches("\\d{11,12}")) {
            return MatrixImages.OperationStatus.failure("UPC-A requires 11 or 12 digits");
        }

        return MatrixImages.OperationStatus.success();
    }
}
