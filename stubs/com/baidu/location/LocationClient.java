// Stand-in for the Baidu location SDK (the device): hands on to Android's LocationManager. start()
// asks the GPS provider (when the option opens GPS) and the network provider for updates on the main
// looper, every scan span, and delivers the last known fix; requestLocation() delivers the last known
// fix again (nothing once stopped). Each fix becomes a BDLocation (address and city through the client's
// android.location.Geocoder when the option asks for the address); with no fix known a locate delivers
// null. getAndroidGeocoder() gives that Geocoder, so a test can set its answers (Robolectric's
// ShadowGeocoder keeps them per Geocoder).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.GeoCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final Geocoder mGeocoder;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		mGeocoder = new Geocoder(context);
	}

	/** The android.location.Geocoder this client looks addresses up with. */
	public Geocoder getAndroidGeocoder() {
		return mGeocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		LocationManager manager = locationManager();
		for (String provider : providers(manager)) {
			// The scan span goes to Android as the least time between updates, so 0 asks for
			// updates as often as a provider gives them. The Baidu client treats a span under 1000
			// ms as a single locate.
			manager.requestLocationUpdates(provider, mOption.getScanSpan(), 0, mUpdates, Looper.getMainLooper());
		}
		mStarted = true;
		deliverLastKnown();
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		locationManager().removeUpdates(mUpdates);
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void requestLocation() {
		if (mStarted) {
			deliverLastKnown();
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/** GPS (when the option opens it) and network, those of them the device has. */
	private List<String> providers(LocationManager manager) {
		List<String> providers = new ArrayList<String>();
		List<String> present = manager.getAllProviders();
		if (mOption.isOpenGps() && present.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (present.contains(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		return providers;
	}

	/** Posts the newest of the GPS and network providers' last known fixes (null when neither has one). */
	private void deliverLastKnown() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				LocationManager manager = locationManager();
				Location newest = null;
				for (String provider : providers(manager)) {
					Location last = manager.getLastKnownLocation(provider);
					if (last != null && (newest == null || last.getTime() > newest.getTime())) {
						newest = last;
					}
				}
				deliver(newest);
			}
		});
	}

	private void deliver(Location fix) {
		BDLocation location = fix == null ? null : toBDLocation(fix);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation toBDLocation(Location fix) {
		String addrStr = null;
		String city = null;
		if (mOption.isNeedAddress()) {
			try {
				List<Address> addresses = mGeocoder.getFromLocation(fix.getLatitude(),
						fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					addrStr = GeoCoder.addressText(addresses.get(0));
					city = addresses.get(0).getLocality();
				}
			} catch (IOException e) {
				// No address: the fix is delivered without one.
			}
		}
		float direction = mOption.isNeedDeviceDirect() && fix.hasBearing() ? fix.getBearing() : 0;
		return new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), direction, addrStr, city);
	}
}
