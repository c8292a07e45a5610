/*
 * Only keeps tracked events and ad revenues in public lists, and only after initSdk, instead of
 * sending them on as the real Adjust SDK does.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Adjust attribution SDK: nothing leaves the device. It keeps what it was asked
 * to track, so a caller can read it, and gives this install an adid once initialised.
 */
public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();
    private static AdjustConfig config;
    private static String adid;
    private static boolean resumed;

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            trackedEvents.add(event);
        }
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (config != null) {
            trackedAdRevenues.add(adRevenue);
        }
    }

    /** Answers null before initSdk, as there is no adid yet. */
    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(config == null ? null : adid);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
