/*
 * Follows the same revenue flow as AdRevenueListener: Firebase impression events, threshold totals
 * in the manager's two preference stores, then an HttpPost of the form data. The difference is
 * that its post callback is an AdjustRevenueSecondaryInitListener. The listener keeps no state of
 * its own; all running totals live in the manager's preferences, so any listener sharing that
 * manager adds to the same counters.
 */
package com.zallavel.obf.max;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.zallavel.ggMax.GoogleMaxManager;
import com.zallavel.ggMax.UUIDUtil;
import com.zallavel.sdk_manager.PlatformManager;

public final class AdRevenueTrackingListener implements MaxAdRevenueListener {
	
	public final GoogleMaxManager manager;
	public final Activity activity;
	
	public AdRevenueTrackingListener(GoogleMaxManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}
	
	@Override
	public final void onAdRevenuePaid(MaxAd ad) {
		double revenue = ad.getRevenue();
		AppLovinSdk.getInstance(this.activity).getSettings().getUserIdentifier();
		String cc = AppLovinSdk.getInstance(this.activity).getConfiguration().getCountryCode();
		String network = ad.getNetworkName();
		String ad_unit_id = ad.getAdUnitId();
		ad.getFormat();
		ad.getPlacement();
		ad.getNetworkPlacement();
		String uuid = UUIDUtil.GetUuid(this.activity);
		String packageName = this.activity.getPackageName();
		// Only passed to DeBugLog; the request body is post_data.
		String json = "{\"ad_unit_id\":" + ad_unit_id + "\"network\":" + network + "\"cc\":" + cc + "\"all_revenue\":" + revenue + "\"package_name\":" + packageName + "}";
		// Form fields ad_unit_id, uuid, all_revenue and package_name, joined with &.
		String post_data = "ad_unit_id=" + ad_unit_id + "&uuid=" + uuid + "&all_revenue=" + revenue + "&package_name=" + packageName;
		this.manager.DeBugLog("Revenue", "Revenue body: " + json);
		Bundle impressionParams = new Bundle();
		impressionParams.putString("ad_platform", "appLovin");
		impressionParams.putString("ad_source", ad.getNetworkName());
		impressionParams.putString("ad_format", ad.getFormat().getLabel());
		impressionParams.putString("ad_unit_name", ad.getAdUnitId());
		impressionParams.putDouble("value", revenue);
		impressionParams.putString("currency", "USD");
		GoogleMaxManager.firebaseAnalytics.logEvent("ad_impression", impressionParams);
		// Reads the static firebaseAnalytics, so it must have been assigned before the first
		// revenue callback.
		GoogleMaxManager.firebaseAnalytics.logEvent("Ad_Impression_Revenue", impressionParams);
		// Iterates the thresholds in config order, and each one has an independent counter. Keys
		// are built from the float's string form with the dot turned into p: for 0.5f this gives
		// TaichiTroasCache_0p5 and event Total_Ads_Revenue_05.
		for (float v : PlatformManager.sfAdConfig.thresholds) {
			String str = String.valueOf(v).replace(".", "p");
			String cacheTaichiTroasAdsRevenue = "TaichiTroasCache_" + str;
			// getFloat returns 0 when no total has been stored yet. The sum is made in double and
			// then narrowed to float for storage.
			float cacheTaichiTroasAdsRevenueValue = (float) (this.manager.adsRevenuePrefs.getFloat(cacheTaichiTroasAdsRevenue, 0.0f) + revenue);
			// 检查是否超过阈值
			if (cacheTaichiTroasAdsRevenueValue >= v) {
				Bundle bundle = new Bundle();
				bundle.putDouble("value", cacheTaichiTroasAdsRevenueValue);
				bundle.putString("currency", "USD");
				String eventName = "Total_Ads_Revenue_" + String.valueOf(v).replace(".", "");
				GoogleMaxManager.firebaseAnalytics.logEvent(eventName, bundle);
				this.manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, 0.0f);
				continue;
			}
			this.manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, cacheTaichiTroasAdsRevenueValue);
		}
		// commit persists the ad-revenue totals synchronously. The second loop uses a separate
		// editor.
		manager.adsRevenueEditor.commit();
		// Same scheme as above for thresholds2, still fed by ad revenue, with IapTroasCache_ keys
		// and iaap_revenue_ event names that keep the p.
		for (float v : PlatformManager.sfAdConfig.thresholds2) {
			String str = String.valueOf(v).replace(".", "p");
			String cacheTaichiTroasIapRevenue = "IapTroasCache_" + str;
			float cacheTaichiTroasIapRevenueValue = (float) (this.manager.iapRevenuePrefs.getFloat(cacheTaichiTroasIapRevenue, 0.0f) + revenue);
			// 检查是否超过阈值
			if (cacheTaichiTroasIapRevenueValue >= v) {
				Bundle bundle = new Bundle();
				bundle.putDouble("value", cacheTaichiTroasIapRevenueValue);
				bundle.putString("currency", "USD");
				String eventName = "iaap_revenue_" + String.valueOf(v).replace(".", "p");
				GoogleMaxManager.firebaseAnalytics.logEvent(eventName, bundle);
				manager.iapRevenueEditor.putFloat(cacheTaichiTroasIapRevenue, 0.0f);
				continue;
			}
			manager.iapRevenueEditor.putFloat(cacheTaichiTroasIapRevenue, cacheTaichiTroasIapRevenueValue);
		}
		manager.iapRevenueEditor.commit();
		manager.HttpPost(this.activity, post_data, 5, new AdjustRevenueSecondaryInitListener(this, ad));
	}
}
