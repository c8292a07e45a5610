/*
 * Handles a MAX ad-revenue callback by logging the impression to Firebase Analytics and adding the
 * revenue to per-threshold running totals in two SharedPreferences stores owned by the manager. A
 * Firebase event is logged for each total that reaches its threshold. It then posts a form-encoded
 * summary through the manager's HttpPost, handing it an AdjustRevenueInitListener whose onSucceed
 * reports the same ad to Adjust. Thresholds come from PlatformManager.sfAdConfig, and the static
 * GoogleMaxManager.firebaseAnalytics must already be set when this runs.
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

public final class AdRevenueListener implements MaxAdRevenueListener {
	
	public final GoogleMaxManager manager;
	public final Activity activity;
	
	public AdRevenueListener(GoogleMaxManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}
	
	@Override
	public final void onAdRevenuePaid(MaxAd ad) {
		double revenue = ad.getRevenue();
		AppLovinSdk.getInstance(activity).getSettings().getUserIdentifier();
		String cc = AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode();
		String network = ad.getNetworkName();
		String ad_unit_id = ad.getAdUnitId();
		ad.getFormat();
		ad.getPlacement();
		ad.getNetworkPlacement();
		String uuid = UUIDUtil.GetUuid(activity);
		String packageName = activity.getPackageName();
		// Used only in the debug log below; post_data is what gets sent.
		String json = "{\"ad_unit_id\":" + ad_unit_id + "\"network\":" + network + "\"cc\":" + cc + "\"all_revenue\":" + revenue + "\"package_name\":" + packageName + "}";
		// Holds the ad unit, the device uuid from UUIDUtil, the raw revenue and the package name;
		// country code and network appear only in the log string.
		String post_data = "ad_unit_id=" + ad_unit_id + "&uuid=" + uuid + "&all_revenue=" + revenue + "&package_name=" + packageName;
		manager.DeBugLog("Revenue", "Revenue body: " + json);
		Bundle impressionParams = new Bundle();
		impressionParams.putString("ad_platform", "appLovin");
		impressionParams.putString("ad_source", ad.getNetworkName());
		impressionParams.putString("ad_format", ad.getFormat().getLabel());
		impressionParams.putString("ad_unit_name", ad.getAdUnitId());
		impressionParams.putDouble("value", revenue);
		impressionParams.putString("currency", "USD");
		// The same bundle is logged twice: once as the standard ad_impression event and once under
		// a custom name.
		GoogleMaxManager.firebaseAnalytics.logEvent("ad_impression", impressionParams);
		GoogleMaxManager.firebaseAnalytics.logEvent("Ad_Impression_Revenue", impressionParams);
		// Each threshold keeps its own total, so one payment can fire several events in a single
		// call. Example: threshold 0.1f gives key TaichiTroasCache_0p1. A stored 0.08 plus revenue
		// 0.03 makes 0.11, which is at least 0.1, so Total_Ads_Revenue_01 is logged with value
		// 0.11 and the total is reset to 0, dropping the 0.01 excess.
		for (float v : PlatformManager.sfAdConfig.thresholds) {
			String str = String.valueOf(v).replace(".", "p");
			String cacheTaichiTroasAdsRevenue = "TaichiTroasCache_" + str;
			float cacheTaichiTroasAdsRevenueValue = (float) (manager.adsRevenuePrefs.getFloat(cacheTaichiTroasAdsRevenue, 0.0f) + revenue);
			// 检查是否超过阈值
			if (cacheTaichiTroasAdsRevenueValue >= v) {
				Bundle bundle = new Bundle();
				bundle.putDouble("value", cacheTaichiTroasAdsRevenueValue);
				bundle.putString("currency", "USD");
				String eventName = "Total_Ads_Revenue_" + String.valueOf(v).replace(".", "");
				GoogleMaxManager.firebaseAnalytics.logEvent(eventName, bundle);
				manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, 0.0f);
				continue;
			}
			manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, cacheTaichiTroasAdsRevenueValue);
		}
		// Writes every put from the loop synchronously before the second pass begins.
		manager.adsRevenueEditor.commit();
		// Repeats the accumulation with the same ad revenue in the iapRevenuePrefs store under
		// IapTroasCache_ keys; here the event name keeps the p, e.g. iaap_revenue_0p1.
		for (float v : PlatformManager.sfAdConfig.thresholds2) {
			String str = String.valueOf(v).replace(".", "p");
			String cacheTaichiTroasIapRevenue = "IapTroasCache_" + str;
			float cacheTaichiTroasIapRevenueValue = (float) (manager.iapRevenuePrefs.getFloat(cacheTaichiTroasIapRevenue, 0.0f) + revenue);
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
		this.manager.HttpPost(activity, post_data, 5, new AdjustRevenueInitListener(this,ad));
	}
}
