package com.evnetia.gritmold.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic utility methods for file operations.
 * Provides reusable functionality for directory management and file filtering.
 */
public class FileUtils {
    
    /**
     * Failures in this class are logged and turned into return values, except where a method says
     * otherwise.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);
    
    /**
     * Creates directories if they don't exist.
     * 
     * @param directory The directory to create
     * @return true if directory exists or was created successfully
     */
    public static boolean createDirectories(Path directory) {
        try {
            // If the path already exists, nothing is created and true is returned.
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
                LOG.debug("Created directory: {}", directory);
            }
            return true;
        } catch (IOException e) {
            LOG.error("Failed to create directory: " + directory, e);
            return false;
        }
    }
    
    /**
     * Gets files below a directory (recursively) that match the given filter.
     * 
     * @param root The root directory to search
     * @param filter Filter to apply to found files
     * @return List of files matching the filter
     */
    public static List<Path> listFiles(Path root, PathFilter filter) {
        List<Path> files = new ArrayList<>();
        try {
            // Symbolic links are not followed by walkFileTree here. Only entries passed to
            // visitFile reach the filter.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (filter.accept(file)) {
                        files.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // An unreadable entry is logged and skipped so the rest of the tree is still
                    // listed. A missing root ends up here too, giving an empty list.
                    LOG.warn("Failed to visit file: " + file, exc);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("Error walking file tree from: " + root, e);
        }
        return files;
    }
    
    /**
     * Deletes a directory and all its contents recursively.
     * 
     * @param directory The directory to delete
     * @return true if directory was deleted successfully
     */
    public static boolean deleteRecursively(Path directory) {
        try {
            // The first delete that fails aborts the walk and returns false. Entries already
            // deleted stay deleted.
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Runs after the directory's contents are gone, which Files.delete needs for a
                    // directory.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            LOG.error("Failed to delete directory: " + directory, e);
            return false;
        }
    }
    
    /**
     * Gets the file extension (without the dot).
     * 
     * @param file The file
     * @return The extension in lowercase, or empty string if no extension
     */
    public static String getExtension(Path file) {
        String name = file.getFileName().toString();
        int lastDot = name.lastIndexOf('.');
        // lastDot > 0 treats a leading dot as part of the name, for example ".bashrc" gives "" and
        // "a.tar.GZ" gives "gz".
        return lastDot > 0 ? name.substring(lastDot + 1).toLowerCase() : "";
    }
    
    /**
     * Checks if a file has one of the given extensions.
     * 
     * @param file The file to check
     * @param extensions Extensions to match (without dots, case-insensitive)
     * @return true if file has one of the extensions
     */
    public static boolean hasExtension(Path file, String... extensions) {
        String fileExt = getExtension(file);
        for (String ext : extensions) {
            // Extensions must be passed without the dot: "png" matches, ".png" never does.
            if (fileExt.equals(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Interface for filtering paths.
     */
    public interface PathFilter {
        /**
         * Checks if a path should be included.
         * 
         * @param path The path to check
         * @return true to include the path
         */
        boolean accept(Path path);
    }
    
    /**
     * Creates a filter that matches files with given extensions.
     * 
     * @param extensions Extensions to match (case-insensitive)
     * @return Path filter
     */
    public static PathFilter extensionFilter(String... extensions) {
        return new PathFilter() {
            @Override
            public boolean accept(Path path) {
                return hasExtension(path, extensions);
            }
        };
    }
}
