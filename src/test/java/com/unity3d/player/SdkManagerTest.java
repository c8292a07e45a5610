/*
 * Tests SdkManager, the static entry points the game calls, on the app that GameTestBase starts.
 * Answers to the game come back through replies as "object method argument", so each assertion
 * pins the exact callback text. Ad, billing and analytics results are steered through the static
 * switches on AppLovinSdk and PlayStore, and read back from the records kept by Adjust, Firebase
 * and the event service. Ads load only after both initSdk and SetABtype, and most tests then
 * settle the main looper so posted work and timers run before asserting.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.zallavel.ggMax.GoogleMaxManager;
import com.zallavel.lib_commons.DataCache;
import com.zallavel.sdk_manager.PlatformManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class SdkManagerTest extends GameTestBase {

    /** SDK init, then the AB split, which preloads the ads. */
    private void startAds() {
        // initSdk alone loads no ads; SetABtype completes the pair, and the 1600 ms settle gives
        // the preloads time to finish.
        SdkManager.initSdk(false, activity);
        SdkManager.SetABtype("A", "en", "t", "US");
        settle(1600);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to five seconds of wall time, running 20 ms of the main looper between
        // checks, and returns quietly on timeout so the next assertion reports it.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            settle(20);
        }
    }

    private MaxAdView banner() {
        // The banner is added straight under the content view, so the first MaxAdView child is it,
        // and null means none was added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                return (MaxAdView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void appStartLoadsTheMaxAdapterWithItsSettings() {
        // The platform adapter and its keys are loaded at app start, before any SdkManager call.
        assertTrue(PlatformManager.platform instanceof GoogleMaxManager);
        assertEquals("max-sdk-key", PlatformManager.sfAdConfig.sdkKey);
        assertEquals("banner-unit", PlatformManager.sfAdConfig.bannerId);
        assertFalse(PlatformManager.adjustConfig.IsNativeSendAdjust);
        assertEquals(SdkManager.GetUuid(), PlatformManager.getUuid(activity));
    }

    @Test
    public void sdkInitAndAbSplitPreloadAdsOnlyOnceBothHappened() {
        SdkManager.initSdk(false, activity);
        settle(1600);
        // Without the AB split no interstitial has been loaded, so the reply is -3 at once.
        SdkManager.showInsertAd("Game.OnInsert");
        assertEquals(List.of("Game OnInsert -3"), replies());
        SdkManager.SetABtype("B", "en", "t", "US");
        settle(1600);
        assertEquals("B", PlatformManager.commonConfig.abType);
        assertTrue(banner() != null);
        SdkManager.showVideoAd("Game.OnVideo");
        settle(50);
        assertTrue(replies().contains("Game OnVideo true"));
    }

    @Test
    public void rewardedVideoRepliesShownRewardedClosedOrFailed() {
        startAds();
        SdkManager.showVideoAd("Game.OnVideo");
        settle(50);
        // "false" comes when the ad shows and "true" once the reward is earned.
        assertEquals(List.of("Game OnVideo false", "Game OnVideo true"), replies());

        UnityPlayer.sent.clear();
        // With watchToEnd off the ad closes unrewarded and replies "cancel"; the settle lets the
        // next video load first.
        AppLovinSdk.watchToEnd = false;
        settle(1600);
        SdkManager.showVideoAd("Game.OnVideo");
        settle(50);
        assertEquals(List.of("Game OnVideo false", "Game OnVideo cancel"), replies());

        UnityPlayer.sent.clear();
        // With no active network the call replies at once with an empty argument, before any ad is
        // asked for.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        SdkManager.showVideoAd("Game.OnVideo");
        assertEquals(List.of("Game OnVideo "), replies());
    }

    @Test
    public void interstitialRepliesItsCodes() {
        startAds();
        SdkManager.showInsertAd("Game.OnInsert");
        settle(50);
        // 1 is sent when the interstitial shows and 2 when it closes.
        assertEquals(List.of("Game OnInsert 1", "Game OnInsert 2"), replies());

        // The next ad was loaded before loads stop filling: it shows, then its successors fail.
        UnityPlayer.sent.clear();
        AppLovinSdk.fillAds = false;
        SdkManager.showInsertAd("Game.OnInsert");
        settle(50);
        SdkManager.showInsertAd("Game.OnInsert");
        settle(50);
        // -1 reports a failed load, and -3 a show with no ad ready, as for the second call here.
        assertEquals(List.of("Game OnInsert 1", "Game OnInsert 2", "Game OnInsert -1", "Game OnInsert -1",
                "Game OnInsert -3", "Game OnInsert -1"), replies());

        // A failed load is tried again after its back-off, so an ad shows once loads fill again.
        AppLovinSdk.fillAds = true;
        // Runs 64 s of main-looper time so the back-off delay passes and the retried load fills.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        UnityPlayer.sent.clear();
        SdkManager.showInsertAd("Game.OnInsert");
        settle(50);
        assertEquals(List.of("Game OnInsert 1", "Game OnInsert 2"), replies());
    }

    @Test
    public void bannerIsPreloadedShownAndHidden() {
        startAds();
        MaxAdView banner = banner();
        // The banner is preloaded hidden, at the height of the banner_height dimension.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(activity.getResources().getDimensionPixelSize(com.zallavel.game.R.dimen.banner_height), banner.getLayoutParams().height);
        SdkManager.showBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        SdkManager.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        // Shows the already loaded banner, sets bannerReady, and places the banner at y 0.
        SdkManager.showExistBanner();
        settle(50);
        assertTrue(HeightAndWidthUtilReady());
        assertEquals(0f, banner.getY(), 0);
    }

    private static boolean HeightAndWidthUtilReady() {
        return com.zallavel.lib_commons.HeightAndWidthUtil.bannerReady;
    }

    @Test
    public void deprecatedNativeAndIconCallsAnswerNothing() {
        startAds();
        SdkManager.preloadNativeAd();
        SdkManager.showNative();
        SdkManager.hideNative();
        SdkManager.showInterNative();
        SdkManager.hideInterNative();
        SdkManager.initIconAd("icon");
        SdkManager.showIconAd("icon", 1, 2);
        SdkManager.hideIconAd("icon");
        // These calls are kept for the game but send it no reply.
        assertEquals(List.of(), replies());
    }

    @Test
    public void paidAdRevenueReachesFirebaseTheRevenueServerAndThenAdjust() {
        startAds();
        SdkManager.showVideoAd("Game.OnVideo");
        // Paid revenue goes to Firebase as ad_impression, is posted to the revenue server, and
        // then reaches Adjust.
        waitFor(() -> !Adjust.trackedAdRevenues.isEmpty());
        assertTrue(firebase().eventNames.contains("ad_impression"));
        waitFor(() -> Adjust.trackedAdRevenues.size() == 2);
        Map<String, String> post = revenueServer.received.stream()
                .filter(fields -> fields.get("ad_unit_id").equals("rewarded-unit")).findFirst().get();
        assertEquals(SdkManager.GetUuid(), post.get("uuid"));
        assertTrue(Adjust.trackedAdRevenues.stream().anyMatch(revenue -> "rewarded-unit".equals(revenue.adRevenueUnit)));
    }

    @Test
    public void eventsGoToFirebaseAdjustAndMax() {
        SdkManager.initSdk(false, activity);
        SdkManager.FireBaseEvent("level_up");
        SdkManager.FireBaseEvent("score", "10");
        SdkManager.onEventObject("stage", "name", "3");
        assertEquals(List.of("level_up", "score", "stage"), firebase().eventNames);
        // onEventObject stores its value under the key "value", as the third recorded event shows.
        assertEquals("3", firebase().eventParameters.get(2).getString("value"));

        SdkManager.AdjustEvent("tok1");
        SdkManager.AdjustEvent("tok2", 1.5f, "USD");
        SdkManager.AdjustRevenueEvent("source", 0.2f, "EUR");
        assertEquals("tok1", Adjust.trackedEvents.get(0).eventToken);
        // The float 1.5 is compared as a double, within a tolerance.
        assertEquals(1.5, Adjust.trackedEvents.get(1).revenue, 1e-6);
        assertEquals("EUR", Adjust.trackedAdRevenues.get(0).currency);

        // Cleared so the two MaxEvent calls below are the first two entries.
        AppLovinSdk.getInstance(activity).getEventService().tracked.clear();
        SdkManager.MaxEvent("boss", Collections.singletonMap("level", "2"));
        // The three-string form is an instance method, and it tracks the name with a one-entry map
        // built from key and value.
        new SdkManager().MaxEvent("shop", "item", "sword");
        List<Object[]> tracked = AppLovinSdk.getInstance(activity).getEventService().tracked;
        assertEquals("boss", tracked.get(0)[0]);
        assertEquals(Collections.singletonMap("item", "sword"), tracked.get(1)[1]);
    }

    @Test
    public void purchaseRepliesInTheV1AndV2Forms() {
        SdkManager.initSdk(false, activity);
        PlayStore.addProduct("coins", "100 Coins", "$0.99", 990_000, "USD");
        SdkManager.onPay("coins", "1", "0.99", "Game.OnPay");
        settle(50);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        SdkManager.purchaseProductV2("coins", "1", "0.99", "null", "", "Game.OnPay");
        settle(50);
        SdkManager.purchaseProduct("coins", "1", "0.99", "null", " ", "Game.OnPay");
        PlayStore.setNextFlowResult(BillingResponseCode.OK);
        SdkManager.onPayByProfile("coins", "1", "0.99", "null", "Game.OnPay");
        settle(50);
        List<String> replies = replies();
        assertEquals("Game OnPay ", replies.get(0));
        // The failure message arrives form-encoded, with spaces as plus signs.
        assertEquals("Game OnPay -2,6,\"Payment+was+not+completed\"", replies.get(1));
        assertEquals("Game OnPay ", replies.get(2));
        // A completed purchase replies true, then the title, price, amount, product id, store,
        // package and a token that ends in digits.
        assertTrue(replies.get(3).matches("Game OnPay true,\"100 Coins\",\"\\$0.99\",\"0.99\",\"coins\",\"GooglePlay\",\"com.zallavel.game\",\"token-\\d+\""));
    }

    @Test
    public void pendingAndRestoredPurchasesReachTheirCallbacks() {
        PlayStore.addProduct("coins", "100 Coins", "$0.99", 990_000, "USD");
        PlayStore.addProduct("vip", "VIP", "$4.99", 4_990_000, "USD");
        PlayStore.addOwnedPurchase("coins", false);
        Purchase vip = PlayStore.addOwnedPurchase("vip", true);
        SdkManager.checkPayData("Game.OnRepay", "Game.OnPayCheck", "Game.OnGoodsRepay");
        settle(50);
        SdkManager.ResumePayData("Game.OnResumeData", "Game.OnResume");
        settle(50);
        assertEquals(Arrays.asList(
                "Game OnRepay \"VIP\",\"$4.99\",\"4.99\",\"vip\",\"GooglePlay\",\"com.zallavel.game\",\"" + vip.getPurchaseToken() + "\"",
                "Game OnPayCheck \"100 Coins\",\"0.99\",\"coins\",\"GooglePlay\",\"com.zallavel.game\"",
                "Game OnResume true,\"vip\""), replies());
        // Restoring the pending purchase leaves RepayStep at "1" in DataCache.
        assertEquals("1", DataCache.getInstance().getString(PlatformManager.saveKey.RepayStep, ""));
    }

    @Test
    public void priceRepliesThePriceOrAFailure() {
        PlayStore.addProduct("coins", "100 Coins", "$0.99", 990_000, "USD");
        SdkManager.getPrice("coins", "Game.OnPrice");
        settle(50);
        SdkManager.getPrice("gems");
        settle(50);
        // The one-argument call still answers through Game.OnPrice, and an unknown product comes
        // back with null price and currency.
        assertEquals(List.of("Game OnPrice \"coins\",\"$0.99\",\"USD\"", "Game OnPrice \"a\",null,null"), replies());
    }

    @Test
    public void adjustPurseStoresTheRepayStepAndAdjustPurse2ReportsThePurchase() {
        // AdjustPurse replies at once and stores RepayStep as "1".
        SdkManager.AdjustPurse("GPA.1", 0.99f, "USD", "coins", "Game.OnCheck");
        assertEquals(List.of("Game OnCheck \"GPA.1\",\"0.99\",\"USD\",\"coins\",\"com.zallavel.game\""), replies());
        assertEquals("1", DataCache.getInstance().getString("RepayStep", ""));

        SdkManager.AdjustPurse2("GPA.1", 0.99f, "USD", "payload");
        assertEquals(List.of("purchase"), firebase().eventNames);
        assertEquals("GPA.1", firebase().eventParameters.get(0).getString("transaction_id"));
        // With IsNativeSendAdjust off the purchase goes only to Firebase; once it is on, Adjust
        // also gets an event with the purchase token and the order id.
        assertTrue(Adjust.trackedEvents.isEmpty());
        PlatformManager.adjustConfig.IsNativeSendAdjust = true;
        SdkManager.AdjustPurse2("GPA.2", 1.99f, "USD", "payload", 2, false);
        assertEquals("adjust-purchase-token", Adjust.trackedEvents.get(0).eventToken);
        assertEquals("GPA.2", Adjust.trackedEvents.get(0).orderId);
    }

    @Test
    public void deviceAndAppInfo() {
        SdkManager.initSdk(false, activity);
        assertEquals("Android " + Build.VERSION.RELEASE, SdkManager.GetSystem());
        assertEquals(Build.BRAND, SdkManager.GetBrand());
        assertEquals("com.zallavel.game", SdkManager.GetPackageName());
        assertEquals("1.0.0", SdkManager.GetPackageVersion());
        assertEquals(36, SdkManager.GetUuid().length());
        assertEquals("", SdkManager.GetSignatureSHA256());
        Locale.setDefault(new Locale("en", "CN"));
        // Language en with country CN gives "None" and zh with CN gives "CN", so the language
        // decides and the country is what is returned.
        assertEquals("None", SdkManager.setLanguage());
        Locale.setDefault(new Locale("zh", "CN"));
        assertEquals("CN", SdkManager.setLanguage());
        // Puts back a known default locale for the tests after this one.
        Locale.setDefault(Locale.US);
        // Asking before Adjust's adid is cached starts the fetch; the next ask has it.
        SdkManager.GetAdid();
        assertNotEquals("", SdkManager.GetAdid());
    }

    @Test
    public void dialogsReplyWithTheirButtons() {
        SdkManager.openModel("Title", "Body", "Game.OnModel");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle(0) runs the posted reply without moving the clock.
        settle(0);
        SdkManager.openModelSingle("Title", "Body", "Game.OnSingle");
        AlertDialog single = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm", single.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        single.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        // Exit on openModel replies a quoted "false", and Confirm on openModelSingle replies with
        // an empty argument.
        assertEquals(List.of("Game OnModel \"false\"", "Game OnSingle "), replies());
    }

    @Test
    public void copyToClipboardCopiesAndSaysSo() {
        SdkManager.copyToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharkVibratesAndCancels() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // 1 starts vibrating, 2 cancels it, and 0 gives a 100 ms vibration.
        SdkManager.shark(1);
        assertTrue(shadowOf(vibrator).isVibrating());
        SdkManager.shark(2);
        assertFalse(shadowOf(vibrator).isVibrating());
        SdkManager.shark(0);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void storePageAndScoreOpenTheAppsListing() {
        SdkManager.openGooglePlayPage();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.zallavel.game", page.getDataString());
        // The intent targets the Play Store package through the market scheme, and score opens the
        // same listing.
        assertEquals("com.android.vending", page.getPackage());
        SdkManager.score();
        assertEquals("market://details?id=com.zallavel.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lifecycleCallsReachAdjustAndTheAds() {
        startAds();
        SdkManager.onResume();
        assertTrue(Adjust.isResumed());
        SdkManager.onPause();
        assertFalse(Adjust.isResumed());
        // destroyAd removes the banner from the layout, and exit finishes the activity.
        PlatformManager.destroyAd();
        assertEquals(null, banner());
        PlatformManager.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorReportSendsNoReply() {
        // Gets no reply even though a callback name is passed.
        SdkManager.errorReport("Game.OnError", "stack");
        assertEquals(List.of(), replies());
    }
}
