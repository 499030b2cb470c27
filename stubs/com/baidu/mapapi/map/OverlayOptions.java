// Stand-in for the Baidu map SDK (a renderer): the description of an overlay to add to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	/** The overlay these options describe. */
	abstract Overlay newOverlay();
}
