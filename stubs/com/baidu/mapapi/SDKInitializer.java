// Stand-in for the Baidu map SDK (a renderer): its start-up call. Keeps the application context, which
// the stand-in's geocoder and bitmap descriptors use; there is no key to check and nothing to load.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	/** The context given to initialize (used by the other stand-in classes). */
	public static Context getContext() {
		return sContext;
	}
}
