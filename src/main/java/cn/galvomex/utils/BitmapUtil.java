/*
 * Turns any Drawable into a BitmapDrawable by rendering it onto an ARGB_8888 bitmap, unless it
 * already is one.
 */
package cn.galvomex.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawables as bitmaps.
 */
public class BitmapUtil {

	/**
	 * The drawable itself when it already is a BitmapDrawable; otherwise it is drawn into a
	 * bitmap of its intrinsic size (at least 1 x 1 pixel for a drawable without one), which keeps
	 * the intrinsic size.
	 */
	public static BitmapDrawable getBitmapDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return (BitmapDrawable) drawable;
		}
		// A drawable without an intrinsic size reports -1; Math.max turns that into 1, so
		// createBitmap always gets a positive size.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// draw paints within the bounds, so they are set to the bitmap size first; the drawable
		// keeps these bounds afterwards.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		// Built with the system Resources, so the density is the system's rather than the app's.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}
}
