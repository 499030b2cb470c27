// Stand-in for the Baidu map SDK (a renderer): a point of interest of the base map. The stand-in draws
// no base map, so no point of interest is ever clicked.
package com.baidu.mapapi.map;

public final class MapPoi {

	private MapPoi() {
	}
}
