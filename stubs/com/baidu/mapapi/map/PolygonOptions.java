// Stand-in for the Baidu map SDK (a renderer): options of a polygon (corner points, fill, stroke). The
// stand-in draws nothing, so the polygon is a plain overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolygonOptions extends OverlayOptions {

	private List<LatLng> mPoints;
	private int mFillColor;
	private Stroke mStroke;

	public PolygonOptions points(List<LatLng> points) {
		mPoints = points;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public PolygonOptions stroke(Stroke stroke) {
		mStroke = stroke;
		return this;
	}

	@Override
	Overlay newOverlay() {
		// A plain Overlay with the options dropped, unlike the Baidu SDK, which makes a Polygon.
		return new Overlay();
	}
}
