/*
 * Runs Firebase Authentication sign-in for the app: it reports the signed-in user's platform ID,
 * builds a JSON credential around a Firebase ID token, and drives login, logout and account
 * switching. Shared state lives in static fields guarded by lock, so at most one login or logout
 * runs at a time. A private preferences file maps each platform name to its user ID and records
 * the last platform used. Login hands its UI to SfLoginBootstrapActivity, and loginInProgress is
 * cleared only by deliverLoginResult, so that flow must call it whatever the outcome. Logout
 * clears the stored IDs once sign-out finishes.
 */
package com.zallavel.login;

import login.LoginConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;

import org.json.JSONObject;

public final class SfLoginManager {
    /**
     * Holds one entry per platform name with its user ID, plus the last_platform key; logout
     * clears the whole file.
     */
    private static final String PREFS_NAME = "sf_login_platform_ids";
    private static final String TAG = "SFLoginSDK";
    /**
     * Guards loginInProgress, logoutInProgress and pendingLoginCallback; callers are always
     * answered after leaving it.
     */
    public static final Object lock = new Object();

    /**
     * True from the moment login reserves its slot until deliverLoginResult runs.
     */
    public static boolean loginInProgress;
    public static boolean logoutInProgress;
    /**
     * The caller waiting on the login UI; deliverLoginResult takes it and nulls it, so it fires at
     * most once.
     */
    public static LoginCallback pendingLoginCallback;

    public interface LoginCallback {
        /**
         * Receives the platform user ID, or an empty string when login produced none.
         */
        void onResult(String userId);
    }

    public interface CredentialCallback {
        /**
         * Receives the serialized credential JSON, or an empty string when none could be built.
         */
        void onResult(String credentialJson);
    }

    public interface LogoutCallback {
        void onResult(boolean success);
    }

    /**
     * LoginConfig is loaded again on every call through the application context; a null context
     * counts as disabled.
     */
    public static boolean isEnabled(Context context) {
        return context != null
                && LoginConfig.load(context.getApplicationContext()).loginEnabled;
    }

    /**
     * Answers through the callback on every path except a null callback, which is only logged.
     * Failures answer at once with an empty string. The success path is asynchronous and arrives
     * only when the ID token task completes.
     */
    public static void getLoginCredential(Context context, CredentialCallback callback) {
        if (callback == null) {
            Log.e(TAG, "credential callback is null");
            return;
        }
        if (context == null || !isEnabled(context)) {
            callback.onResult("");
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                callback.onResult("");
                return;
            }

            SharedPreferences prefs =
                    appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A remembered platform beats provider order. The provider list is scanned only when
            // nothing is stored; for example, a user linked to facebook.com and then google.com
            // yields "facebook".
            String provider = prefs.getString("last_platform", "");
            if (TextUtils.isEmpty(provider)) {
                // Fall back to the first linked Firebase provider that maps to a known platform.
                for (UserInfo userInfo : user.getProviderData()) {
                    if (userInfo == null) {
                        continue;
                    }
                    String providerId = userInfo.getProviderId();
                    if ("google.com".equals(providerId)) {
                        provider = "google";
                        break;
                    }
                    if ("facebook.com".equals(providerId)) {
                        provider = "facebook";
                        break;
                    }
                    if ("password".equals(providerId) || "emailLink".equals(providerId)) {
                        provider = "email";
                        break;
                    }
                }
            }

            // If the stored platform is no longer linked to this user, the lookup comes back empty
            // and the request fails rather than trying another provider.
            String platformUserId = resolveProviderUserId(user, provider);
            if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(platformUserId)) {
                Log.w(TAG, "cannot create credential because provider identity is missing");
                callback.onResult("");
                return;
            }

            String finalProvider = provider;
            // getIdToken(false) lets Firebase reuse a cached token that is still valid instead of
            // forcing a refresh.
            user.getIdToken(false).addOnCompleteListener(task -> {
                onIdTokenFetched(callback, finalProvider, platformUserId, user, task);
            });
        } catch (Exception e) {
            Log.e(TAG, "failed to read login credential", e);
            callback.onResult("");
        }
    }

    /**
     * A usable token yields JSON with version 1, type firebase_id_token, the platform, the
     * platform user ID, the Firebase UID (empty if null), the token and its expiration timestamp.
     * A failed task, an empty token or a serialization error yields an empty string.
     */
    public static void onIdTokenFetched(
            CredentialCallback callback,
            String provider,
            String platformUserId,
            FirebaseUser user,
            Task<GetTokenResult> task) {
        if (!task.isSuccessful() || task.getResult() == null) {
            Log.w(TAG, "failed to obtain Firebase ID token", task.getException());
            callback.onResult("");
            return;
        }

        try {
            GetTokenResult result = task.getResult();
            String idToken = result.getToken();
            if (TextUtils.isEmpty(idToken)) {
                callback.onResult("");
                return;
            }

            JSONObject credential = new JSONObject();
            credential.put("version", 1);
            credential.put("credentialType", "firebase_id_token");
            credential.put("provider", provider);
            credential.put("userId", platformUserId);
            String firebaseUid = user.getUid();
            credential.put("firebaseUid", firebaseUid == null ? "" : firebaseUid);
            credential.put("idToken", idToken);
            credential.put("expiresAt", result.getExpirationTimestamp());
            callback.onResult(credential.toString());
        } catch (Exception e) {
            Log.e(TAG, "failed to serialize login credential", e);
            callback.onResult("");
        }
    }

    /**
     * Chooses the provider the same way as getLoginCredential and, on a match, saves it as the
     * last platform. With no recognised provider at all it falls back to the Firebase UID. With a
     * remembered provider that is no longer linked it returns empty.
     */
    public static String getUserId(Context context) {
        if (context == null || !isEnabled(context)) {
            return "";
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs =
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastPlatform = prefs.getString("last_platform", "");
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                return "";
            }
            String provider = lastPlatform;
            if (TextUtils.isEmpty(provider)) {
                // Fall back to the first linked Firebase provider that maps to a known platform.
                for (UserInfo userInfo : user.getProviderData()) {
                    if (userInfo == null) {
                        continue;
                    }
                    String providerId = userInfo.getProviderId();
                    if ("google.com".equals(providerId)) {
                        provider = "google";
                        break;
                    }
                    if ("facebook.com".equals(providerId)) {
                        provider = "facebook";
                        break;
                    }
                    if ("password".equals(providerId) || "emailLink".equals(providerId)) {
                        provider = "email";
                        break;
                    }
                }
            }
            String userId = resolveProviderUserId(user, provider);
            if (!TextUtils.isEmpty(userId)) {
                // Persisting the result means later calls skip the provider scan and stay on this
                // platform.
                saveLastPlatform(appContext, provider, userId);
                return userId;
            }
            if (TextUtils.isEmpty(provider)) {
                String uid = user.getUid();
                return uid == null ? "" : uid;
            }
            return "";
        } catch (Exception e) {
            Log.w(TAG, "Unable to read current login user ID", e);
            return "";
        }
    }

    /**
     * Answers at once with the existing ID when a user is already signed in; otherwise it reserves
     * the single login slot and opens SfLoginBootstrapActivity on the UI thread. Every early exit
     * answers with an empty string.
     */
    public static void login(Activity activity, LoginCallback callback) {
        if (callback == null) {
            Log.e(TAG, "login callback is null");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            callback.onResult("");
            return;
        }
        if (!isEnabled(activity)) {
            Log.w(TAG, "login module is disabled by LoginEnabled");
            callback.onResult("");
            return;
        }
        // Checked before the cached ID is read, so a login attempted during an active logout gets
        // an empty string rather than the ID being signed out.
        synchronized (lock) {
            if (logoutInProgress) {
                Log.w(TAG, "cannot login while logout is active");
                callback.onResult("");
                return;
            }
        }

        String cachedUserId = getUserId(activity);
        if (!TextUtils.isEmpty(cachedUserId)) {
            callback.onResult(cachedUserId);
            return;
        }

        // Checked again because another login may have started between the two locked sections;
        // claiming the slot and storing the callback happen together under the lock.
        synchronized (lock) {
            if (loginInProgress || logoutInProgress) {
                Log.w(TAG, "login or logout operation is already active");
                callback.onResult("");
                return;
            }
            pendingLoginCallback = callback;
            loginInProgress = true;
        }

        // If starting the activity throws, deliverLoginResult releases the slot and reports empty;
        // otherwise the slot stays held until the launched flow delivers a result.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(activity, SfLoginBootstrapActivity.class);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "failed to open login UI", e);
                deliverLoginResult("");
            }
        });
    }

    /**
     * Answers false while any login or logout is active; otherwise it claims the logout slot.
     * Sign-out runs on the UI thread, and the flag is released in performSignOut's error path or
     * in onSignOutComplete.
     */
    public static void logout(Activity activity, LogoutCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        synchronized (lock) {
            if (loginInProgress || logoutInProgress) {
                Log.w(TAG, "login or logout operation is already active");
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            logoutInProgress = true;
        }

        activity.runOnUiThread(() -> performSignOut(activity, callback));
    }

    /**
     * Chains logout and then login; a rejected or failed logout yields an empty string and no
     * login attempt. Login runs from the logout callback, after logoutInProgress has already been
     * cleared.
     */
    public static void switchAccount(Activity activity, LoginCallback callback) {
        if (callback == null) {
            Log.e(TAG, "switch account callback is null");
            return;
        }
        logout(activity, success -> {
            if (!success) {
                callback.onResult("");
                return;
            }
            login(activity, callback);
        });
    }

    /**
     * Hands completion to onSignOutComplete. If the AuthUI call itself throws, the same cleanup
     * runs inline: stored IDs cleared, logout flag released, callback told false.
     */
    public static void performSignOut(Activity activity, LogoutCallback callback) {
        try {
            AuthUI.getInstance()
                    .signOut(activity)
                    .addOnCompleteListener(
                            task -> onSignOutComplete(
                                    activity,
                                    callback,
                                    task
                            )
                    );
        } catch (Exception e) {
            Log.e(TAG, "logout failed", e);
            if (activity != null) {
                activity.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
            }
            synchronized (lock) {
                logoutInProgress = false;
            }
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Takes and clears the pending callback under the lock, then invokes it after leaving the
     * lock; a second call finds nothing and returns. A null ID becomes an empty string, and an
     * exception from the callback is logged, not rethrown.
     */
    public static void deliverLoginResult(String userId) {
        LoginCallback callback;
        synchronized (lock) {
            callback = pendingLoginCallback;
            pendingLoginCallback = null;
            loginInProgress = false;
        }
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(userId == null ? "" : userId);
        } catch (Exception e) {
            Log.e(TAG, "login callback failed", e);
        }
    }

    /**
     * Writes two entries in one edit; for example ("google", "123") stores google=123 and
     * last_platform=google. An empty platform or ID leaves the file untouched.
     */
    public static void saveLastPlatform(
            Context context,
            String platform,
            String userId
    ) {
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(userId)) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(platform, userId)
                .putString("last_platform", platform)
                .apply();
    }

    /**
     * Clears the stored platform IDs whether or not sign-out succeeded. It then releases the
     * logout flag before calling back, so the callback may start a new login.
     */
    public static void onSignOutComplete(
            Activity activity, LogoutCallback callback, Task<Void> task) {
        if (activity != null) {
            activity.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }
        boolean success = task.isSuccessful();
        synchronized (lock) {
            logoutInProgress = false;
        }
        if (!success) {
            Log.w(TAG, "provider logout failed", task.getException());
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }

    /**
     * Maps the platform name back to a Firebase provider ID and returns the UID of the matching
     * linked entry. Any name other than google or facebook maps to password, and for email the
     * Firebase user UID is returned instead of the entry's UID. Returns empty for a null user, an
     * empty name or no match.
     */
    public static String resolveProviderUserId(FirebaseUser user, String platform) {
        if (user == null || TextUtils.isEmpty(platform)) {
            return "";
        }
        String providerId = "google".equals(platform)
                ? "google.com"
                : "facebook".equals(platform) ? "facebook.com" : "password";
        for (UserInfo userInfo : user.getProviderData()) {
            if (userInfo != null && providerId.equals(userInfo.getProviderId())) {
                if ("email".equals(platform)) {
                    String uid = user.getUid();
                    return uid == null ? "" : uid;
                }
                String uid = userInfo.getUid();
                return uid == null ? "" : uid;
            }
        }
        return "";
    }
}
