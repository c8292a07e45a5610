package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: nothing leaves the device. It keeps each logged event, name
 * and parameters, so a caller can read them.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<String> eventNames = new ArrayList<>();
    public final List<Bundle> eventParameters = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps any name as given; Firebase Analytics rejects invalid event names.
     */
    public void logEvent(String name, Bundle parameters) {
        eventNames.add(name);
        eventParameters.add(parameters);
    }
}
