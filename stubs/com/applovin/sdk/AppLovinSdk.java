package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX ad service's SDK object: no network and no real ads. Whether ads
 * fill, whether a rewarded ad is watched to the end and what revenue a shown ad pays are set here
 * by the caller (a test or a try).
 */
public class AppLovinSdk {

    /** When false, every ad load fails with "no fill". */
    public static boolean fillAds = true;
    /** When false, a shown rewarded ad is closed before its reward. */
    public static boolean watchToEnd = true;
    /** The revenue, in USD, that each shown ad pays. */
    public static double adRevenue = 0.01;

    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static final class EventService {
        /** Each tracked event: its name and parameters. */
        public final List<Object[]> tracked = new ArrayList<>();

        public void trackEvent(String name, Map<String, String> parameters) {
            tracked.add(new Object[]{name, parameters});
        }
    }

    public static final class Settings {
        private String userIdentifier;

        public String getUserIdentifier() {
            return userIdentifier;
        }

        public void setUserIdentifier(String userIdentifier) {
            this.userIdentifier = userIdentifier;
        }
    }

    private final EventService eventService = new EventService();
    private final Settings settings = new Settings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    private boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initializeSdk(String sdkKey, SdkInitializationListener listener) {
        initialized = sdkKey != null && !sdkKey.isEmpty();
        // Calls back at once on the caller's thread; AppLovin's SDK finishes initializing later
        // and calls back on the main thread.
        listener.onSdkInitialized(configuration);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EventService getEventService() {
        return eventService;
    }

    public Settings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }
}
