package com.evnetia.gritmold.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TimeFormatter - Utility for formatting Instants and millisecond durations.
 *
 * <p>Provides consistent formatting of timing information.
 *
 * <p><strong>Usage Example:</strong>
 * <pre>
 * String formattedTime = TimeFormatter.formatInstant(start);
 * long duration = TimeFormatter.millisBetween(start, end);
 * </pre>
 */
public class TimeFormatter {

    private static final Logger logger = LoggerFactory.getLogger(TimeFormatter.class);
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeFormatter() {
        // Utility class - no instantiation
    }

    /**
     * Formats an Instant to a readable string in the system default time zone.
     *
     * @param instant The instant to format
     * @return Formatted string representation, or an empty string if instant is null
     */
    public static String formatInstant(Instant instant) {
        if (instant == null) {
            return "";
        }

        try {
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            return ldt.format(formatter);
        } catch (Exception e) {
            logger.warn("Failed to format instant: {}", instant, e);
            return instant.toString();
        }
    }

    /**
     * Formats an Instant with custom pattern.
     *
     * @param instant The instant to format
     * @param pattern The format pattern (e.g., "yyyy-MM-dd HH:mm:ss.SSS")
     * @return Formatted string representation, or the default format if the pattern fails
     */
    public static String formatInstantWithPattern(Instant instant, String pattern) {
        if (instant == null) {
            return "";
        }

        try {
            DateTimeFormatter customFormatter = DateTimeFormatter.ofPattern(pattern);
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            return ldt.format(customFormatter);
        } catch (Exception e) {
            logger.warn("Failed to format instant with pattern {}: {}", pattern, instant, e);
            return formatInstant(instant);
        }
    }

    /**
     * Calculates milliseconds between two instants.
     *
     * @param start Start instant
     * @param end End instant
     * @return Duration in milliseconds, or 0 if either is null
     */
    public static long millisBetween(Instant start, Instant end) {
        if (start == null || end == null) {
            return 0;
        }
        return end.toEpochMilli() - start.toEpochMilli();
    }

    /**
     * Formats a duration in milliseconds to a readable string.
     *
     * @param durationMs Duration in milliseconds
     * @return Formatted string (e.g., "1.23s", "456ms")
     */
    public static String formatDuration(long durationMs) {
        if (durationMs < 1000) {
            return durationMs + "ms";
        } else if (durationMs < 60000) {
            return String.format("%.2fs", durationMs / 1000.0);
        } else if (durationMs < 3600000) {
            long minutes = durationMs / 60000;
            long seconds = (durationMs % 60000) / 1000;
            return String.format("%dm %ds", minutes, seconds);
        } else {
            long hours = durationMs / 3600000;
            long minutes = (durationMs % 3600000) / 60000;
            return String.format("%dh %dm", hours, minutes);
        }
    }
}
