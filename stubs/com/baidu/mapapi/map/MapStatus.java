// Stand-in for the Baidu map SDK (a renderer): a map status, the centre point and the zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Only target and zoom exist here; the SDK's status also carries rotate and overlook.
 */
public final class MapStatus {

	/** Centre of the map; null in a status built without one (an update then keeps the centre). */
	public final LatLng target;
	/** Zoom level; NaN in a status built without one (an update then keeps the zoom). */
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng mTarget;
		private float mZoom = Float.NaN;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(mTarget, mZoom);
		}
	}
}
