// Stand-in for the Baidu map SDK (a renderer): the map of a MapView. Keeps its overlays, the map status,
// the shown info window, the user's position and the listeners; draws nothing. A status set or animated
// is taken at once (there is no picture to animate) and the status-change listener hears start, change
// and finish for it from the main looper. Taps, long presses and drags on the MapView reach the marker
// click, map click, long click and status-change listeners.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView mView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final UiSettings mUiSettings = new UiSettings();
	private MapStatus mStatus = new MapStatus(new LatLng(39.915, 116.404), 12);
	private InfoWindow mInfoWindow;
	private boolean mMyLocationEnabled;
	private MyLocationData mMyLocationData;
	private MyLocationConfiguration mMyLocationConfiguration;

	private OnMarkerClickListener mMarkerClickListener;
	private OnMapClickListener mMapClickListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMapStatusChangeListener mStatusChangeListener;

	BaiduMap(MapView view) {
		mView = view;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public Projection getProjection() {
		return new Projection(mView.getWidth(), mView.getHeight(), mStatus);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlay.mMap = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		mInfoWindow = null;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mMyLocationConfiguration = configuration;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusChangeListener = listener;
	}

	private void changeStatus(MapStatusUpdate update) {
		final MapStatus status = update.applyTo(mStatus);
		mStatus = status;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = mStatusChangeListener;
				if (listener != null) {
					listener.onMapStatusChangeStart(status);
					listener.onMapStatusChange(status);
					listener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	// Gestures, from MapView's touch handling.

	/** A tap at view pixel (x, y): clicks the topmost marker whose icon holds it, else the map there. */
	void tap(float x, float y) {
		Marker marker = markerAt(x, y);
		if (marker != null && mMarkerClickListener != null) {
			mMarkerClickListener.onMarkerClick(marker);
		} else if (mMapClickListener != null) {
			mMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	void longPress(float x, float y) {
		if (mMapLongClickListener != null) {
			mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	void panStart() {
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChangeStart(mStatus);
		}
	}

	/** Moves the map by a drag of (dx, dy) pixels (the distance scrolled, as GestureDetector gives it). */
	void pan(float dx, float dy) {
		mStatus = Projection.panned(mStatus, dx, dy);
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChange(mStatus);
		}
	}

	void panFinish() {
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChangeFinish(mStatus);
		}
	}

	boolean isScrollGesturesEnabled() {
		return mUiSettings.isScrollGesturesEnabled();
	}

	/** The marker drawn topmost (highest z-index, then added last) whose icon covers (x, y). */
	private Marker markerAt(float x, float y) {
		Projection projection = getProjection();
		Marker found = null;
		for (Overlay overlay : mOverlays) {
			if (!(overlay instanceof Marker)) {
				continue;
			}
			Marker marker = (Marker) overlay;
			if (marker.getPosition() == null || marker.getIcon() == null) {
				continue;
			}
			Point anchor = projection.toScreenLocation(marker.getPosition());
			float halfWidth = marker.getIcon().width / 2f;
			if (x >= anchor.x - halfWidth && x <= anchor.x + halfWidth && y >= anchor.y - marker.getIcon().height
					&& y <= anchor.y) {
				if (found == null || marker.getZIndex() >= found.getZIndex()) {
					found = marker;
				}
			}
		}
		return found;
	}
}
