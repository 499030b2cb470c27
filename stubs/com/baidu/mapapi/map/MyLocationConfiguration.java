// Stand-in for the Baidu map SDK (a renderer): how the user's position is shown (mode, whether the
// direction is shown, a custom marker image or null for the default one).
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {

	/**
	 * Only NORMAL exists here; the SDK also has FOLLOWING and COMPASS.
	 */
	public enum LocationMode {
		NORMAL
	}

	private final LocationMode mMode;
	private final boolean mEnableDirection;
	private final BitmapDescriptor mCustomMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		mMode = mode;
		mEnableDirection = enableDirection;
		mCustomMarker = customMarker;
	}
}
