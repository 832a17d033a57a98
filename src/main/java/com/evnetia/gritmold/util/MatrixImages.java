package com.evnetia.gritmold.util;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic utility methods for matrix-based barcode image operations.
 * Provides reusable functionality for image creation and configuration parsing.
 */
public class MatrixImages {
    
    private static final Logger LOG = LoggerFactory.getLogger(MatrixImages.class);
    
    // Image constants
    public static final int DEFAULT_WIDTH = 1000;
    public static final int DEFAULT_HEIGHT = 1000;
    public static final String DEFAULT_FORMAT = "PNG";
    public static final ErrorCorrectionLevel DEFAULT_ERROR_CORRECTION = ErrorCorrectionLevel.M;
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    // Private constructor for utility class
    private MatrixImages() {
        // Utility class - no instances
    }
    
    /**
     * Result class for matrix image write operations.
     */
    public static class ImageWriteResult {
        private final boolean success;
        private final String error;
        private final Path path;
        private final long size;
        
        private ImageWriteResult(boolean success, String error, Path path, long size) {
            this.success = success;
            this.error = error;
            this.path = path;
            this.size = size;
        }
        
        public static ImageWriteResult success(Path path, long size) {
            return new ImageWriteResult(true, null, path, size);
        }
        
        public static ImageWriteResult failure(String error) {
            return new ImageWriteResult(false, error, null, 0);
        }
        
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
        public Path getPath() { return path; }
        public long getSize() { return size; }
    }
    
    /**
     * Success or failure status of a matrix image operation.
     */
    public static class OperationStatus {
        private final boolean success;
        private final String error;
        
        private OperationStatus(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
        
        public static OperationStatus success() {
            return new OperationStatus(true, null);
        }
        
        public static OperationStatus failure(String error) {
            return new OperationStatus(false, error);
        }
        
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
    }
    
    /**
     * Gets integer value from config with default.
     * 
     * @param config Configuration map
     * @param key Key to look up
     * @param defaultValue Default value if key missing or invalid
     * @return Integer value
     */
    public static int getInt(Map<String, Object> config, String key, int defaultValue) {
        // A Number is truncated by intValue(), for example 2.9 gives 2. Other non-String types
        // return the default without a warning.
        Object value = config.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Integer.parseInt does not trim, so " 12" or "12.0" falls back to the default
                // with a warning.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                LOG.warn("Invalid integer value for {}: {}, using default", key, value);
            }
        }
        return defaultValue;
    }
    
    /**
     * Gets string value from config with default.
     * 
     * @param config Configuration map
     * @param key Key to look up
     * @param defaultValue Default value if key missing
     * @return String value
     */
    public static String getString(Map<String, Object> config, String key, String defaultValue) {
        // Any non-null value is stringified, for example 5 gives "5". An empty string is returned
        // as is, not replaced by the default.
        Object value = config.get(key);
        return value != null ? value.toString() : defaultValue;
    }
    
    /**
     * Converts a bit matrix to a black-and-white BufferedImage.
     * 
     * @param matrix Bit matrix to convert
     * @return BufferedImage representation
     */
    public static BufferedImage toImage(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        
        // TYPE_INT_RGB has no alpha channel. Every pixel is set explicitly, and a true result
        // paints black.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int black = Color.BLACK.getRGB();
        int white = Color.WHITE.getRGB();
        
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? black : white);
            }
        }
        
        return image;
    }
    
    /**
     * Image configuration options.
     */
    public static class ImageOptions {
        /**
         * A new instance starts from the class DEFAULT_ constants. Setters store values as given.
         */
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private String format = DEFAULT_FORMAT;
        private String charset = DEFAULT_CHARSET;
        private ErrorCorrectionLevel errorCorrection = DEFAULT_ERROR_CORRECTION;
        /**
         * The margin default has no DEFAULT_ constant.
         */
        private int margin = 1;
        
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        
        public String getCharset() { return charset; }
        public void setCharset(String charset) { this.charset = charset; }
        
        public ErrorCorrectionLevel getErrorCorrection() { return errorCorrection; }
        public void setErrorCorrection(ErrorCorrectionLevel errorCorrection) { this.errorCorrection = errorCorrection; }
        
        public int getMargin() { return margin; }
        public void setMargin(int margin) { this.margin = margin; }
    }
}
