/*
 * Immutable holder for voice synthesis settings that Jackson can build from JSON through the
 * annotated constructor. Each property missing from the input arrives as null and is swapped for a
 * fixed default. After construction no field is null, so the getters, equals, hashCode and
 * toString all work on the defaulted values and callers need no null checks.
 */
package com.evnetia.gritmold.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VoiceConfig {
    private final String pythonEnvPath;
    private final String modelName;
    private final String languageIdx;
    private final String speakerWav;
    private final String speakerIdx;
    private final String outputPath;
    private final Long timeout;
    private final Boolean enableGpu;
    
    /**
     * Each null argument is replaced by its default, so an omitted value and an explicit value
     * equal to the default give equal objects. For example, a config built with languageIdx "en"
     * and every other argument null equals defaultConfig().
     */
    public VoiceConfig(
        @JsonProperty(value = "pythonEnvPath") String pythonEnvPath,
        @JsonProperty(value = "modelName") String modelName,
        @JsonProperty(value = "languageIdx") String languageIdx,
        @JsonProperty(value = "speakerWav") String speakerWav,
        @JsonProperty(value = "speakerIdx") String speakerIdx,
        @JsonProperty(value = "outputPath") String outputPath,
        @JsonProperty(value = "timeout") Long timeout,
        @JsonProperty(value = "enableGpu") Boolean enableGpu
    ) {
        this.pythonEnvPath = pythonEnvPath != null ? pythonEnvPath : "";
        this.modelName = modelName != null ? modelName : "tts_models/multilingual/multi-dataset/xtts_v2";
        this.languageIdx = languageIdx != null ? languageIdx : "en";
        this.speakerWav = speakerWav != null ? speakerWav : "";
        this.speakerIdx = speakerIdx != null ? speakerIdx : "";
        this.outputPath = outputPath != null ? outputPath : "output.wav";
        this.timeout = timeout != null ? timeout : 60000L;
        // A null enableGpu becomes false, so getEnableGpu returns a non-null Boolean even though
        // its type allows null.
        this.enableGpu = enableGpu != null ? enableGpu : false;
    }
    
    /**
     * Passes null for every argument so each field takes its constructor default.
     */
    public static VoiceConfig defaultConfig() {
        return new VoiceConfig(null, null, null, null, null, null, null, null);
    }
    
    public String getPythonEnvPath() { return pythonEnvPath; }
    public String getModelName() { return modelName; }
    public String getLanguageIdx() { return languageIdx; }
    public String getSpeakerWav() { return speakerWav; }
    public String getSpeakerIdx() { return speakerIdx; }
    public String getOutputPath() { return outputPath; }
    public Long getTimeout() { return timeout; }
    public Boolean getEnableGpu() { return enableGpu; }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoiceConfig that = (VoiceConfig) o;
        // Compares all eight fields. Because nulls were replaced in the constructor, two configs
        // built from different inputs compare equal whenever their defaulted values match.
        return Objects.equals(pythonEnvPath, that.pythonEnvPath) &&
               Objects.equals(modelName, that.modelName) &&
               Objects.equals(languageIdx, that.languageIdx) &&
               Objects.equals(speakerWav, that.speakerWav) &&
               Objects.equals(speakerIdx, that.speakerIdx) &&
               Objects.equals(outputPath, that.outputPath) &&
               Objects.equals(timeout, that.timeout) &&
               Objects.equals(enableGpu, that.enableGpu);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal configs give equal hash
        // codes.
        return Objects.hash(pythonEnvPath, modelName, languageIdx, speakerWav, speakerIdx, outputPath, timeout, enableGpu);
    }
    
    @Override
    public String toString() {
        return "VoiceConfig{" +
                "pythonEnvPath='" + pythonEnvPath + '\'' +
                ", modelName='" + modelName + '\'' +
                ", languageIdx='" + languageIdx + '\'' +
                ", speakerWav='" + speakerWav + '\'' +
                ", speakerIdx='" + speakerIdx + '\'' +
                ", outputPath='" + outputPath + '\'' +
                ", timeout=" + timeout +
                ", enableGpu=" + enableGpu +
                '}';
    }
}
