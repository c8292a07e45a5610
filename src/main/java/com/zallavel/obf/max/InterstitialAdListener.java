/*
 * Keeps the manager's shared interstitial and its retryAttempt counter in step with load results,
 * and relays events to the game listener.
 */
package com.zallavel.obf.max;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.zallavel.ggMax.GoogleMaxManager;
import com.zallavel.lib_commons.SfInsertAdListener;

import java.util.concurrent.TimeUnit;

/**
 * Forwards MAX interstitial callbacks to the game's listener and reloads the ad after it is shown,
 * fails to show or fails to load.
 */
public final class InterstitialAdListener implements MaxAdListener {
	
	public final GoogleMaxManager manager;
	public final SfInsertAdListener listener;
	
	public InterstitialAdListener(GoogleMaxManager manager, SfInsertAdListener listener) {
		this.manager = manager;
		this.listener = listener;
	}
	
	@Override
	public final void onAdClicked(MaxAd ad) {
		manager.DeBugLog("interstitialAd", "onAdClicked: ");
		listener.onAdClicked();
	}
	
	@Override
	public final void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
		manager.DeBugLog("interstitialAd", "onAdDisplayFailed: ");
		manager.interstitialAd.loadAd();
	}
	
	@Override
	public final void onAdDisplayed(MaxAd ad) {
		manager.DeBugLog("interstitialAd", "onAdDisplayed: ");
		listener.onAdDisplayed();
	}
	
	@Override
	public final void onAdHidden(MaxAd ad) {
		manager.DeBugLog("interstitialAd", "onAdHidden: ");
		manager.interstitialAd.loadAd();
		listener.onAdHidden();
	}
	
	@Override
	public final void onAdLoadFailed(String adUnitId, MaxError error) {
		manager.DeBugLog("interstitialAd", "onAdLoadFailed: ");
		// retryAttempt lives on the manager, so consecutive failures across calls add up until a
		// successful load resets it.
		int retries = ++manager.retryAttempt;
		// Exponential back-off delay before the next load
		long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, retries)));
		// Posts to the main looper, so the delayed loadAd runs on the UI thread whatever thread
		// delivered the failure.
		new Handler(Looper.getMainLooper()).postDelayed(manager.interstitialAd::loadAd, delay);
		listener.onAdLoadFailed();
	}
	
	@Override
	public final void onAdLoaded(MaxAd ad) {
		manager.DeBugLog("interstitialAd", "onAdLoaded: ");
		listener.onAdLoaded();
		// Resetting here makes the next failure start again at a 2 s delay.
		manager.retryAttempt = 0;
	}
}
