// Stand-in for the ThinkAndroid library (com.ta): the current network type from ConnectivityManager.
package com.ta.util.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TANetWorkUtil {

	public enum netType {
		wifi, CMNET, CMWAP, noneNet
	}

	/** wifi, CMWAP (mobile through a wap access point), CMNET (other connections) or noneNet. */
	public static netType getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return netType.noneNet;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return netType.wifi;
		}
		String extra = info.getExtraInfo();
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && extra != null && extra.toLowerCase().contains("wap")) {
			return netType.CMWAP;
		}
		return netType.CMNET;
	}

	public static boolean isNetworkAvailable(Context context) {
		return getAPNType(context) != netType.noneNet;
	}
}
