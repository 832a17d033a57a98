/*
 * Renders a template file by replacing each <%= path %> tag with the value found by walking a
 * dot-separated path through nested maps. The file is read as UTF-8, and read errors surface as an
 * unchecked exception.
 */
package com.evnetia.gritmold.core.service;

import com.evnetia.gritmold.core.interfaces.TemplateProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexTemplateProcessor implements TemplateProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RegexTemplateProcessor.class);
    // Pattern to match <%= ... %> expressions
    private static final Pattern pattern = Pattern.compile("<%=\\s*([^%]+)\\s*%>");

    @Override
    public String processTemplate(Path templatePath, Map<String, Object> data) {
        try {
            byte[] bytes = Files.readAllBytes(templatePath);
            String template = new String(bytes, "UTF-8");
            return renderTemplate(template, data);
        } catch (IOException e) {
            logger.error("Error reading template file: {}", templatePath, e);
            throw new RuntimeException("Failed to read template", e);
        }
    }

    private String renderTemplate(String template, Map<String, Object> data) {
        Matcher matcher = pattern.matcher(template);
        StringBuffer result = new StringBuffer();

        // For "<%= user.name %>" the group is "user.name " because [^%]+ also takes trailing
        // spaces, hence the trim; tag contents can never include a '%'.
        while (matcher.find()) {
            String expression = matcher.group(1).trim();
            Object value = resolveExpression(expression, data);
            // quoteReplacement keeps '$' and '\' in values literal instead of having them read as
            // group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private Object resolveExpression(String expression, Map<String, Object> data) {
        String[] parts = expression.split("\\.");
        Object current = data;

        for (String part : parts) {
            // A missing key at any step renders as the text "null". A non-map value before the
            // path ends renders as "undefined", e.g. "user.name" when user maps to "bob".
            if (current instanceof Map) {
                current = ((Map<String, Object>) current).get(part);
                if (current == null) return "null";
            } else {
                logger.warn("Cannot resolve path '{}' in data", expression);
                return "undefined";
            }
        }
        return current;
    }
}
