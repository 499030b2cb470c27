// Stand-in for the Baidu search SDK (a server): the result of an address-to-point search. The app asks
// only reverse searches, so the stand-in never makes one.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private GeoCodeResult() {
	}
}
