package com.evnetia.gritmold.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic utility for capturing log messages during operations.
 * Redirects standard output and error while capturing.
 */
public class LogCapture {
    
    private static final Logger LOG = LoggerFactory.getLogger(LogCapture.class);
    
    /**
     * Collects messages across start/stop cycles until clearMessages() is called.
     */
    private final List<String> messages = new ArrayList<>();
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    
    // Original streams (stored for restoration)
    private PrintStream originalOut;
    private PrintStream originalErr;
    private ByteArrayOutputStream stdoutBuffer;
    private ByteArrayOutputStream stderrBuffer;
    
    /**
     * Starts capturing log messages.
     * Safe to call multiple times - will only start once.
     */
    public void start() {
        // A second start() while capturing would otherwise save the capture streams as the
        // "originals" and lose the real ones.
        if (capturing.compareAndSet(false, true)) {
            // Save original streams
            originalOut = System.out;
            originalErr = System.err;
            
            // Create capture buffers
            stdoutBuffer = new ByteArrayOutputStream();
            stderrBuffer = new ByteArrayOutputStream();
            
            // Redirect streams
            System.setOut(new PrintStream(stdoutBuffer));
            System.setErr(new PrintStream(stderrBuffer));
            
            LOG.debug("Started log capture");
        }
    }
    
    /**
     * Stops capturing and restores original streams.
     * Captured content is added to the messages list.
     */
    public void stop() {
        // stop() without a prior start(), or called twice, does nothing.
        if (capturing.compareAndSet(true, false)) {
            // Restore original streams
            System.setOut(originalOut);
            System.setErr(originalErr);
            
            // Process captured content
            if (stdoutBuffer != null) {
                String stdout = stdoutBuffer.toString();
                // All captured stdout becomes one message with a prefix. Whitespace-only output
                // adds nothing.
                if (!stdout.trim().isEmpty()) {
                    messages.add("STDOUT: " + stdout.trim());
                }
            }
            
            if (stderrBuffer != null) {
                String stderr = stderrBuffer.toString();
                if (!stderr.trim().isEmpty()) {
                    messages.add("STDERR: " + stderr.trim());
                }
            }
            
            // Close the capture buffers
            closeQuietly(stdoutBuffer);
            closeQuietly(stderrBuffer);
            
            LOG.debug("Stopped log capture with {} messages", messages.size());
        }
    }
    
    /**
     * Adds a message to the capture log.
     * 
     * @param message Message to add
     */
    public void addMessage(String message) {
        if (message != null && !message.trim().isEmpty()) {
            messages.add(message.trim());
        }
    }
    
    /**
     * Gets all captured messages.
     * 
     * @return List of captured messages
     */
    public List<String> getMessages() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(messages);
    }
    
    /**
     * Clears all captured messages.
     */
    public void clearMessages() {
        messages.clear();
    }
    
    /**
     * Checks if capturing is currently active.
     * 
     * @return true if capturing
     */
    public boolean isCapturing() {
        return capturing.get();
    }
    
    /**
     * Closes a stream, logging any failure.
     */
    private void closeQuietly(ByteArrayOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LOG.warn("Failed to close stream", e);
            }
        }
    }
}
