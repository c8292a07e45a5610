package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase app: the app is made, on first use, from the app's own Firebase config
 * (the google_app_id string resource), so a build without that config has none.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public final String applicationId;

    private FirebaseApp(String applicationId) {
        this.applicationId = applicationId;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        // Firebase makes the default app at startup; here getApps makes it.
        if (apps.isEmpty() && id != 0) {
            apps.add(new FirebaseApp(context.getString(id)));
        }
        return new ArrayList<>(apps);
    }
}
