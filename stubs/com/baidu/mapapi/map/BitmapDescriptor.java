// Stand-in for the Baidu map SDK (a renderer): an image for a marker or an info window. The stand-in
// draws nothing, so it keeps only the image's size in pixels (a marker is tapped within it).
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	final int width;
	final int height;

	BitmapDescriptor(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
