/*
 * Gives each game test, run under Robolectric, a fresh local revenue server whose URL is wired
 * into PlatformManager's config, and a UnityPlayerActivity created through Robolectric. After each
 * test, resetStatics stops the server and restores static fields that would otherwise carry over.
 * These fields live on SdkManager, the platform managers and the SDK classes, and private ones are
 * reached by reflection. settle and replies let subclasses run queued main-thread work and read
 * what was sent back to the game.
 */
package com.unity3d.player;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.PlayStore;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.zallavel.googlePlay.GooglePayManager;
import com.zallavel.lib_commons.HeightAndWidthUtil;
import com.zallavel.login.SfLoginManager;
import com.zallavel.sdk_manager.PlatformManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import server.RevenueServer;

/**
 * Starts the app as the game finds it (SfApplication has run), with the revenue server stand-in
 * behind the revenue address, and clears the state that static fields carry from one test to the
 * next in Robolectric's shared class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected RevenueServer revenueServer;
    protected UnityPlayerActivity activity;

    @Before
    public void startGame() throws Exception {
        revenueServer = RevenueServer.start(0);
        // Set before the activity starts, so code run at startup already posts revenue to this
        // server.
        PlatformManager.commonConfig.revenueUrl = revenueServer.url();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // The game's first call, initSdk, hands over the activity; tests that skip it start here.
        SdkManager.appActivity = activity;
        // PlatformManager keeps its own static activity reference, set alongside SdkManager's.
        PlatformManager.activity = activity;
    }

    @After
    public void resetStatics() throws Exception {
        revenueServer.stop();
        ((Timer) getStatic(SdkManager.class, "timer")).cancel();
        GooglePayManager.Destroy();
        // Cleared so the next startup picks its platform anew.
        PlatformManager.platform = null;
        // These SdkManager fields are private, so they are put back to their startup values
        // through setStatic.
        setStatic(SdkManager.class, "isSdkInitDone", false);
        setStatic(SdkManager.class, "isABTypeSet", false);
        setStatic(SdkManager.class, "loadFirst", true);
        setStatic(SdkManager.class, "isLoadBannerSuccess", false);
        setStatic(SdkManager.class, "goodsRePayFunction", "");
        setStatic(SdkManager.class, "funNameShowVideo", null);
        setStatic(SdkManager.class, "funNameShowInstVideo", null);
        HeightAndWidthUtil.bannerReady = false;
        // fillAds, watchToEnd and adRevenue are what tests change to steer ad loads, reward
        // completion and paid revenue; these are the values each test starts from.
        AppLovinSdk.fillAds = true;
        AppLovinSdk.watchToEnd = true;
        AppLovinSdk.adRevenue = 0.01;
        Adjust.trackedEvents.clear();
        Adjust.trackedAdRevenues.clear();
        firebase().eventNames.clear();
        firebase().eventParameters.clear();
        PlayStore.reset();
        UnityPlayer.sent.clear();
        FirebaseAuth.getInstance().signOut();
        SfLoginManager.loginInProgress = false;
        SfLoginManager.logoutInProgress = false;
        SfLoginManager.pendingLoginCallback = null;
    }

    /**
     * Looks the field up on the given class by name, private ones included; Field.get with a null
     * target reads a static value.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, and what timers and threads post to it, for the given time. */
    protected static void settle(long millis) {
        GameStart.settle(millis);
    }

    /** The replies the game got so far, as "object method argument". */
    protected static List<String> replies() {
        return new ArrayList<>(UnityPlayer.sent);
    }
}
