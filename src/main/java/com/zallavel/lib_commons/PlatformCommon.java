/*
 * Interface that every platform adapter implements, so callers can drive setup, ads, analytics and
 * lifecycle without knowing the platform. Results come back through the Sf listener types rather
 * than return values; getUuid is the only method that returns anything. Most methods take the
 * current Activity, so they need a live one, while initParam and getUuid need only a Context.
 */
package com.zallavel.lib_commons;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * What every platform adapter offers PlatformManager.
 */
public interface PlatformCommon {
    void initParam(Context context);

    /**
     * isDebug arrives beside the config even though SfAdConfig has its own isDebug field.
     */
    void initSDK(SfAdConfig sfAdConfig, Activity activity, SfSdkInitListener listener, boolean isDebug);

    String getUuid(Context context);

    void initDanJiSdk(Application application, SfAdConfig sfAdConfig, SfAdInitListener listener);

    void initInsertAd(float width, float height, Activity activity, SfInsertAdListener listener);

    void showInsertAd(Activity activity, String adId, SfInsertAdListener listener);

    /**
     * Event parameters travel as a string-to-string map.
     */
    void MaxEvent(Activity activity, String key, Map<String, String> value);

    /**
     * The one-argument form sends an event by value alone; the overloads below add a revenue
     * amount and its currency.
     */
    void AdjustEvent(String value);

    void AdjustEvent(String adRevenue, float revenue, String currency);

    void AdjustRevenueEvent(String adRevenue, float revenue, String currency);

    void FireBaseEvent(String value);

    void FireBaseEvent(String key, String value);

    void GetAdjustId(Activity activity);

    void GetVerifiedInfo();

    /**
     * The four arguments line up with the last four CommonConfig fields.
     */
    void SetABtype(String abType, String mainLanguage, String ipAddressTitle, String country);

    void DeBugLog(String key, String value);

    void exit(Activity activity);

    void destroyAd();

    void initNative(Activity activity, String adId, ViewGroup viewGroup);

    void showNative(Activity activity, SfAdInitListener listener);

    void hideNative(Activity activity);

    void showInterNative(Activity activity, SfAdInitListener listener);

    void hideInterNative(Activity activity);

    /**
     * maxWidth and maxHeight are boxed, so callers may pass null, while width and height must
     * always be given.
     */
    void initBanner(String bannerId, boolean isAutoRefresh, boolean isBottom, Integer maxWidth, Integer maxHeight, int width, int height, Activity activity, SfBannerListener listener);

    void loadBanner(Activity activity);

    void showExistBanner(Activity activity);

    void hideBanner(Activity activity);

    void initVideoAd(Activity activity, float width, float height, boolean isShow, SfRewardVideoListener listener);

    void showVideoAd(Activity activity, String adId, SfRewardVideoListener listener);

    void showFloatIconAd(Activity activity, String adId, int x, int y);

    void initFloatIconAd(Activity activity, String adId);

    void hideFloatIconAd(String adId);

    void score(Activity activity);

    void requestPermission(Activity activity);

    void jumpLeisureSubject();

    /**
     * The three lifecycle hooks forward the host Activity's pause, resume and destroy.
     */
    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestory(Activity activity);
}
