// Stand-in for the Baidu map SDK (a renderer): options of a circle (centre, radius in metres, fill,
// stroke). The stand-in draws nothing, so the circle is a plain overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {

	private LatLng mCenter;
	private int mRadius;
	private int mFillColor;
	private Stroke mStroke;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		mStroke = stroke;
		return this;
	}

	@Override
	Overlay newOverlay() {
		// A plain Overlay comes back here, where the SDK gives a Circle.
		return new Overlay();
	}
}
