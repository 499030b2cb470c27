// Stand-in for the Baidu map SDK (a renderer): a pop-up shown above a point (its image, the point, a
// vertical offset in pixels and an optional click listener). The stand-in draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	private final BitmapDescriptor mBitmap;
	private final LatLng mPosition;
	private final int mYOffset;
	private final OnInfoWindowClickListener mListener;

	public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		mBitmap = bitmap;
		mPosition = position;
		mYOffset = yOffset;
		// This listener is never called here; the SDK calls it when the window is tapped.
		mListener = listener;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
