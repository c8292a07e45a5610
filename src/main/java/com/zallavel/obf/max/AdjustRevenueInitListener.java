/*
 * Reports one MAX ad's revenue to Adjust when the manager's HttpPost invokes onSucceed. onFailed
 * and onClose do nothing, so nothing reaches Adjust on those paths. The listener holds the
 * AdRevenueListener that created it only to reach its manager for logging.
 */
package com.zallavel.obf.max;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.zallavel.lib_commons.SfAdInitListener;

public final class AdjustRevenueInitListener implements SfAdInitListener {
	public final AdRevenueListener revenueListener;
	public final MaxAd ad;
	public AdjustRevenueInitListener(AdRevenueListener revenueListener, MaxAd ad) {
		this.revenueListener = revenueListener;
		this.ad = ad;
	}
	@Override
	public final void onSucceed() {
		// Revenue is always tagged USD, matching the currency used in the Firebase events. The ad
		// unit id is sent both as the revenue unit and as a partner parameter.
		AdjustAdRevenue adJustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
		adJustAdRevenue.setRevenue(ad.getRevenue(), "USD");
		adJustAdRevenue.setAdRevenueNetwork(ad.getNetworkName());
		adJustAdRevenue.setAdRevenueUnit(ad.getAdUnitId());
		revenueListener.manager.DeBugLog("Adjust","onAdRevenuePaid: " + ad.getPlacement());
		adJustAdRevenue.setAdRevenuePlacement(ad.getPlacement());
		adJustAdRevenue.addPartnerParameter("ad_format", ad.getFormat().getLabel());
		adJustAdRevenue.addPartnerParameter("ad_unit_id", ad.getAdUnitId());
		Adjust.trackAdRevenue(adJustAdRevenue);
	}
	@Override
	public final void onFailed(String str) {}
	@Override
	public final void onClose() {}
}
