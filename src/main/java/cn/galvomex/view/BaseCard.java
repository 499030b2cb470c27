package cn.galvomex.view;

import android.graphics.Bitmap;

/**
 * A card's picture (may be null) and text.
 */
public class BaseCard {
	private Bitmap mDrawable;
	private String mDescription;

	public BaseCard(Bitmap drawable, String description) {
		this.mDrawable = drawable;
		this.mDescription = description;
	}

	public Bitmap getDrawable() {
		return mDrawable;
	}

	public String getDescription() {
		return mDescription;
	}
}
