/*
 * Tests Firebase sign-in through SdkManager and SfLoginManager. Login starts
 * SfLoginBootstrapActivity, which starts the AuthUI sign-in for a result, and the outcome goes
 * back to the game as a reply. A signed-in Google user is answered with the provider's id and the
 * platform is saved in preferences, while a password user is answered with the Firebase uid. Every
 * failure, busy or disabled path answers an empty string, or false for logout.
 */
package com.zallavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseUser;
import com.unity3d.player.GameTestBase;
import com.unity3d.player.SdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class SfLoginManagerTest extends GameTestBase {
    private final List<String> credentials = new ArrayList<>();

    private static FirebaseUser googleUser() {
        // The Firebase uid differs from the linked Google id, so each assertion shows which of the
        // two a reply used.
        return new FirebaseUser("firebase-uid", "id-token").linkProvider("google.com", "google-123");
    }

    private String lastPlatform() {
        // Gives "" when nothing is saved, and the tests use that to check that a platform was
        // never stored or was cleared.
        return activity.getSharedPreferences("sf_login_platform_ids", Context.MODE_PRIVATE).getString("last_platform", "");
    }

    /** Opens the sign-in screen that Login started; the user then leaves it with the given result. */
    private SfLoginBootstrapActivity answerSignIn(int resultCode, Supplier<Intent> data) {
        Intent bootstrap = shadowOf(activity).getNextStartedActivity();
        assertEquals(SfLoginBootstrapActivity.class.getName(), bootstrap.getComponent().getClassName());
        ActivityController<SfLoginBootstrapActivity> controller = Robolectric.buildActivity(SfLoginBootstrapActivity.class, bootstrap).setup();
        SfLoginBootstrapActivity screen = controller.get();
        ShadowActivity.IntentForResult started;
        // Skips other activities started for a result until the sign-in with request code 5101. If
        // none is started, started becomes null and the loop throws.
        do {
            started = shadowOf(screen).getNextStartedActivityForResult();
        } while (started.requestCode != 5101);
        Intent signIn = started.intent;
        assertEquals(List.of("google.com", "password"), signIn.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS));
        shadowOf(screen).receiveResult(signIn, resultCode, data.get());
        return screen;
    }

    @Test
    public void loginSignsInThroughTheBootstrapScreenAndSavesThePlatform() {
        SdkManager.Login("Game.OnLogin");
        SfLoginBootstrapActivity screen = answerSignIn(Activity.RESULT_OK, () -> AuthUI.signedIn(googleUser(), "google.com"));
        // The target "Game.OnLogin" comes back as object Game and method OnLogin, with the user id
        // as a quoted string.
        assertEquals(List.of("Game OnLogin \"google-123\""), replies());
        // The provider "google.com" is saved as "google".
        assertEquals("google", lastPlatform());
        assertTrue(screen.isFinishing());
        assertEquals("google-123", SdkManager.GetLoginUserId());
    }

    @Test
    public void aRecreatedBootstrapScreenKeepsItsPendingSignIn() {
        SdkManager.Login("Game.OnLogin");
        ActivityController<SfLoginBootstrapActivity> controller =
                Robolectric.buildActivity(SfLoginBootstrapActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Drains every start, so after recreate a non-null value would mean the sign-in was
        // started a second time.
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
        }
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(List.of(), replies());
    }

    @Test
    public void aCachedUserAnswersAtOnce() {
        // A user already signed in is answered at once with the Firebase uid, because a password
        // provider gives no separate id, and no bootstrap screen starts.
        AuthUI.signedIn(new FirebaseUser("uid-9", "t").linkProvider("password", "mail@x"), "password");
        SdkManager.Login("Game.OnLogin");
        assertEquals(List.of("Game OnLogin \"uid-9\""), replies());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelAndFailureAnswerEmpty() {
        SdkManager.Login("Game.OnLogin");
        // A cancel with no data and a failure result both answer "" and save no platform.
        answerSignIn(Activity.RESULT_CANCELED, () -> null);
        SdkManager.Login("Game.OnLogin");
        answerSignIn(Activity.RESULT_CANCELED, () -> AuthUI.signInFailed("network"));
        assertEquals(List.of("Game OnLogin \"\"", "Game OnLogin \"\""), replies());
        assertEquals("", lastPlatform());
    }

    @Test
    public void busyDisabledAndFinishingPathsAnswerEmpty() {
        SdkManager.Login("Game.OnLogin");
        // While a login is pending, a second Login answers "" and Logout answers false at once.
        SdkManager.Login("Game.OnBusy");
        SdkManager.Logout("Game.OnLogoutBusy");
        assertEquals(List.of("Game OnBusy \"\"", "Game OnLogoutBusy false"), replies());

        // Ends the pending login. The reply it sends is cleared so that only the replies after
        // finish() are checked.
        SfLoginManager.deliverLoginResult("");
        com.unity3d.player.UnityPlayer.sent.clear();
        activity.finish();
        SdkManager.Login("Game.OnLogin");
        SdkManager.Logout("Game.OnLogout");
        assertEquals(List.of("Game OnLogin \"\"", "Game OnLogout false"), replies());

        // With no login settings the module is disabled: even a signed-in user gets "".
        AuthUI.signedIn(googleUser(), "google.com");
        // getApplicationContext returns the wrapper itself, so the empty AssetManager is the one
        // that gets read, and no login settings are found.
        ContextWrapper unconfigured = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        };
        assertEquals("", SfLoginManager.getUserId(unconfigured));
        SfLoginManager.getLoginCredential(unconfigured, credential -> credentials.add("credential " + credential));
        assertEquals(List.of("credential "), credentials);
    }

    @Test
    public void logoutClearsTheSavedPlatformAndSwitchAccountLogsInAfterIt() {
        SdkManager.Login("Game.OnLogin");
        answerSignIn(Activity.RESULT_OK, () -> AuthUI.signedIn(googleUser(), "google.com"));
        // SwitchAccount clears the saved platform and starts a new sign-in. Its reply is the
        // password user's uid-2, and a logout after it answers true and clears the user id.
        SdkManager.SwitchAccount("Game.OnSwitch");
        settle(0);
        assertEquals("", lastPlatform());
        answerSignIn(Activity.RESULT_OK, () -> AuthUI.signedIn(new FirebaseUser("uid-2", "t").linkProvider("password", "b@x"), "password"));
        SdkManager.Logout("Game.OnLogout");
        settle(0);
        assertEquals(List.of("Game OnLogin \"google-123\"", "Game OnSwitch \"uid-2\"", "Game OnLogout true"), replies());
        assertEquals("", lastPlatform());
        assertEquals("", SdkManager.GetLoginUserId());
    }

    @Test
    public void credentialIsTheFirebaseIdTokenJsonOrEmpty() throws Exception {
        // Before sign-in the credential is empty. Afterwards it is JSON holding the provider's
        // user id, the Firebase uid, the id token and an expiresAt in seconds after now.
        SdkManager.GetLoginCredential("Game.OnCredential");
        AuthUI.signedIn(googleUser(), "google.com");
        SdkManager.GetLoginCredential("Game.OnCredential");
        settle(0);
        List<String> replies = replies();
        assertEquals("Game OnCredential ", replies.get(0));
        JSONObject credential = new JSONObject(replies.get(1).substring("Game OnCredential ".length()));
        assertEquals("firebase_id_token", credential.getString("credentialType"));
        assertEquals("google", credential.getString("provider"));
        assertEquals("google-123", credential.getString("userId"));
        assertEquals("firebase-uid", credential.getString("firebaseUid"));
        assertEquals("id-token", credential.getString("idToken"));
        assertTrue(credential.getLong("expiresAt") > System.currentTimeMillis() / 1000);
    }
}
