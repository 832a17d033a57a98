/*
 * Holds TIFF output settings in public final fields set once by the constructor, which stores each
 * argument unchanged, with no checks or defaults.
 */
package com.evnetia.gritmold.core.model;

public class TiffSettings {
    public final boolean enabled;
    public final String outputDir;
    /**
     * A primitive int, unlike the nullable Integer in TiffMetaDomain, so callers must always pass
     * a number; zero or negative values are accepted as given.
     */
    public final int dpi;
    public final String compression;
    public final String photometric;
    public final int bitDepth;
    public final String extension;

    public TiffSettings(
            boolean enabled,
            String outputDir,
            int dpi,
            String compression,
            String photometric,
            int bitDepth,
            String extension) {
        this.enabled = enabled;
        this.outputDir = outputDir;
        this.dpi = dpi;
        this.compression = compression;
        this.photometric = photometric;
        this.bitDepth = bitDepth;
        this.extension = extension;
    }
}
