// Stand-in for the Baidu map SDK (a renderer): turns screen pixels of the map view into points and back,
// from the view size, the map centre and the zoom (spherical Mercator; at zoom z one pixel spans
// 2^(18 - z) Mercator metres, the view's centre pixel shows the map centre).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	private static final double EARTH_RADIUS = 6378137.0;

	private final int mWidth;
	private final int mHeight;
	private final double mCentreX;
	private final double mCentreY;
	private final double mMetresPerPixel;

	Projection(int width, int height, MapStatus status) {
		mWidth = width;
		mHeight = height;
		mCentreX = mercatorX(status.target);
		mCentreY = mercatorY(status.target);
		// Zoom alone sets the scale, in plain spherical Mercator without rotation or overlook; the
		// Baidu SDK uses its own Mercator and follows the map's rotation and overlook.
		mMetresPerPixel = Math.pow(2, 18 - status.zoom);
	}

	public LatLng fromScreenLocation(Point point) {
		return fromMercator(mCentreX + (point.x - mWidth / 2.0) * mMetresPerPixel,
				mCentreY - (point.y - mHeight / 2.0) * mMetresPerPixel);
	}

	public Point toScreenLocation(LatLng latLng) {
		double px = mWidth / 2.0 + (mercatorX(latLng) - mCentreX) / mMetresPerPixel;
		double py = mHeight / 2.0 - (mercatorY(latLng) - mCentreY) / mMetresPerPixel;
		return new Point((int) Math.round(px), (int) Math.round(py));
	}

	/** The status moved by a drag of (dx, dy) pixels (content follows the finger). */
	static MapStatus panned(MapStatus status, float dx, float dy) {
		double metresPerPixel = Math.pow(2, 18 - status.zoom);
		return new MapStatus(fromMercator(mercatorX(status.target) + dx * metresPerPixel,
				mercatorY(status.target) - dy * metresPerPixel), status.zoom);
	}

	private static LatLng fromMercator(double x, double y) {
		return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2),
				Math.toDegrees(x / EARTH_RADIUS));
	}

	private static double mercatorX(LatLng p) {
		return EARTH_RADIUS * Math.toRadians(p.longitude);
	}

	private static double mercatorY(LatLng p) {
		return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.latitude) / 2));
	}
}
