/*
 * Implements the shared platform interface. initParam copies ad unit ids and tokens from a bundled
 * JSON asset into the static configs in PlatformManager. initSDK starts Firebase, Adjust and the
 * MAX SDK. The ad methods build, load and show interstitial, rewarded and banner ads, whose
 * callbacks go to listener classes that receive this manager. The Adjust token and the ad unit ids
 * come from initParam, so it must run before initSDK and the ad calls. Rewarded state lives in
 * fields read by an inner listener, and destroyAd releases every ad so the next init builds it
 * afresh.
 */
package com.zallavel.ggMax;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallavel.lib_commons.DataCache;
import com.zallavel.lib_commons.HeightAndWidthUtil;
import com.zallavel.lib_commons.PlatformCommon;
import com.zallavel.lib_commons.SfAdConfig;
import com.zallavel.lib_commons.SfAdInitListener;
import com.zallavel.lib_commons.SfBannerListener;
import com.zallavel.lib_commons.SfInsertAdListener;
import com.zallavel.lib_commons.SfRewardVideoListener;
import com.zallavel.lib_commons.SfSdkInitListener;
import com.zallavel.lib_commons.UserUtils;
import com.zallavel.obf.max.AdRevenueListener;
import com.zallavel.obf.max.AdRevenueTrackingListener;
import com.zallavel.obf.max.BannerAdListener;
import com.zallavel.obf.max.FirebaseRevenueListener;
import com.zallavel.obf.max.InterstitialAdListener;
import com.zallavel.sdk_manager.PlatformManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The GOOGLE_Max adapter: ads through AppLovin MAX, attribution through Adjust, events through
 * Firebase Analytics, paid ad revenue posted to the revenue server.
 */
public class GoogleMaxManager implements PlatformCommon {
    private static final String TAG = "GoogleMaxManager";

    /**
     * Static and assigned only by initSDK, so it stays null until some manager has run initSDK;
     * the event methods below fetch their own instance instead.
     */
    public static FirebaseAnalytics firebaseAnalytics;
    public MaxInterstitialAd interstitialAd;
    public int retryAttempt;
    /**
     * Opened, with their editors, by initParam; all four are null before it runs.
     */
    public SharedPreferences adsRevenuePrefs;
    public SharedPreferences.Editor adsRevenueEditor;
    public SharedPreferences iapRevenuePrefs;
    public SharedPreferences.Editor iapRevenueEditor;

    /**
     * The application context from initParam, kept for Firebase calls without holding on to an
     * activity.
     */
    private Context context;
    private MaxRewardedAd rewardedAd;
    private SfRewardVideoListener videoListener;
    /**
     * One-shot flag: true makes the next completed load show the ad at once.
     */
    private boolean showVideoOnLoad;
    /**
     * Reset when an ad is displayed, set on reward, and read when the ad is hidden to tell a skip
     * from a finished view.
     */
    private boolean videoRewarded;
    /**
     * At most one banner view per manager: initBanner creates it, and destroyAd removes it and
     * sets it back to null.
     */
    private MaxAdView bannerView;

    public GoogleMaxManager() {
    }

    /**
     * Reads the first object of the "Excel" array in assets/SfParamJson.json into the configs.
     */
    @Override
    public void initParam(Context context) {
        this.context = context.getApplicationContext();
        // Opened before the asset is read, so the preferences exist even when the JSON is missing.
        adsRevenuePrefs = context.getSharedPreferences("TaichiTroasCache", Context.MODE_PRIVATE);
        adsRevenueEditor = adsRevenuePrefs.edit();
        iapRevenuePrefs = context.getSharedPreferences("IapTroasCache", Context.MODE_PRIVATE);
        iapRevenueEditor = iapRevenuePrefs.edit();
        // Fields are assigned in order, so a failure partway keeps those already set. If the asset
        // has no "Excel" array, getJSONArray throws before any config changes.
        try {
            JSONObject param = new JSONObject(UserUtils.getString(context.getAssets().open("SfParamJson.json")))
                    .getJSONArray("Excel").getJSONObject(0);
            // The shared config object, so these ids are what initInsertAd and initVideoAd read
            // later.
            SfAdConfig adConfig = PlatformManager.sfAdConfig;
            // optString gives an empty string for an absent key, so a missing id is empty rather
            // than null.
            adConfig.sdkKey = param.optString("MaxSdkKey");
            adConfig.videoId = param.optString("MaxRewardedId");
            adConfig.insertId = param.optString("MaxInterstitialId");
            adConfig.bannerId = param.optString("MaxBannerId");
            adConfig.thresholds = floats(param.optJSONArray("Thresholds"));
            adConfig.thresholds2 = floats(param.optJSONArray("Thresholds2"));
            PlatformManager.commonConfig.revenueUrl = param.optString("RevenueUrl");
            PlatformManager.adjustConfig.appToken = param.optString("AdjustToken");
            PlatformManager.adjustConfig.purchaseToken = param.optString("AdjustPurchaseToken");
        } catch (Exception e) {
            Log.e(TAG, "SfParamJson missing or invalid", e);
        }
    }

    /**
     * A null array gives an empty result, and optDouble yields NaN for an entry that is not a
     * number; [0.5, "x"] becomes {0.5f, NaN}.
     */
    private static float[] floats(JSONArray array) {
        float[] values = new float[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.optDouble(i);
        }
        return values;
    }

    @Override
    public void initSDK(SfAdConfig sfAdConfig, Activity activity, SfSdkInitListener listener, boolean isDebug) {
        // DeBugLog reads isDebug from PlatformManager.sfAdConfig, so logging follows this flag
        // only when that object is the one passed in.
        sfAdConfig.isDebug = isDebug;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        String appToken = PlatformManager.adjustConfig.appToken;
        // The same token check guards every Adjust call through adjustStarted, so an empty token
        // disables Adjust throughout.
        if (!TextUtils.isEmpty(appToken)) {
            // isDebug chooses Adjust's sandbox environment over production.
            Adjust.initSdk(new com.adjust.sdk.AdjustConfig(activity.getApplicationContext(), appToken,
                    isDebug ? com.adjust.sdk.AdjustConfig.ENVIRONMENT_SANDBOX : com.adjust.sdk.AdjustConfig.ENVIRONMENT_PRODUCTION));
        }
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        // Set before initializeSdk, so the id is in place when the SDK starts.
        sdk.getSettings().setUserIdentifier(getUuid(activity));
        // The key comes from the config passed in, not from PlatformManager's. Success is judged
        // by isInitialized, not by the configuration object.
        sdk.initializeSdk(sfAdConfig.sdkKey, configuration -> {
            if (sdk.isInitialized()) {
                listener.onSucceed();
            } else {
                listener.onFailed("MAX SDK did not initialise");
            }
        });
    }

    @Override
    public String getUuid(Context context) {
        return UUIDUtil.GetUuid(context);
    }

    @Override
    public void initInsertAd(float width, float height, Activity activity, SfInsertAdListener listener) {
        // Each call builds and loads a new ad for the shared insertId; until it has loaded,
        // isReady is false and showInsertAd fails.
        interstitialAd = new MaxInterstitialAd(PlatformManager.sfAdConfig.insertId, activity);
        interstitialAd.setListener(new InterstitialAdListener(this, listener));
        interstitialAd.setRevenueListener(new AdRevenueListener(this, activity));
        interstitialAd.loadAd();
    }

    @Override
    public void showInsertAd(Activity activity, String adId, SfInsertAdListener listener) {
        // The field is null before initInsertAd and after destroyAd; both cases fail through the
        // listener passed in.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            listener.onFailed("Interstitial ad not ready");
        }
    }

    @Override
    public void initVideoAd(Activity activity, float width, float height, boolean isShow, SfRewardVideoListener listener) {
        // Kept in a field that the callbacks read at call time, so a later initVideoAd call
        // redirects all further callbacks to its listener.
        videoListener = listener;
        showVideoOnLoad = isShow;
        rewardedAd = MaxRewardedAd.getInstance(PlatformManager.sfAdConfig.videoId, activity);
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                videoListener.onVideoAdLoaded();
                if (showVideoOnLoad) {
                    // Cleared before showing, so only the first load after an initVideoAd(isShow =
                    // true) call shows automatically; later loads only call onVideoAdLoaded.
                    showVideoOnLoad = false;
                    rewardedAd.showAd();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // Resetting here keeps a reward from an earlier showing from counting for this
                // one.
                videoRewarded = false;
                videoListener.onVideoAdShow();
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                videoRewarded = true;
                videoListener.onVideoAdReward();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Closed before the reward: the user skipped it.
                if (!videoRewarded) {
                    videoListener.onVideoAdSkip();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Load and display failures reach the same callback with only MAX's message, so
                // the listener cannot tell them apart.
                videoListener.onVideoAdFailed(error.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                videoListener.onVideoAdFailed(error.getMessage());
            }
        });
        // Each ad format gets its own revenue listener class: interstitial, rewarded and banner
        // each use a different one.
        rewardedAd.setRevenueListener(new FirebaseRevenueListener(this, activity));
        rewardedAd.loadAd();
    }

    @Override
    public void showVideoAd(Activity activity, String adId, SfRewardVideoListener listener) {
        // This failure goes to the listener passed in, while every other rewarded callback goes to
        // the stored videoListener.
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd();
        } else {
            listener.onVideoAdFailed("Rewarded ad not ready");
        }
    }

    /**
     * Adds the banner view to the activity, hidden, placed by BannerPositionListener at the top
     * (or the bottom) with maxHeight as its offset, and loads it.
     */
    @Override
    public void initBanner(String bannerId, boolean isAutoRefresh, boolean isBottom, Integer maxWidth, Integer maxHeight, int width, int height, Activity activity, SfBannerListener listener) {
        // Only the first call creates the view. Later calls reuse it, so only their listener and
        // refresh setting take effect.
        if (bannerView == null) {
            bannerView = new MaxAdView(bannerId, activity);
            bannerView.setRevenueListener(new AdRevenueTrackingListener(this, activity));
            // Hidden until loadBanner or showExistBanner makes it visible; the loadAd at the end
            // fills it while it is still hidden.
            bannerView.setVisibility(View.GONE);
            activity.addContentView(bannerView, new FrameLayout.LayoutParams(width, height));
            HeightAndWidthUtil.getScreenHeightandWidth(activity);
            // The flag is inverted: isBottom = false passes true, placing the banner at the top.
            HeightAndWidthUtil.getBannerHeightAndWidth(bannerView, !isBottom, maxHeight);
        }
        bannerView.setListener(new BannerAdListener(this, listener));
        // Refresh is stopped only when asked; a true value leaves the view's current setting as it
        // is.
        if (!isAutoRefresh) {
            bannerView.stopAutoRefresh();
        }
        bannerView.loadAd();
    }

    @Override
    public void loadBanner(Activity activity) {
        if (bannerView == null) {
            DeBugLog(TAG, "loadBanner before initBanner");
            return;
        }
        // Unlike showExistBanner, this also requests a fresh ad every time.
        bannerView.setVisibility(View.VISIBLE);
        bannerView.loadAd();
    }

    @Override
    public void showExistBanner(Activity activity) {
        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideBanner(Activity activity) {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void MaxEvent(Activity activity, String key, Map<String, String> value) {
        AppLovinSdk.getInstance(activity).getEventService().trackEvent(key, value);
    }

    /**
     * Adjust is told only once it has been started with the app token.
     */
    private boolean adjustStarted() {
        // With an empty AdjustToken in the asset, every Adjust call returns here and only writes a
        // debug log.
        if (TextUtils.isEmpty(PlatformManager.adjustConfig.appToken)) {
            DeBugLog(TAG, "Adjust app token missing: event not sent");
            return false;
        }
        return true;
    }

    @Override
    public void AdjustEvent(String value) {
        if (adjustStarted()) {
            Adjust.trackEvent(new AdjustEvent(value));
        }
    }

    @Override
    public void AdjustEvent(String adRevenue, float revenue, String currency) {
        if (adjustStarted()) {
            AdjustEvent event = new AdjustEvent(adRevenue);
            // The float is widened to double: 0.1f arrives as about 0.10000000149.
            event.setRevenue(revenue, currency);
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void AdjustRevenueEvent(String adRevenue, float revenue, String currency) {
        if (adjustStarted()) {
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(adRevenue);
            adjustAdRevenue.setRevenue((double) revenue, currency);
            Adjust.trackAdRevenue(adjustAdRevenue);
        }
    }

    @Override
    public void FireBaseEvent(String value) {
        // Uses the context kept by initParam rather than an activity.
        FirebaseAnalytics.getInstance(context).logEvent(value, new Bundle());
    }

    @Override
    public void FireBaseEvent(String key, String value) {
        Bundle bundle = new Bundle();
        // The string is stored under the parameter name "value", whatever the event key is.
        bundle.putString("value", value);
        FirebaseAnalytics.getInstance(context).logEvent(key, bundle);
    }

    /**
     * Keeps Adjust's adid in DataCache under "Adid" + package name, where SdkManager.GetAdid reads
     * it.
     */
    @Override
    public void GetAdjustId(Activity activity) {
        // Asynchronous: the id arrives later in the callback, and a null adid leaves any earlier
        // stored value in place.
        Adjust.getAdid(adid -> {
            if (adid != null) {
                DataCache.getInstance().setString("Adid" + activity.getPackageName(), adid);
            }
        });
    }

    @Override
    public void SetABtype(String abType, String mainLanguage, String ipAddressTitle, String country) {
        // Overwrites the shared config that every other component reads from PlatformManager.
        PlatformManager.commonConfig.abType = abType;
        PlatformManager.commonConfig.mainLanguage = mainLanguage;
        PlatformManager.commonConfig.ipAddressTitle = ipAddressTitle;
        PlatformManager.commonConfig.country = country;
        DeBugLog("SetABtype", abType + "," + mainLanguage + "," + ipAddressTitle + "," + country);
    }

    @Override
    public void DeBugLog(String key, String value) {
        // Nothing is logged when the shared config is null or not in debug mode.
        if (PlatformManager.sfAdConfig != null && PlatformManager.sfAdConfig.isDebug) {
            Log.d(key, value);
        }
    }

    /**
     * Posts the form body to the revenue server on a background thread, up to retryCount tries,
     * then answers onSucceed or onFailed on the UI thread.
     */
    public void HttpPost(Activity activity, String postData, int retryCount, SfAdInitListener listener) {
        // Runs on a new thread each call, because Android forbids network access on the main
        // thread.
        new Thread(() -> {
            // The only message sent when retryCount is below 1, since the loop then never runs.
            String error = "no attempt";
            // Tries follow one another with no delay. With retryCount 3 and every try failing,
            // there are three tries and onFailed gets the last error.
            for (int attempt = 1; attempt <= retryCount; attempt++) {
                try {
                    // The URL is read on every try. An empty revenueUrl throws
                    // MalformedURLException, an IOException, so it counts as a failed try.
                    HttpURLConnection connection = (HttpURLConnection) new URL(PlatformManager.commonConfig.revenueUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode sends the body and waits for the reply. Only 200 ends the
                    // loop as success; any other code is recorded and the next try begins.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code == HttpURLConnection.HTTP_OK) {
                        activity.runOnUiThread(listener::onSucceed);
                        return;
                    }
                    error = "HTTP " + code;
                } catch (IOException e) {
                    // String.valueOf turns a null message into the text "null".
                    error = String.valueOf(e.getMessage());
                }
                DeBugLog("HttpPost", "try " + attempt + " failed: " + error);
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // variable.
            String reason = error;
            activity.runOnUiThread(() -> listener.onFailed(reason));
        }).start();
    }

    @Override
    public void exit(Activity activity) {
        activity.finish();
    }

    @Override
    public void destroyAd() {
        // The banner is destroyed and then detached from its parent layout. Setting each field
        // back to null makes the show calls report not ready and the init calls build afresh.
        if (bannerView != null) {
            bannerView.destroy();
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    @Override
    public void score(Activity activity) {
        // The market: scheme opens the store app; when nothing can handle it, startActivity
        // throws, and the web page is opened instead.
        Uri market = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, market));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Adjust's pause and resume must come from the activity's own onPause and onResume to keep
        // its session tracking right.
        Adjust.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        Adjust.onResume();
    }

    @Override
    public void onDestory(Activity activity) {
        destroyAd();
    }

    /**
     * Logs a call that MAX has no counterpart for and gives the failure message for its listener.
     */
    private String unsupported(String call) {
        // Returns the message so that callers with a listener can pass it to onFailed; the others
        // discard it.
        String msg = call + " is not supported on GOOGLE_Max";
        Log.w(TAG, msg);
        return msg;
    }

    @Override
    public void initDanJiSdk(Application application, SfAdConfig sfAdConfig, SfAdInitListener listener) {
        listener.onFailed(unsupported("initDanJiSdk"));
    }

    @Override
    public void GetVerifiedInfo() {
        unsupported("GetVerifiedInfo");
    }

    @Override
    public void initNative(Activity activity, String adId, ViewGroup viewGroup) {
        unsupported("initNative");
    }

    @Override
    public void showNative(Activity activity, SfAdInitListener listener) {
        listener.onFailed(unsupported("showNative"));
    }

    @Override
    public void hideNative(Activity activity) {
        unsupported("hideNative");
    }

    @Override
    public void showInterNative(Activity activity, SfAdInitListener listener) {
        listener.onFailed(unsupported("showInterNative"));
    }

    @Override
    public void hideInterNative(Activity activity) {
        unsupported("hideInterNative");
    }

    @Override
    public void showFloatIconAd(Activity activity, String adId, int x, int y) {
        unsupported("showFloatIconAd");
    }

    @Override
    public void initFloatIconAd(Activity activity, String adId) {
        unsupported("initFloatIconAd");
    }

    @Override
    public void hideFloatIconAd(String adId) {
        unsupported("hideFloatIconAd");
    }

    @Override
    public void requestPermission(Activity activity) {
        unsupported("requestPermission");
    }

    @Override
    public void jumpLeisureSubject() {
        unsupported("jumpLeisureSubject");
    }
}
