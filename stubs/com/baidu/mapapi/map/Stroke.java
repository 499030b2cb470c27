// Stand-in for the Baidu map SDK (a renderer): an outline, its width in pixels and its colour.
package com.baidu.mapapi.map;

public final class Stroke {

	private final int mWidth;
	private final int mColor;

	public Stroke(int strokeWidth, int color) {
		mWidth = strokeWidth;
		mColor = color;
	}
}
