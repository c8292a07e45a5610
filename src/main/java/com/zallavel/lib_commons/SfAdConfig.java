/*
 * Public fields with no logic; PlatformCommon.initSDK and initDanJiSdk take it whole.
 */
package com.zallavel.lib_commons;

/**
 * Ad settings: the platform, debug logging, the ad SDK key and unit ids, and the revenue
 * thresholds whose running totals are reported once reached.
 */
public class SfAdConfig {
    public Platform currentPlatform;
    public boolean isDebug;
    public String sdkKey;
    public String videoId;
    public String insertId;
    public String bannerId;
    /**
     * Both arrays start empty rather than null, so a loop over an unset config runs zero times.
     */
    public float[] thresholds = new float[0];
    public float[] thresholds2 = new float[0];
}
