package com.zallavel.obf.max;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallavel.ggMax.GoogleMaxManager;
import com.zallavel.ggMax.UUIDUtil;
import com.zallavel.sdk_manager.PlatformManager;

/**
 * Handles MAX paid-revenue callbacks. It logs impression events to Firebase, keeps running totals
 * per threshold in two preference stores, and then posts the revenue to the server.
 */
public final class FirebaseRevenueListener implements MaxAdRevenueListener {
	
	public final GoogleMaxManager manager;
	public final Activity activity;
	
	public FirebaseRevenueListener(GoogleMaxManager manager, Activity activity) {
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
		String json = "{\"ad_unit_id\":" + ad_unit_id + "\"network\":" + network + "\"cc\":" + cc + "\"all_revenue\":" + revenue + "\"package_name\":" + packageName + "}";
		// Form-style body sent by HttpPost below. The json string above is only written to the
		// debug log.
		String post_data = "ad_unit_id=" + ad_unit_id + "&uuid=" + uuid + "&all_revenue=" + revenue + "&package_name=" + packageName;
		manager.DeBugLog("Revenue", "Revenue body: " + json);
		// This listener sets the shared static Firebase instance itself before using it. The other
		// revenue listeners only read it.
		GoogleMaxManager.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		Bundle impressionParams = new Bundle();
		impressionParams.putString("ad_platform", "appLovin");
		impressionParams.putString("ad_source", ad.getNetworkName());
		impressionParams.putString("ad_format", ad.getFormat().getLabel());
		impressionParams.putString("ad_unit_name", ad.getAdUnitId());
		impressionParams.putDouble("value", revenue);
		impressionParams.putString("currency", "USD");
		// The same bundle is logged under two event names.
		GoogleMaxManager.firebaseAnalytics.logEvent("ad_impression", impressionParams);
		GoogleMaxManager.firebaseAnalytics.logEvent("Ad_Impression_Revenue", impressionParams);
		// Each threshold keeps its own total under a key built from its value, e.g. 0.5f gives
		// "TaichiTroasCache_0p5". On reaching the threshold the whole total is logged and the key
		// resets to zero, so overshoot is not carried over. Stored 0.45 plus revenue 0.1 logs 0.55
		// and stores 0.
		for (float v : PlatformManager.sfAdConfig.thresholds) {
			String str = String.valueOf(v).replace(".", "p");
			String cacheTaichiTroasAdsRevenue = "TaichiTroasCache_" + str;
			// Totals are stored as float, so the double revenue is narrowed here.
			float cacheTaichiTroasAdsRevenueValue = (float) (manager.adsRevenuePrefs.getFloat(cacheTaichiTroasAdsRevenue, 0.0f) + revenue);
			// 检查是否超过阈值
			if (cacheTaichiTroasAdsRevenueValue >= v) {
				Bundle bundle = new Bundle();
				bundle.putDouble("value", cacheTaichiTroasAdsRevenueValue);
				bundle.putString("currency", "USD");
				// The dot is dropped here rather than replaced, so 0.5f gives
				// "Total_Ads_Revenue_05".
				String eventName = "Total_Ads_Revenue_" + String.valueOf(v).replace(".", "");
				GoogleMaxManager.firebaseAnalytics.logEvent(eventName, bundle);
				manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, 0.0f);
				continue;
			}
			manager.adsRevenueEditor.putFloat(cacheTaichiTroasAdsRevenue, cacheTaichiTroasAdsRevenueValue);
		}
		// commit writes synchronously, so the totals are saved before the post starts.
		manager.adsRevenueEditor.commit();
		// Same scheme with a separate store and key prefix. This event name keeps the "p", e.g.
		// 0.5f gives "iaap_revenue_0p5".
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
		manager.HttpPost(activity, post_data, 5, new FirebaseRevenuePostListener(this, ad));
	}
}
