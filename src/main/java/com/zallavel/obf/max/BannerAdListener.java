/*
 * Adapts MAX banner view callbacks to the game's SfBannerListener, logging each one through the
 * manager before forwarding it. Load and display failures both map to onBannerFailed. Collapse and
 * expand are accepted but ignored. It triggers no reloads itself.
 */
package com.zallavel.obf.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.zallavel.ggMax.GoogleMaxManager;
import com.zallavel.lib_commons.SfBannerListener;

public final class BannerAdListener implements MaxAdViewAdListener {
	
	public final GoogleMaxManager manager;
	public final SfBannerListener listener;
	
	public BannerAdListener(GoogleMaxManager manager, SfBannerListener listener) {
		this.manager = manager;
		this.listener = listener;
	}
	
	@Override
	public final void onAdClicked(MaxAd ad) {
		manager.DeBugLog("BannerAd", "onAdClicked: ");
		listener.onBannerClicked();
	}
	
	/**
	 * No SfBannerListener counterpart is called for collapse, and none for expand below.
	 */
	@Override
	public final void onAdCollapsed(MaxAd ad) {
	
	}
	
	@Override
	public final void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
		manager.DeBugLog("BannerAd", "onAdDisplayFailed: ");
		listener.onBannerFailed(maxError.getMessage());
	}
	
	@Override
	public final void onAdDisplayed(MaxAd ad) {
		manager.DeBugLog("BannerAd", "onAdDisplayed: ");
		listener.onBannerDisplay();
	}
	
	@Override
	public final void onAdExpanded(MaxAd ad) {
	
	}
	
	@Override
	public final void onAdHidden(MaxAd ad) {
		manager.DeBugLog("BannerAd", "onAdHidden: ");
		listener.onBannerHidden();
	}
	
	@Override
	public final void onAdLoadFailed(String error, MaxError maxError) {
		manager.DeBugLog("BannerAd", "onAdLoadFailed: ");
		listener.onBannerFailed(error);
	}
	
	@Override
	public final void onAdLoaded(MaxAd ad) {
		manager.DeBugLog("BannerAd", "onAdLoaded: ");
		listener.onBannerLoaded();
	}
}
