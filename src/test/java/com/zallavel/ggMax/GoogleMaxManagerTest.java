/*
 * Tests the MAX ad platform as reached through PlatformManager: rewarded and interstitial loads
 * and shows, revenue totals reported once they cross a threshold, revenue posts that retry, and
 * calls MAX cannot serve. Every listener is a dynamic proxy that writes into the shared events
 * list, so a test asserts which callbacks fired and in what order. Tests call settle between a
 * load and a show, and waitFor where the outcome arrives off the test thread.
 */
package com.zallavel.ggMax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.GameTestBase;
import com.zallavel.ad.manager.AdInitListenerWrapper;
import com.zallavel.ad.manager.RewardVideoListenerWrapper;
import com.zallavel.lib_commons.SfAdInitListener;
import com.zallavel.lib_commons.SfInsertAdListener;
import com.zallavel.lib_commons.SfRewardVideoListener;
import com.zallavel.lib_commons.SfSdkInitListener;
import com.zallavel.sdk_manager.PlatformManager;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class GoogleMaxManagerTest extends GameTestBase {
    /**
     * JUnit 4 builds a new test instance for each test method, so this list starts empty in every
     * test, and all recorders of one test write into it.
     */
    private final List<String> events = new ArrayList<>();

    /** A listener of the given type that records each call as "method(args)". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Only the first argument is kept, so onVideoAdFailed("No fill") is stored as
            // "onVideoAdFailed(No fill)" and a call with no arguments as "name()". Returning null
            // suits void listener methods, but a method with a primitive return type would throw
            // NullPointerException from the proxy.
            events.add(method.getName() + (args == null ? "()" : "(" + args[0] + ")"));
            return null;
        });
    }

    /**
     * The load and the show each get their own recorder, and both write into events.
     */
    private void loadAndShowRewarded() {
        PlatformManager.initVideoAd(false, recorder(SfRewardVideoListener.class));
        settle(50);
        PlatformManager.showVideoAd("1", recorder(SfRewardVideoListener.class));
        settle(50);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most five seconds and then returns without failing, so the assertion that
        // follows reports the timeout.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            settle(20);
        }
    }

    @Test
    public void revenueTotalsAreReportedOnceTheyReachEachThresholdAndThenReset() {
        // With one threshold of 0.05 and 0.03 per shown ad, the first show leaves 0.03 in the
        // cache, below the threshold. The second brings the total to 0.06, which fires
        // Total_Ads_Revenue_005 with value 0.06 and sets both caches back to 0.
        PlatformManager.sfAdConfig.thresholds = new float[]{0.05f};
        PlatformManager.sfAdConfig.thresholds2 = new float[]{0.05f};
        AppLovinSdk.adRevenue = 0.03;
        loadAndShowRewarded();
        assertEquals(List.of("ad_impression", "Ad_Impression_Revenue"), firebase().eventNames);
        GoogleMaxManager manager = (GoogleMaxManager) PlatformManager.platform;
        assertEquals(0.03f, manager.adsRevenuePrefs.getFloat("TaichiTroasCache_0p05", 0), 1e-6);

        loadAndShowRewarded();
        assertTrue(firebase().eventNames.contains("Total_Ads_Revenue_005"));
        assertTrue(firebase().eventNames.contains("iaap_revenue_0p05"));
        Bundle total = firebase().eventParameters.get(firebase().eventNames.indexOf("Total_Ads_Revenue_005"));
        assertEquals(0.06, total.getDouble("value"), 1e-6);
        // A default of -1 means a removed key would fail this check, so the 0 shows the cache was
        // written as zero.
        assertEquals(0f, manager.adsRevenuePrefs.getFloat("TaichiTroasCache_0p05", -1), 0);
        assertEquals(0f, manager.iapRevenuePrefs.getFloat("IapTroasCache_0p05", -1), 0);
    }

    @Test
    public void paidRevenueIsPostedAndAdjustIsToldOnlyAfterASuccessfulPost() {
        SfAdInitListener result = recorder(SfAdInitListener.class);
        GoogleMaxManager manager = (GoogleMaxManager) PlatformManager.getInstance();

        // With 3 attempts, two failing posts are followed by a success, so only onSucceed fires.
        // Three failures use up every attempt, and the error comes back as onFailed(HTTP 500).
        revenueServer.failNext = 2;
        manager.HttpPost(activity, "ad_unit_id=u&uuid=x&all_revenue=0.5&package_name=p", 3, result);
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("onSucceed()"), events);
        assertEquals("0.5", revenueServer.received.get(0).get("all_revenue"));

        events.clear();
        revenueServer.failNext = 3;
        manager.HttpPost(activity, "ad_unit_id=u&uuid=x&all_revenue=0.5&package_name=p", 3, result);
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("onFailed(HTTP 500)"), events);

        // A shown interstitial's revenue goes through AdRevenueListener: post, then Adjust.
        PlatformManager.initSDK(recorder(SfSdkInitListener.class), false);
        // Five failures are enough to make the first interstitial's revenue post fail. After the
        // server has used them all, Adjust still has no revenue, because it is told only after a
        // post succeeds. The second show posts successfully and adds one Adjust revenue with the
        // interstitial's unit.
        revenueServer.failNext = 5;
        showInterstitial();
        waitFor(() -> revenueServer.failNext == 0);
        settle(200);
        assertEquals(0, Adjust.trackedAdRevenues.size());
        showInterstitial();
        waitFor(() -> Adjust.trackedAdRevenues.size() == 1);
        assertEquals("interstitial-unit", Adjust.trackedAdRevenues.get(0).adRevenueUnit);
    }

    private void showInterstitial() {
        PlatformManager.initInsertAd(recorder(SfInsertAdListener.class));
        settle(50);
        PlatformManager.showInsertAd("1", recorder(SfInsertAdListener.class));
        settle(50);
    }

    @Test
    public void wrappersDropRevenueAndCloseEvents() {
        // Revenue and close events passed to these wrappers never reach the wrapped listener, so
        // events stays empty.
        new RewardVideoListenerWrapper(recorder(SfRewardVideoListener.class)).onGetRevenue("0.1");
        new AdInitListenerWrapper(recorder(SfAdInitListener.class)).onClose();
        assertEquals(List.of(), events);
    }

    @Test
    public void failedLoadsAndShowsOfUnloadedAdsAnswerFailure() {
        // With no fill, the rewarded and the interstitial load both fail, and retryAttempt counts
        // one failure. The shows that follow fail at once with a not-ready message, since neither
        // ad is loaded.
        AppLovinSdk.fillAds = false;
        PlatformManager.initVideoAd(false, recorder(SfRewardVideoListener.class));
        PlatformManager.initInsertAd(recorder(SfInsertAdListener.class));
        settle(50);
        assertEquals(List.of("onVideoAdFailed(No fill)", "onAdLoadFailed()"), events);
        assertEquals(1, ((GoogleMaxManager) PlatformManager.platform).retryAttempt);

        events.clear();
        PlatformManager.showVideoAd("1", recorder(SfRewardVideoListener.class));
        PlatformManager.showInsertAd("1", recorder(SfInsertAdListener.class));
        assertEquals(List.of("onVideoAdFailed(Rewarded ad not ready)", "onFailed(Interstitial ad not ready)"), events);
    }

    @Test
    public void callsWithNoMaxCounterpartAnswerFailure() {
        // These calls fail at once, with no settle needed, and each message names the unsupported
        // call and GOOGLE_Max.
        PlatformManager.showNative(recorder(SfAdInitListener.class));
        PlatformManager.showInterNative(recorder(SfAdInitListener.class));
        PlatformManager.initDanJiSDK(activity.getApplication(), recorder(SfAdInitListener.class));
        assertEquals(List.of("onFailed(showNative is not supported on GOOGLE_Max)",
                "onFailed(showInterNative is not supported on GOOGLE_Max)",
                "onFailed(initDanJiSdk is not supported on GOOGLE_Max)"), events);
    }
}
