package com.baidu.location;

/** Stand-in for the location SDK's callback. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
