// Stand-in for the Baidu location SDK (the device): how a LocationClient locates (GPS on or off, the
// update interval in milliseconds, whether to look up the address and the direction). The mode and the
// coordinate type are only kept: fixes stay in the providers' coordinates, as the stand-in map uses.
package com.baidu.location;

public class LocationClientOption {

	/**
	 * Only Hight_Accuracy exists here; the SDK's enum also has Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode {
		Hight_Accuracy
	}

	private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	private String mCoorType;
	private int mScanSpan;
	private boolean mNeedDeviceDirect;
	private boolean mIsNeedAddress;
	private boolean mOpenGps;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		mNeedDeviceDirect = needDeviceDirect;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	int getScanSpan() {
		return mScanSpan;
	}

	boolean isNeedDeviceDirect() {
		return mNeedDeviceDirect;
	}

	boolean isNeedAddress() {
		return mIsNeedAddress;
	}

	boolean isOpenGps() {
		return mOpenGps;
	}
}
