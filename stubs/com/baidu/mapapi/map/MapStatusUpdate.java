// Stand-in for the Baidu map SDK (a renderer): a change of the map status (new centre and/or zoom).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final LatLng mTarget;
	private final float mZoom;

	MapStatusUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	/** The status after this update is applied to the current one. */
	MapStatus applyTo(MapStatus current) {
		return new MapStatus(mTarget != null ? mTarget : current.target,
				Float.isNaN(mZoom) ? current.zoom : mZoom);
	}
}
