/*
 * Pairs a success flag with an augmentInfo map, which is stored as the passed reference rather
 * than copied.
 */
package com.evnetia.gritmold.core.model;

import java.util.Map;

public class AugmentOutcome {
  public final boolean succeeded;
  public final Map<String, Object> augmentInfo;
  public AugmentOutcome(boolean succeeded, Map<String, Object> augmentInfo) {
    this.succeeded = succeeded;
    this.augmentInfo = augmentInfo;
  }
}
