/*
 * Holds an enabled flag and an output directory string, both fixed at construction.
 */
package com.evnetia.gritmold.core.model;

public class EmlSettings {
  public final boolean enabled;
  public final String outputDir;
  public EmlSettings(boolean enabled, String outputDir) {
    this.enabled = enabled;
    this.outputDir = outputDir;
  }
}
