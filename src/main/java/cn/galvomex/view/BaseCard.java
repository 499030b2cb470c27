/*
 * Holds a card's picture and description, both set once in the constructor and only read
 * afterwards; neither value is checked.
 */
package cn.galvomex.view;

import android.graphics.Bitmap;

/**
 * A card's picture (may be null) and text.
 */
public class BaseCard {
	private Bitmap mBitmap;
	private String mDescription;

	public BaseCard(Bitmap bitmap, String description) {
		this.mBitmap = bitmap;
		this.mDescription = description;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getDescription() {
		return mDescription;
	}
}
