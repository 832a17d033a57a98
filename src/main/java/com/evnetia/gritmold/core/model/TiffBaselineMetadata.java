package com.evnetia.gritmold.core.model;

import com.a.b.c.m.p;
import com.a.b.c.m.s;
import com.a.b.c.p_2;
import com.a.b.c.x;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * General-purpose container for TIFF "baseline" metadata sourced from
 * metadata.baseline inside data.json. Contents are schema-agnostic here.
 */
public final class TiffBaselineMetadata {
  private final p_2 raw;
  private static final x MAPPER = new x();

  public TiffBaselineMetadata(p_2 raw) {
    // Inputs that fail these checks are replaced with the same value that empty() uses.
    this.raw = raw != null && !raw.A() && !(raw instanceof p) ? raw : s.ad();
  }

  public static TiffBaselineMetadata empty() {
    return new TiffBaselineMetadata(s.ad());
  }

  /**
   * Never throws. A null or missing file, any read or parse exception, and a metadata or baseline
   * value that fails its check all give empty().
   */
  public static TiffBaselineMetadata readFromDataJson(Path jsonPath) {
    try {
      if (jsonPath == null || !Files.exists(jsonPath)) {
        return empty();
      }
      try (BufferedReader reader = Files.newBufferedReader(jsonPath)) {
        p_2 root = MAPPER.b(reader);
        p_2 metadata = root.e("metadata");
        if (!metadata.h()) {
          return empty();
        }
        p_2 baseline = metadata.e("baseline");
        if (!baseline.h()) {
          return empty();
        }
        return new TiffBaselineMetadata(baseline);
      }
    } catch (Exception e) {
      return empty();
    }
  }

  public boolean isEmpty() {
    return raw == null || raw.A() || (raw.h() && raw.c() == 0);
  }

  public p_2 getRaw() {
    return raw;
  }

  public String toJsonString() {
    // Empty content and any serialization exception both yield the literal "{}".
    if (isEmpty()) return "{}";
    try {
      return MAPPER.b(raw);
    } catch (Exception e) {
      return "{}";
    }
  }
}
