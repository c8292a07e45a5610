/*
 * Turns one MAX ad impression into an Adjust ad-revenue record, but only after the post it waits
 * on succeeds. The impression and its FirebaseRevenueListener are fixed when the object is built.
 * onSucceed copies the revenue, network, unit, placement and format from the ad, logs the
 * placement through the listener's manager, and then tracks the record.
 */
package com.zallavel.obf.max;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.zallavel.lib_commons.SfAdInitListener;

/**
 * Reports the paid MAX impression of a FirebaseRevenueListener to Adjust once HttpPost calls
 * onSucceed; a failed post sends nothing.
 */
public final class FirebaseRevenuePostListener implements SfAdInitListener {
	public final FirebaseRevenueListener revenueListener;
	public final MaxAd ad;
	public FirebaseRevenuePostListener(FirebaseRevenueListener revenueListener, MaxAd ad) {
		this.revenueListener = revenueListener;
		this.ad = ad;
	}
	@Override
	public final void onSucceed() {
		AdjustAdRevenue adJustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
		// The ad's revenue is sent as USD, with no conversion.
		adJustAdRevenue.setRevenue(ad.getRevenue(), "USD");
		adJustAdRevenue.setAdRevenueNetwork(ad.getNetworkName());
		adJustAdRevenue.setAdRevenueUnit(ad.getAdUnitId());
		revenueListener.manager.DeBugLog("Adjust","onAdRevenuePaid: " + ad.getPlacement());
		adJustAdRevenue.setAdRevenuePlacement(ad.getPlacement());
		// The format label and the unit id also go as partner parameters, beside the fields set
		// above.
		adJustAdRevenue.addPartnerParameter("ad_format", ad.getFormat().getLabel());
		adJustAdRevenue.addPartnerParameter("ad_unit_id", ad.getAdUnitId());
		Adjust.trackAdRevenue(adJustAdRevenue);
	}
	@Override
	public final void onFailed(String str) {}
	@Override
	public final void onClose() {}
}
