package com.evnetia.gritmold.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for encrypting and decrypting files using AES in CBC mode.
 *
 * <p>Uses a zero IV (initialization vector), so encryption is deterministic.
 * The key is normalized to exactly 16 characters before use, and its UTF-8 bytes are cut to
 * the 16 of an AES-128 key.</p>
 *
 * <p><strong>Security Note:</strong> A zero IV is not cryptographically secure
 * for general purposes.</p>
 *
 * <p>Example usage:</p>
 * <pre>
 * CryptoUtils.CryptoResult result =
 *     CryptoUtils.encryptFile(key, inputPath, outputPath);
 * if (!result.isSuccess()) {
 *     result.getExceptions().forEach(Exception::printStackTrace);
 * }
 * </pre>
 *
 * @see #encryptFile(String, Path, Path) for file encryption
 * @see #decryptFile(String, Path, Path) for file decryption
 */
public class CryptoUtils {

    private static final Logger logger = LoggerFactory.getLogger(CryptoUtils.class);

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int KEY_LENGTH = 16;
    private static final int BUFFER_SIZE = 8192;

    private CryptoUtils() {
        // Utility class - no instantiation
    }

    /**
     * Encrypts a file using AES with a zero IV.
     *
     * <p>The key is normalized to exactly 16 characters:</p>
     * <ul>
     *   <li>If shorter than 16 characters, it is padded with '0' characters</li>
     *   <li>If longer than 16 characters, it is truncated</li>
     * </ul>
     *
     * @param key The encryption key (will be normalized to 16 characters)
     * @param inputPath Path to the input file to encrypt
     * @param outputPath Path where the encrypted file will be written
     * @return CryptoResult containing success status and any exceptions
     */
    public static CryptoResult encryptFile(String key, Path inputPath, Path outputPath) {
        List<Exception> exceptions = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(inputPath.toFile());
             FileOutputStream fos = new FileOutputStream(outputPath.toFile())) {

            return encrypt(key, fis, fos, exceptions);

        } catch (IOException e) {
            logger.error("IO error during file encryption", e);
            exceptions.add(e);
            return new CryptoResult(false, exceptions);
        }
    }

    /**
     * Decrypts a file using AES with a zero IV.
     *
     * <p>The key is normalized to exactly 16 characters using the same rules as encryption.</p>
     *
     * @param key The decryption key (will be normalized to 16 characters)
     * @param inputPath Path to the encrypted file to decrypt
     * @param outputPath Path where the decrypted file will be written
     * @return CryptoResult containing success status and any exceptions
     */
    public static CryptoResult decryptFile(String key, Path inputPath, Path outputPath) {
        List<Exception> exceptions = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(inputPath.toFile());
             FileOutputStream fos = new FileOutputStream(outputPath.toFile())) {

            return decrypt(key, fis, fos, exceptions);

        } catch (IOException e) {
            logger.error("IO error during file decryption", e);
            exceptions.add(e);
            return new CryptoResult(false, exceptions);
        }
    }

    /**
     * Encrypts data from an InputStream to an OutputStream.
     *
     * <p>Uses buffered I/O for streaming encryption.</p>
     *
     * @param key The encryption key (will be normalized to 16 characters)
     * @param inputStream Source of unencrypted data
     * @param outputStream Destination for encrypted data
     * @param exceptions List to collect exceptions during encryption
     * @return CryptoResult containing success status and any exceptions
     */
    public static CryptoResult encrypt(String key, InputStream inputStream,
                                        OutputStream outputStream, List<Exception> exceptions) {
        if (exceptions == null) {
            exceptions = new ArrayList<>();
        }

        try {
            String normalizedKey = normalizeKey(key);
            logger.debug("Starting encryption with key length: {}", normalizedKey.length());

            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(normalizedKey.getBytes("UTF-8"), KEY_LENGTH), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            byte[] iv = new byte[IV_LENGTH]; // Zero IV
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byte[] output = cipher.update(buffer, 0, bytesRead);
                if (output != null && output.length > 0) {
                    outputStream.write(output);
                }
            }

            byte[] finalOutput = cipher.doFinal();
            if (finalOutput != null && finalOutput.length > 0) {
                outputStream.write(finalOutput);
            }

            outputStream.flush();
            logger.debug("Encryption completed successfully");

            return new CryptoResult(true, exceptions);

        } catch (Exception e) {
            logger.error("Encryption failed", e);
            exceptions.add(e);
            return new CryptoResult(false, exceptions);
        }
    }

    /**
     * Decrypts data from an InputStream to an OutputStream.
     *
     * <p>Uses buffered I/O for streaming decryption.</p>
     *
     * @param key The decryption key (will be normalized to 16 characters)
     * @param inputStream Source of encrypted data
     * @param outputStream Destination for decrypted data
     * @param exceptions List to collect exceptions during decryption
     * @return CryptoResult containing success status and any exceptions
     */
    public static CryptoResult decrypt(String key, InputStream inputStream,
                                        OutputStream outputStream, List<Exception> exceptions) {
        if (exceptions == null) {
            exceptions = new ArrayList<>();
        }

        try {
            String normalizedKey = normalizeKey(key);
            logger.debug("Starting decryption with key length: {}", normalizedKey.length());

            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(normalizedKey.getBytes("UTF-8"), KEY_LENGTH), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            byte[] iv = new byte[IV_LENGTH]; // Zero IV
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byte[] output = cipher.update(buffer, 0, bytesRead);
                if (output != null && output.length > 0) {
                    outputStream.write(output);
                }
            }

            byte[] finalOutput = cipher.doFinal();
            if (finalOutput != null && finalOutput.length > 0) {
                outputStream.write(finalOutput);
            }

            outputStream.flush();
            logger.debug("Decryption completed successfully");

            return new CryptoResult(true, exceptions);

        } catch (Exception e) {
            logger.error("Decryption failed", e);
            exceptions.add(e);
            return new CryptoResult(false, exceptions);
        }
    }

    /**
     * Normalizes a key to exactly 16 characters.
     *
     * <ul>
     *   <li>If shorter than 16 characters, pads with '0' characters</li>
     *   <li>If longer than 16 characters, truncates</li>
     * </ul>
     *
     * @param key The key to normalize
     * @return A 16-character key string
     * @throws IllegalArgumentException if key is null or empty
     */
    private static String normalizeKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }

        int keyLength = key.length();

        if (keyLength > KEY_LENGTH) {
            // Truncate
            return key.substring(0, KEY_LENGTH);
        } else if (keyLength < KEY_LENGTH) {
            // Pad with '0' characters
            StringBuilder padded = new StringBuilder(key);
            for (int i = 0; i < (KEY_LENGTH - keyLength); i++) {
                padded.append('0');
            }
            return padded.toString();
        }

        return key;
    }

    /**
     * Creates a temporary file containing decrypted data from an encrypted file.
     *
     * <p>The temporary file will be created with a unique name and the prefix
     * {@code prefix}. Caller is responsible for deleting the file when done.</p>
     *
     * @param encryptedFile Path to the encrypted file
     * @param key The decryption key
     * @param prefix Prefix for the temporary file name
     * @return Path to the created temporary file, or null if decryption failed
     */
    public static Path createTemporaryDecryptedFile(Path encryptedFile, String key, String prefix) {
        try {
            Path tempFile = Files.createTempFile(prefix, ".decrypted");
            CryptoResult result = decryptFile(key, encryptedFile, tempFile);

            if (result.isSuccess()) {
                logger.debug("Created temporary decrypted file: {}", tempFile);
                return tempFile;
            } else {
                Files.deleteIfExists(tempFile);
                logger.error("Failed to decrypt file: {}", result.getExceptions());
                return null;
            }
        } catch (IOException e) {
            logger.error("Failed to create temporary file", e);
            return null;
        }
    }

    /**
     * Deletes a temporary file, logging a warning instead of throwing on failure.
     *
     * <p>This is useful for cleanup in finally blocks.</p>
     *
     * @param tempFile Path to the temporary file to delete
     */
    public static void cleanupTemporaryFile(Path tempFile) {
        if (tempFile != null) {
            try {
                Files.deleteIfExists(tempFile);
                logger.debug("Cleaned up temporary file: {}", tempFile);
            } catch (IOException e) {
                logger.warn("Failed to delete temporary file: {}", tempFile, e);
            }
        }
    }

    /**
     * Validates that a key is suitable for encryption/decryption.
     *
     * <p>A valid key is non-null and not blank. The key will be automatically
     * normalized to 16 characters during encryption/decryption.</p>
     *
     * @param key The key to validate
     * @return true if the key is valid, false otherwise
     */
    public static boolean isValidKey(String key) {
        return key != null && !key.trim().isEmpty();
    }

    /**
     * Result object containing the outcome of an encryption/decryption operation.
     *
     * <p>Contains a success flag and any exceptions that occurred during the operation.</p>
     */
    public static class CryptoResult {
        private final boolean success;
        private final List<Exception> exceptions;

        /**
         * Creates a new CryptoResult.
         *
         * @param success Whether the operation succeeded
         * @param exceptions List of exceptions that occurred (empty if successful)
         */
        public CryptoResult(boolean success, List<Exception> exceptions) {
            this.success = success;
            this.exceptions = exceptions != null ? new ArrayList<>(exceptions) : new ArrayList<>();
        }

        /**
         * Returns whether the operation succeeded.
         *
         * @return true if successful, false otherwise
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * Returns the list of exceptions that occurred (empty if successful).
         *
         * @return A copy of the list of exceptions
         */
        public List<Exception> getExceptions() {
            return new ArrayList<>(exceptions);
        }

        /**
         * Returns whether any exceptions occurred.
         *
         * @return true if there are exceptions, false otherwise
         */
        public boolean hasExceptions() {
            return !exceptions.isEmpty();
        }

        /**
         * Gets a summary of exceptions as a string.
         *
         * @return Combined error messages
         */
        public String getErrorSummary() {
            if (exceptions.isEmpty()) {
                return "";
            }

            StringBuilder summary = new StringBuilder();
            for (Exception ex : exceptions) {
                if (summary.length() > 0) {
                    summary.append("; ");
                }
                summary.append(ex.getMessage());
            }
            return summary.toString();
        }

        @Override
        public String toString() {
            return "EncryptionResult{" +
                    "success=" + success +
                    ", exceptions=" + exceptions.size() +
                    '}';
        }
    }
}
