// Stand-in for the Baidu search SDK (a server): the geocoder, handing each point-to-address search on to
// one android.location.Geocoder (made with the context given to SDKInitializer) and answering the
// listener from the main looper. No address found gives RESULT_NOT_FOUND, a failing geocoder
// NETWORK_ERROR. getAndroidGeocoder() gives that Geocoder, so a test can set its answers
// (Robolectric's ShadowGeocoder keeps them per Geocoder).
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {

	private static Geocoder sGeocoder;
	private static Context sGeocoderContext;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	/** The android.location.Geocoder every GeoCoder asks (one per context given to SDKInitializer). */
	public static synchronized Geocoder getAndroidGeocoder() {
		if (sGeocoder == null || sGeocoderContext != SDKInitializer.getContext()) {
			sGeocoderContext = SDKInitializer.getContext();
			sGeocoder = new Geocoder(sGeocoderContext);
		}
		return sGeocoder;
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult answer;
		try {
			// The lookup runs on the calling thread and blocks it until the Android geocoder
			// answers; the Baidu SDK's reverseGeoCode returns at once and searches in the
			// background.
			List<Address> addresses = getAndroidGeocoder().getFromLocation(
					option.mLocation.latitude, option.mLocation.longitude, 1);
			if (addresses == null || addresses.isEmpty()) {
				answer = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND);
			} else {
				Address address = addresses.get(0);
				ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
				detail.city = address.getLocality();
				answer = new ReverseGeoCodeResult(option.mLocation, addressText(address), detail);
			}
		} catch (IOException e) {
			answer = new ReverseGeoCodeResult(SearchResult.ERRORNO.NETWORK_ERROR);
		}
		final ReverseGeoCodeResult result = answer;
		final OnGetGeoCoderResultListener listener = mListener;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}

	/** The address lines joined; without lines, the parts from the province down to the house number. */
	public static String addressText(Address address) {
		StringBuilder text = new StringBuilder();
		if (address.getMaxAddressLineIndex() >= 0) {
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				text.append(address.getAddressLine(i));
			}
		} else {
			String[] parts = { address.getAdminArea(), address.getLocality(), address.getSubLocality(),
					address.getThoroughfare(), address.getSubThoroughfare() };
			for (String part : parts) {
				if (part != null) {
					text.append(part);
				}
			}
		}
		return text.toString();
	}
}
