package com.baidu.mapapi.map;

import android.view.View;

/** Stand-in for the map SDK's marker image factory. */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(0);
	}
}
