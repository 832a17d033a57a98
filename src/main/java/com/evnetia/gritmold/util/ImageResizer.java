package com.evnetia.gritmold.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic image resizing service with a fixed set of quality rendering hints.
 * Provides reusable functionality for resizing images with aspect ratio preservation and format handling.
 */
public class ImageResizer {
    
    private static final Logger LOG = LoggerFactory.getLogger(ImageResizer.class);
    
    // Supported format names
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList("PNG", "JPEG", "JPG", "GIF", "BMP");
    private static final int DEFAULT_JPEG_QUALITY = 90;
    
    // Rendering hints applied to high quality resize operations
    private static final RenderingHints.Key[] RENDER_HINT_KEYS = {
        RenderingHints.KEY_INTERPOLATION,
        RenderingHints.KEY_RENDERING, 
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.KEY_ALPHA_INTERPOLATION
    };
    
    /**
     * Paired by index with RENDER_HINT_KEYS. The loop in scaleImage runs over the key array's
     * length, so both arrays must keep the same length and order.
     */
    private static final Object[] RENDER_HINT_VALUES = {
        RenderingHints.VALUE_INTERPOLATION_BICUBIC,
        RenderingHints.VALUE_RENDER_QUALITY,
        RenderingHints.VALUE_ANTIALIAS_ON,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY
    };
    
    // Private constructor for utility class
    private ImageResizer() {
        // Utility class - no instances
    }
    
    /**
     * Result class for image resize operations.
     */
    public static class ResizeResult {
        /**
         * On success, width and height hold the source size and targetWidth and targetHeight hold
         * the requested size. A failure has a null path and all sizes set to 0.
         */
        private final boolean success;
        private final String error;
        private final Path path;
        private final int width;
        private final int height;
        private final int targetWidth;
        private final int targetHeight;
        
        private ResizeResult(boolean success, String error, Path path, int width, int height, int targetWidth, int targetHeight) {
            this.success = success;
            this.error = error;
            this.path = path;
            this.width = width;
            this.height = height;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }
        
        public static ResizeResult success(Path path, int originalWidth, int originalHeight, 
                                         int targetWidth, int targetHeight) {
            return new ResizeResult(true, null, path, originalWidth, originalHeight, targetWidth, targetHeight);
        }
        
        public static ResizeResult failure(String error) {
            return new ResizeResult(false, error, null, 0, 0, 0, 0);
        }
        
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
        public Path getPath() { return path; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getTargetWidth() { return targetWidth; }
        public int getTargetHeight() { return targetHeight; }
    }
    
    /**
     * Result class for image information operations.
     */
    public static class ImageInfo {
        private final boolean success;
        private final String error;
        private final int width;
        private final int height;
        private final String format;
        /**
         * File size in bytes, from Files.size.
         */
        private final long size;
        
        private ImageInfo(boolean success, String error, int width, int height, String format, long size) {
            this.success = success;
            this.error = error;
            this.width = width;
            this.height = height;
            this.format = format;
            this.size = size;
        }
        
        public static ImageInfo success(int width, int height, String format, long size) {
            return new ImageInfo(true, null, width, height, format, size);
        }
        
        public static ImageInfo failure(String error) {
            return new ImageInfo(false, error, 0, 0, null, 0L);
        }
        
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public String getFormat() { return format; }
        public long getSize() { return size; }
    }
    
    /**
     * Resizes an image to the specified dimensions.
     * 
     * @param sourceFile Source image file
     * @param targetFile Target output file
     * @param width Target width in pixels
     * @param height Target height in pixels
     * @return ResizeResult with operation details
     */
    public static ResizeResult resize(Path sourceFile, Path targetFile, int width, int height) {
        // Always uses the quality hints. The exact size is produced, so aspect ratio is not
        // preserved.
        return resizeImage(sourceFile, targetFile, width, height, true);
    }
    
    /**
     * Resizes an image with control over rendering quality.
     * 
     * @param sourceFile Source image file
     * @param targetFile Target output file
     * @param width Target width in pixels
     * @param height Target height in pixels
     * @param highQuality Apply the quality rendering hints
     * @return ResizeResult with operation details
     */
    public static ResizeResult resizeImage(Path sourceFile, Path targetFile, int width, int height, boolean highQuality) {
        try {
            LOG.debug("Resizing image: {} -> {} ({}x{})", sourceFile, targetFile, width, height);
            
            // Validate inputs
            ValidationResult validation = validateResize(sourceFile, targetFile, width, height);
            // Runs before decoding, so bad paths, non-positive sizes or an unsupported target
            // extension fail without reading the image.
            if (!validation.isSuccess()) {
                return ResizeResult.failure(validation.getError());
            }
            
            // Read source image
            BufferedImage sourceImage = ImageIO.read(sourceFile.toFile());
            // ImageIO.read returns null when no installed reader recognises the file.
            if (sourceImage == null) {
                return ResizeResult.failure("Could not read image file: " + sourceFile);
            }
            
            int originalWidth = sourceImage.getWidth();
            int originalHeight = sourceImage.getHeight();
            
            LOG.debug("Original image size: {}x{}, target size: {}x{}", 
                     originalWidth, originalHeight, width, height);
            
            // Check if resizing is needed; a target in another format is written below instead
            if (originalWidth == width && originalHeight == height
                    && getImageFormat(targetFile).equals(getImageFormat(sourceFile))) {
                LOG.debug("Image already at target size, copying file");
                if (targetFile.getParent() != null) {
                    Files.createDirectories(targetFile.getParent());
                }
                Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return ResizeResult.success(targetFile, originalWidth, originalHeight, width, height);
            }
            
            // Create resized image with appropriate quality settings
            BufferedImage resizedImage = scaleImage(sourceImage, width, height, highQuality, getImageFormat(targetFile));
            
            // Ensure output directory exists
            if (targetFile.getParent() != null && !Files.exists(targetFile.getParent())) {
                Files.createDirectories(targetFile.getParent());
            }
            
            // Write resized image
            String outputFormat = getImageFormat(targetFile);
            if (outputFormat == null) {
                return ResizeResult.failure("Unsupported output format for: " + targetFile);
            }
            
            // ImageIO.write returns false when no writer accepts this format and image type.
            boolean written = ImageIO.write(resizedImage, outputFormat, targetFile.toFile());
            if (!written) {
                return ResizeResult.failure("Failed to write resized image to: " + targetFile);
            }
            
            LOG.info("Image resized successfully: {} ({}x{} -> {}x{})", 
                    targetFile, originalWidth, originalHeight, width, height);
            return ResizeResult.success(targetFile, originalWidth, originalHeight, width, height);
            
        } catch (IOException e) {
            LOG.error("IO error during image resize", e);
            return ResizeResult.failure("IO error: " + e.getMessage());
        } catch (Exception e) {
            LOG.error("Unexpected error during image resize", e);
            return ResizeResult.failure("Resize failed: " + e.getMessage());
        }
    }
    
    /**
     * Resizes an image while maintaining aspect ratio.
     * Scales the image to fit within the specified bounds.
     * 
     * @param sourceFile Source image file
     * @param targetFile Target output file
     * @param maxWidth Maximum width in pixels
     * @param maxHeight Maximum height in pixels
     * @return ResizeResult with operation details
     */
    public static ResizeResult resizeKeepAspect(Path sourceFile, Path targetFile, int maxWidth, int maxHeight) {
        // The source is decoded here only for its size, and resizeImage decodes it again. Images
        // smaller than the bounds are scaled up to fill them.
        try {
            BufferedImage sourceImage = ImageIO.read(sourceFile.toFile());
            if (sourceImage == null) {
                return ResizeResult.failure("Could not read image file: " + sourceFile);
            }
            
            // Example: 1920x1080 within 800x800 gives 800x450, and 100x50 gives 800x400.
            Dimension newSize = fitDimensions(sourceImage.getWidth(), sourceImage.getHeight(), maxWidth, maxHeight);
            return resizeImage(sourceFile, targetFile, newSize.width, newSize.height, true);
            
        } catch (IOException e) {
            LOG.error("Error reading image for aspect ratio resize", e);
            return ResizeResult.failure("Could not read image: " + e.getMessage());
        }
    }
    
    /**
     * Gets information about an image file.
     * 
     * @param imageFile Image file to analyze
     * @return ImageInfo with image details
     */
    public static ImageInfo getImageInfo(Path imageFile) {
        try {
            if (!Files.exists(imageFile)) {
                return ImageInfo.failure("Image file does not exist: " + imageFile);
            }
            
            BufferedImage image = ImageIO.read(imageFile.toFile());
            if (image == null) {
                return ImageInfo.failure("Could not read image file: " + imageFile);
            }
            
            // Taken from the file name, not the content, so a readable image with another
            // extension reports a null format.
            String format = getImageFormat(imageFile);
            long fileSize = Files.size(imageFile);
            
            return ImageInfo.success(image.getWidth(), image.getHeight(), format, fileSize);
            
        } catch (IOException e) {
            LOG.error("Error getting image info", e);
            return ImageInfo.failure("Error reading image: " + e.getMessage());
        }
    }
    
    /**
     * Scales an image to the specified dimensions.
     * 
     * @param sourceImage Source image
     * @param width Target width
     * @param height Target height
     * @param highQuality Use high quality rendering
     * @param format Target format, as from getImageFormat
     * @return Scaled image
     */
    private static BufferedImage scaleImage(BufferedImage sourceImage, int width, int height, boolean highQuality,
                                            String format) {
        // Determine image type
        int imageType = sourceImage.getType();
        boolean opaque = "JPEG".equals(format) || "BMP".equals(format);
        // BufferedImage cannot be constructed with TYPE_CUSTOM, and a palette type would get a
        // default palette, so such sources are redrawn into ARGB. JPEG and BMP hold no alpha, so
        // for them these and transparent sources are redrawn into RGB over white.
        if (imageType == BufferedImage.TYPE_CUSTOM || sourceImage.getColorModel() instanceof IndexColorModel
                || (opaque && sourceImage.getColorModel().hasAlpha())) {
            imageType = opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        }
        
        BufferedImage resizedImage = new BufferedImage(width, height, imageType);
        
        Graphics2D g = resizedImage.createGraphics();
        
        // Apply the quality rendering hints
        if (highQuality) {
            // Without these hints the Graphics2D defaults apply.
            for (int i = 0; i < RENDER_HINT_KEYS.length; i++) {
                g.setRenderingHint(RENDER_HINT_KEYS[i], RENDER_HINT_VALUES[i]);
            }
        }
        
        // Draw the scaled image
        g.drawImage(sourceImage, 0, 0, width, height, opaque ? Color.WHITE : null, null);
        // Releases the graphics context. The resized image stays usable.
        g.dispose();
        
        return resizedImage;
    }
    
    /**
     * Calculates dimensions that fit within max bounds while maintaining aspect ratio.
     * 
     * @param originalWidth Original width
     * @param originalHeight Original height
     * @param maxWidth Maximum width
     * @param maxHeight Maximum height
     * @return Dimension with calculated size
     */
    private static Dimension fitDimensions(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {
        // Example: 1080x1920 within 800x800 gives a ratio of 0.5625. The first pass gives a height
        // of 1422, which exceeds 800, so the result is 450x800.
        double aspectRatio = (double) originalWidth / originalHeight;
        
        int newWidth = maxWidth;
        // The int cast truncates. A very thin source can yield 0 here, which resizeImage then
        // rejects as a non-positive size.
        int newHeight = (int) (newWidth / aspectRatio);
        
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
            newWidth = (int) (newHeight * aspectRatio);
        }
        
        return new Dimension(newWidth, newHeight);
    }
    
    /**
     * Gets the appropriate image format for ImageIO based on file extension.
     * 
     * @param file Image file
     * @return Format string for ImageIO.write(), or null if unsupported
     */
    private static String getImageFormat(Path file) {
        // Suffix match on the lowercased name, so "A.JPG" maps to JPEG and any other extension
        // maps to null.
        String fileName = file.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".png")) {
            return "PNG";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "JPEG";
        } else if (fileName.endsWith(".gif")) {
            return "GIF";
        } else if (fileName.endsWith(".bmp")) {
            return "BMP";
        }
        return null; // Unsupported format
    }
    
    /**
     * Validates inputs for resize operation.
     * 
     * @param sourceFile Source image file
     * @param targetFile Target output file
     * @param width Target width
     * @param height Target height
     * @return ValidationResult indicating if inputs are valid
     */
    private static ValidationResult validateResize(Path sourceFile, Path targetFile, int width, int height) {
        // Checks run in this order, and only the first failure is reported.
        if (sourceFile == null) {
            return ValidationResult.failure("Input path cannot be null");
        }
        if (targetFile == null) {
            return ValidationResult.failure("Output path cannot be null");
        }
        if (!Files.exists(sourceFile)) {
            return ValidationResult.failure("Input image file does not exist: " + sourceFile);
        }
        // Non-positive sizes must stop here because the BufferedImage constructor would throw on
        // them.
        if (width <= 0) {
            return ValidationResult.failure("Target width must be positive: " + width);
        }
        if (height <= 0) {
            return ValidationResult.failure("Target height must be positive: " + height);
        }
        
        String format = getImageFormat(targetFile);
        if (format == null) {
            return ValidationResult.failure("Unsupported output format: " + targetFile);
        }
        
        return ValidationResult.success();
    }
    
    /**
     * Simple validation result class.
     */
    private static class ValidationResult {
        private final boolean success;
        private final String error;
        
        private ValidationResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
        
        public static ValidationResult success() {
            return new ValidationResult(true, null);
        }
        
        public static ValidationResult failure(String error) {
            return new ValidationResult(false, error);
        }
        
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
    }
}
