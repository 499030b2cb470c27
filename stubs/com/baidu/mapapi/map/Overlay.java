// Stand-in for the Baidu map SDK (a renderer): something added to the map (marker, circle, polygon);
// it stays among the map's overlays until removed.
package com.baidu.mapapi.map;

public class Overlay {

	/** The map showing this overlay; null once removed. */
	BaiduMap mMap;

	public void remove() {
		if (mMap != null) {
			mMap.removeOverlay(this);
			mMap = null;
		}
	}
}
