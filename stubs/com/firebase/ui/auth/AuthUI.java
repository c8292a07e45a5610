package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth, the sign-in screens: no accounts and no network. The sign-in
 * intent names the providers offered; what the user does on that screen comes from a call a test
 * or a try makes: signedIn (the screen's result data for a signed-in user), signInFailed, or no
 * data for a cancel.
 */
public class AuthUI {
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    /** The user signed in on the screen with the provider: the screen's result data. */
    public static Intent signedIn(FirebaseUser user, String providerType) {
        FirebaseAuth.getInstance().updateCurrentUser(user);
        return new Intent().putExtra(IdpResponse.EXTRA_PROVIDER_TYPE, providerType);
    }

    /** Sign-in failed on the screen: the screen's result data. */
    public static Intent signInFailed(String message) {
        return new Intent().putExtra(IdpResponse.EXTRA_ERROR, message);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        // Clears only the Firebase user and returns a finished task; FirebaseUI also signs out of
        // the identity providers.
        FirebaseAuth.getInstance().signOut();
        return Task.forResult(null);
    }

    public static final class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) {
                providers.add(config.providerId);
            }
            return this;
        }

        /**
         * Ignored here; FirebaseUI uses it to turn credential saving on or off.
         */
        public SignInIntentBuilder setCredentialManagerEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN").putStringArrayListExtra(EXTRA_PROVIDERS, providers);
        }
    }

    public static class IdpConfig {
        public final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static final class FacebookBuilder {
            /**
             * Ignored here, unlike FirebaseUI, which asks Facebook for these permissions.
             */
            public FacebookBuilder setPermissions(List<String> permissions) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }

        public static final class EmailBuilder {
            /**
             * This and setAllowNewAccounts are ignored here; FirebaseUI's email screen follows
             * them.
             */
            public EmailBuilder setRequireName(boolean requireName) {
                return this;
            }

            public EmailBuilder setAllowNewAccounts(boolean allow) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }
    }
}
