/*
 * Writes generation outcomes to disk in two formats: writeReport turns one GenerationResult into a
 * plain-text summary, and writeCsvReport turns a list into one CSV row per result. Both build the
 * whole text in memory, create missing parent directories and then overwrite the target file. Both
 * log I/O failures and rethrow them as RuntimeException. csvEscape quotes CSV fields, formatSize
 * turns byte counts into readable sizes for the text report, and times are formatted by
 * TimeFormatter.
 */
package com.evnetia.gritmold.util;

import com.evnetia.gritmold.core.model.GenerationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for generating reports of generation operations.
 */
public class ReportWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ReportWriter.class);

    private ReportWriter() {
    }

    /**
     * The sections for output path, metadata, error message and logs appear only when present. The
     * size line is also skipped when the output file no longer exists, and an unreadable size is
     * shown with the exception message instead of failing the report.
     */
    public static void writeReport(GenerationResult result, Path outputPath) {
        try {
            StringBuilder report = new StringBuilder();
            report.append("GritMold Generation Report\n");
            report.append("==========================\n\n");
            report.append("Status: ").append(result.isSuccess() ? "SUCCESS" : "FAILED").append("\n");
            report.append("Start Time: ").append(TimeFormatter.formatInstant(result.getStartTime())).append("\n");
            report.append("End Time: ").append(TimeFormatter.formatInstant(result.getEndTime())).append("\n");
            report.append("Duration: ").append(TimeFormatter.formatDuration(result.getDuration().toMillis())).append("\n");
            
            if (result.getOutputPath() != null) {
                report.append("Output Path: ").append(result.getOutputPath()).append("\n");
                if (Files.exists(result.getOutputPath())) {
                    try {
                        long size = Files.size(result.getOutputPath());
                        report.append("Output Size: ").append(formatSize(size)).append("\n");
                    } catch (IOException e) {
                        report.append("Output Size: Unknown (").append(e.getMessage()).append(")\n");
                    }
                }
            }
            
            if (result.getMetadata() != null) {
                report.append("\nMetadata:\n");
                report.append("  Generator: ").append(result.getMetadata().getGeneratorType()).append("\n");
                report.append("  Template Engine: ").append(result.getMetadata().getTemplateEngine()).append("\n");
                report.append("  Processing Time: ").append(result.getMetadata().getProcessingTimeMs()).append("ms\n");
                
                if (!result.getMetadata().getAdditionalInfo().isEmpty()) {
                    report.append("  Additional Info:\n");
                    // Additional info entries are printed through their toString, in the map's own
                    // iteration order.
                    for (Map.Entry<String, Object> entry : result.getMetadata().getAdditionalInfo().entrySet()) {
                        report.append("    ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                    }
                }
            }
            
            if (result.getErrorMessage() != null) {
                report.append("\nError Message:\n");
                report.append(result.getErrorMessage()).append("\n");
            }
            
            if (!result.getLogs().isEmpty()) {
                report.append("\nLogs:\n");
                for (String log : result.getLogs()) {
                    report.append("  ").append(log).append("\n");
                }
            }
            
            if (outputPath.getParent() != null && !Files.exists(outputPath.getParent())) {
                Files.createDirectories(outputPath.getParent());
            }
            
            // CREATE with TRUNCATE_EXISTING replaces any earlier report at the same path; getBytes
            // uses the platform default charset.
            Files.write(outputPath, report.toString().getBytes(), 
                       StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            
            LOG.info("Generated report: {}", outputPath);
            
        } catch (IOException e) {
            // Only IOException is caught here; the RuntimeException keeps it as its cause so
            // callers can reach the original error.
            LOG.error("Failed to generate report: " + outputPath, e);
            throw new RuntimeException("Report generation failed", e);
        }
    }

    /**
     * Writes a header row, then one row per result in list order; an empty list yields a file
     * holding just the header.
     */
    public static void writeCsvReport(List<GenerationResult> results, Path outputPath) {
        try {
            StringBuilder csv = new StringBuilder();
            // The header has eight columns, so each row below must append exactly eight fields in
            // this order, separated by seven commas, or the columns shift.
            csv.append("Status,StartTime,EndTime,Duration(ms),OutputPath,OutputSize,Generator,ErrorMessage\n");
            
            for (GenerationResult result : results) {
                csv.append(result.isSuccess() ? "SUCCESS" : "FAILED").append(",");
                csv.append(csvEscape(TimeFormatter.formatInstant(result.getStartTime()))).append(",");
                csv.append(csvEscape(TimeFormatter.formatInstant(result.getEndTime()))).append(",");
                // Status and duration are written unescaped: they are a fixed word and a number,
                // so neither can contain a comma.
                csv.append(result.getDuration().toMillis()).append(",");
                csv.append(csvEscape(result.getOutputPath() != null ? result.getOutputPath().toString() : "")).append(",");
                
                // OutputSize is 0 when there is no output path, when the file is gone and when its
                // size cannot be read, so a 0 does not tell these cases apart.
                if (result.getOutputPath() != null && Files.exists(result.getOutputPath())) {
                    try {
                        long size = Files.size(result.getOutputPath());
                        csv.append(size);
                    } catch (IOException e) {
                        csv.append("0");
                    }
                } else {
                    csv.append("0");
                }
                csv.append(",");
                
                csv.append(csvEscape(result.getMetadata() != null ? result.getMetadata().getGeneratorType() : "")).append(",");
                // The error message is escaped, so a multi-line message stays within one quoted
                // field; the row ends with a newline instead of a comma.
                csv.append(csvEscape(result.getErrorMessage() != null ? result.getErrorMessage() : "")).append("\n");
            }
            
            if (outputPath.getParent() != null && !Files.exists(outputPath.getParent())) {
                Files.createDirectories(outputPath.getParent());
            }
            
            Files.write(outputPath, csv.toString().getBytes(), 
                       StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            
            LOG.info("Generated CSV report: {}", outputPath);
            
        } catch (IOException e) {
            LOG.error("Failed to generate CSV report: " + outputPath, e);
            throw new RuntimeException("CSV report generation failed", e);
        }
    }

    /**
     * A field containing a comma, double quote or newline is wrapped in quotes with its inner
     * quotes doubled, so say "hi" becomes "say ""hi""". Other values pass through unchanged, and
     * null becomes empty.
     */
    private static String csvEscape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3 *
     * 1024 * 1024 gives "3.0 MB". String.format follows the default locale, so the decimal
     * separator may be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
