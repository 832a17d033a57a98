/*
 * Wraps the metadata.baseline object of a JSON data file without interpreting it. Any failure to
 * find or read it yields an empty instance, so callers never see an exception from reading.
 * isEmpty and toJsonString give callers a null-free way to test for and serialize the contents.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * General-purpose container for TIFF "baseline" metadata sourced from
 * metadata.baseline inside data.json. Contents are schema-agnostic here.
 */
public final class TiffBaselineMetadata {
  private final JsonNode raw;
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Java null, JSON null and MissingNode all become NullNode, so raw is never Java null after
   * construction.
   */
  public TiffBaselineMetadata(JsonNode raw) {
    this.raw = raw != null && !raw.isNull() && !(raw instanceof MissingNode) ? raw : NullNode.getInstance();
  }

  public static TiffBaselineMetadata empty() {
    return new TiffBaselineMetadata(NullNode.getInstance());
  }

  /**
   * A missing file, unreadable JSON, non-object metadata and non-object baseline all return
   * empty(), so a malformed file looks the same as an absent one.
   */
  public static TiffBaselineMetadata readFromDataJson(Path jsonPath) {
    try {
      if (jsonPath == null || !Files.exists(jsonPath)) {
        return empty();
      }
      try (BufferedReader reader = Files.newBufferedReader(jsonPath)) {
        JsonNode root = MAPPER.readTree(reader);
        JsonNode metadata = root.path("metadata");
        if (!metadata.isObject()) {
          return empty();
        }
        JsonNode baseline = metadata.path("baseline");
        if (!baseline.isObject()) {
          return empty();
        }
        return new TiffBaselineMetadata(baseline);
      }
    } catch (Exception e) {
      return empty();
    }
  }

  public boolean isEmpty() {
    // An array or scalar passed directly to the constructor counts as non-empty; only NullNode and
    // an empty object count as empty.
    return raw == null || raw.isNull() || (raw.isObject() && raw.size() == 0);
  }

  public JsonNode getRaw() {
    return raw;
  }

  public String toJsonString() {
    // An empty instance serializes as "{}" rather than "null", and so does a serialization
    // failure.
    if (isEmpty()) return "{}";
    try {
      return MAPPER.writeValueAsString(raw);
    } catch (Exception e) {
      return "{}";
    }
  }
}
