// Stand-in for the Baidu map SDK (a renderer): which gestures and controls the map allows. The stand-in
// map view pans by dragging when scroll gestures are on; it has no zoom, rotate or overlook gestures
// and no compass, so those switches are only kept.
package com.baidu.mapapi.map;

public final class UiSettings {

	private boolean mScrollGestures = true;
	private boolean mZoomGestures = true;
	private boolean mRotateGestures = true;
	private boolean mOverlookingGestures = true;
	private boolean mCompass = true;

	UiSettings() {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGestures = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		mOverlookingGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompass = enabled;
	}

	boolean isScrollGesturesEnabled() {
		return mScrollGestures;
	}
}
