// Stand-in for the Baidu search SDK (a server): the answer of a point-to-address search, the point
// asked, its address text and its address parts (the city). With an error set, it holds nothing else.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		/**
		 * Only the city; the Baidu SDK's AddressComponent also has province, district, street and
		 * street number.
		 */
		public String city;
	}

	private LatLng mLocation;
	private String mAddress;
	private AddressComponent mAddressDetail;

	ReverseGeoCodeResult(ERRORNO error) {
		this.error = error;
	}

	ReverseGeoCodeResult(LatLng location, String address, AddressComponent addressDetail) {
		mLocation = location;
		mAddress = address;
		mAddressDetail = addressDetail;
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public String getAddress() {
		return mAddress;
	}

	public AddressComponent getAddressDetail() {
		return mAddressDetail;
	}
}
