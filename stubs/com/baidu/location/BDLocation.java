// Stand-in for the Baidu location SDK (the device): one fix, its point in degrees, accuracy radius in
// metres, direction in degrees and, when the client's option asks for it and the geocoder knows one,
// its address and city.
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final float mDirection;
	private final String mAddrStr;
	private final String mCity;

	BDLocation(double latitude, double longitude, float radius, float direction, String addrStr, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mDirection = direction;
		mAddrStr = addrStr;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public float getDirection() {
		return mDirection;
	}

	public boolean hasAddr() {
		return mAddrStr != null;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getCity() {
		return mCity;
	}
}
