/*
 * Holds an enabled flag and an output directory string, both fixed at construction.
 */
package com.evnetia.gritmold.core.model;

public class MsgSettings {
  public final boolean enabled;
  public final String outputDir;
  public MsgSettings(boolean enabled, String outputDir) {
    this.enabled = enabled;
    this.outputDir = outputDir;
  }
}
