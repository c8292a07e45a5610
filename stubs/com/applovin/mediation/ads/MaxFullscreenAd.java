package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for what MAX's full-screen ads share: a load fills or not as AppLovinSdk.fillAds says,
 * a show of a loaded ad displays it, pays AppLovinSdk.adRevenue and closes it. Callbacks arrive on
 * the main thread, as MAX's do.
 */
abstract class MaxFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.post(() -> {
            if (AppLovinSdk.fillAds) {
                ready = true;
                listener.onAdLoaded(new MaxAd(adUnitId, format, 0));
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
            }
        });
    }

    public void showAd() {
        main.post(() -> {
            MaxAd ad = new MaxAd(adUnitId, format, AppLovinSdk.adRevenue);
            if (!ready) {
                listener.onAdDisplayFailed(ad, new MaxError(-24, "Ad not ready"));
                return;
            }
            ready = false;
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShown(ad);
            // Closes at once; a real MAX ad stays up until the user closes it.
            listener.onAdHidden(ad);
        });
    }

    /** Runs between display and close. */
    void onShown(MaxAd ad) {
    }

    public void destroy() {
        ready = false;
    }
}
