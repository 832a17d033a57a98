/*
 * Holds an enabled flag, a caseIds string and an output directory string, all fixed at
 * construction.
 */
package com.evnetia.gritmold.core.model;

public class AugmentSettings {
  public final boolean enabled;
  public final String caseIds;
  public final String outputDir;
  public AugmentSettings(boolean enabled, String caseIds, String outputDir) {
    this.enabled = enabled;
    this.caseIds = caseIds;
    this.outputDir = outputDir;
  }
}
