// Stand-in for the Baidu map SDK (a renderer): a marker, keeping its title, position, icon and z-index.
// Its icon stands with its bottom centre on the position; a tap inside the icon clicks the marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private String mTitle;
	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private int mZIndex;

	Marker(LatLng position, BitmapDescriptor icon, int zIndex) {
		mPosition = position;
		mIcon = icon;
		mZIndex = zIndex;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public void setZIndex(int zIndex) {
		mZIndex = zIndex;
	}

	BitmapDescriptor getIcon() {
		return mIcon;
	}

	int getZIndex() {
		return mZIndex;
	}
}
