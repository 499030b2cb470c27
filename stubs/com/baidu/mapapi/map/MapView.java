// Stand-in for the Baidu map SDK (a renderer): the map view, a FrameLayout (usable from a layout) that
// draws no map. It owns the BaiduMap and turns touches into map gestures as the real view does: a tap
// clicks a marker or the map, a long press long-clicks the map, a drag pans it (status change start,
// change on each move, finish when the finger lifts).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap mMap;
	private final GestureDetector mGestureDetector;
	private boolean mPanning;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new BaiduMap(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mMap.tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mMap.longPress(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mMap.isScrollGesturesEnabled()) {
					return false;
				}
				if (!mPanning) {
					mPanning = true;
					mMap.panStart();
				}
				mMap.pan(distanceX, distanceY);
				return true;
			}
		});
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing is rendered, so there is no rendering to resume, pause or release.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (mPanning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mPanning = false;
			mMap.panFinish();
		}
		return true;
	}
}
