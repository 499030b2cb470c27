// Stand-in for the Baidu location SDK (the device): hears each fix of a LocationClient (null when a
// locate finds no fix at all).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
