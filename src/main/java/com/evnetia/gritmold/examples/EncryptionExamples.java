/*
 * Command-line demo that encrypts one template file through EncryptedGritMoldCore and prints the
 * plain and encrypted file sizes. main needs two path arguments and a 16-character key in the
 * GRITMOLD_ENCRYPTION_KEY environment variable, and exits with status 1 otherwise. It then runs
 * the encryption step inside a catch that prints any exception. decryptFileExample calls
 * CryptoUtils.decryptFile directly and reports only whether a result object came back.
 */
package com.evnetia.gritmold.examples;

import com.evnetia.gritmold.EncryptedGritMoldCore;
import com.evnetia.gritmold.util.CryptoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Examples demonstrating template encryption in GritMold Core
 */
public class EncryptionExamples {

    public static void main(String[] args) {
        System.out.println("GritMold Core Encryption Examples");
        System.out.println("=================================");

        if (args.length < 2) {
            System.err.println("Usage: EncryptionExamples <plainTemplatePath> <encryptedTemplatePath>");
            System.exit(1);
        }

        String plainTemplatePath = args[0];
        String encryptedTemplatePath = args[1];
        // The key comes from the environment rather than the arguments. A null or wrong-length
        // value ends the program before any file is touched.
        String key = System.getenv("GRITMOLD_ENCRYPTION_KEY");
        if (key == null || key.length() != 16) {
            System.err.println("Set GRITMOLD_ENCRYPTION_KEY to a 16-character key first.");
            System.exit(1);
        }

        // Any IOException or runtime exception from the example is caught and printed here, so the
        // process still ends normally with a stack trace.
        try {
            // Example 1: Template Encryption
            encryptTemplateExample(plainTemplatePath, encryptedTemplatePath, key);

            System.out.println("\nAll encryption examples completed successfully!");

        } catch (Exception e) {
            System.err.println("Example failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Example 1: Encrypt a template file using the core
     */
    private static void encryptTemplateExample(String sourceTemplate, String encryptedOutput, String key)
            throws IOException {

        System.out.println("\nExample 1: Encrypting a Template");
        System.out.println("--------------------------------");

        EncryptedGritMoldCore core = new EncryptedGritMoldCore();

        // Encrypt the template using core
        boolean success = core.encryptTemplate(sourceTemplate, encryptedOutput, key);

        if (success) {
            System.out.println("✅ Template encrypted successfully");

            // Show file sizes for comparison
            long originalSize = Files.size(Paths.get(sourceTemplate));
            long encryptedSize = Files.size(Paths.get(encryptedOutput));

            System.out.println("Plain template size: " + originalSize + " bytes");
            System.out.println("Encrypted template size: " + encryptedSize + " bytes");
        } else {
            System.out.println("❌ Template encryption failed");
        }
    }

    /**
     * Decrypts a file with the given key and reports whether a result was returned
     */
    private static void decryptFileExample(String encryptedFile, String decryptedFile, String key) {
        CryptoUtils.CryptoResult result = CryptoUtils.decryptFile(key, Paths.get(encryptedFile), Paths.get(decryptedFile));
        // Prints true or false depending on whether a result object was returned; the contents of
        // the result are not inspected.
        System.out.println("Decrypt result: " + (result != null));
    }
}
