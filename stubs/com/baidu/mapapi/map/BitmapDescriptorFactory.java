package com.baidu.mapapi.map;

import android.view.View;

/** Stand-in for the map SDK's marker image factory. */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		// The resource id is ignored, whereas the SDK loads that image for the marker.
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor();
	}
}
