/*
 * Reports whether the device's active network is currently connected, using
 * ConnectivityManager.getActiveNetwork, which requires API level 23 or higher.
 */
package com.zallavel.obf.max;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public abstract class NetworkUtil {
	
	public static boolean isNetworkConnected(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network activeNetwork = connectivityManager.getActiveNetwork();
		// Returns false when there is no active network or no NetworkInfo is available for it.
		if (activeNetwork != null) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(activeNetwork);
			return networkInfo != null && networkInfo.isConnected();
		}
		return false;
	}
	
}
