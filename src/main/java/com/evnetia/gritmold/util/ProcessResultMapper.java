package com.evnetia.gritmold.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetia.gritmold.core.interfaces.ProcessExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to extract structured data from ProcessResult stdout/stderr.
 *
 * <p>This class attempts to parse a JSON object from both streams, returning a structured
 * Map if successful, or falling back to raw stdout/stderr lines.</p>
 *
 * <p>Typical usage:
 * <pre>
 * Map<String, Object> data = ProcessResultMapper.parseOutput(result, context);
 * // data now contains parsed JSON or {"stdout": [...], "stderr": [...]}
 * </pre>
 */
public class ProcessResultMapper {

    private static final ObjectMapper mapper = new ObjectMapper();

    private ProcessResultMapper() {
        // prevent instantiation
    }

    /**
     * Extracts structured data from a ProcessResult.
     *
     * <p>Attempts to parse JSON from stdout/stderr in this order:
     * <ol>
     *   <li>Try stdout JSON (raw)</li>
     *   <li>Try stderr JSON (raw)</li>
     *   <li>Fall back to raw stdout/stderr arrays</li>
     * </ol>
     *
     * @param processResult The ProcessResult to parse
     * @param context Description of the operation (currently unused)
     * @return Map containing parsed data or raw output
     */
    public static Map<String, Object> parseOutput(ProcessExecutor.ProcessResult processResult,
                                                   String context) {
        Map<String, Object> result = new HashMap<>();

        String stdoutStr = String.join("\n", processResult.getOutput()).trim();
        String stderrStr = String.join("\n", processResult.getErrors()).trim();

        // Try parsing stdout JSON first
        for (String content : Arrays.asList(stdoutStr, stderrStr)) {
            if (content.isEmpty()) {
                continue;
            }

            try {
                // Try to extract JSON object from the string
                int jsonStart = content.indexOf("{");
                int jsonEnd = content.lastIndexOf("}");

                if (jsonStart >= 0 && jsonEnd > jsonStart) {
                    String jsonStr = content.substring(jsonStart, jsonEnd + 1);
                    JsonNode node = mapper.readTree(jsonStr);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> parsed = mapper.convertValue(node, Map.class);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            } catch (Exception e) {
                // Could not parse, try next
            }
        }

        // Fallback to raw output
        result.put("stdout", processResult.getOutput());
        result.put("stderr", processResult.getErrors());
        return result;
    }
}
