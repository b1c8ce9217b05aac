/*
 * Stores ten values exactly as given: four strings, four Floats and two Longs. All are final and
 * none is checked, so any of them may be null.
 */
package app.report;

public final class GestureSample {
    public final String deviceModel;
    public final String osVersion;
    public final String appVersion;
    public final String locale;
    public final Float batteryLevel;
    public final Float memoryRatio;
    public final Float cpuLoad;
    public final Float temperature;
    public final Long uptimeMs;
    public final Long timestampMs;

    /**
     * Arguments map one-to-one onto fields in declaration order; nothing is converted, defaulted
     * or validated.
     */
    public GestureSample(String deviceModel, String osVersion, String appVersion, String locale,
                         Float batteryLevel, Float memoryRatio, Float cpuLoad, Float temperature,
                         Long uptimeMs, Long timestampMs) {
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.locale = locale;
        this.batteryLevel = batteryLevel;
        this.memoryRatio = memoryRatio;
        this.cpuLoad = cpuLoad;
        this.temperature = temperature;
        this.uptimeMs = uptimeMs;
        this.timestampMs = timestampMs;
    }
}
