// Stand-in for the Baidu map SDK (a renderer): makes bitmap descriptors from a drawable resource or a
// view, sized as the drawable's intrinsic size or the view's measured size.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		Drawable drawable = SDKInitializer.getContext().getResources().getDrawable(resourceId);
		return new BitmapDescriptor(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	public static BitmapDescriptor fromView(View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		return new BitmapDescriptor(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
}
