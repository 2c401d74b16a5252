package com.baidu.mapapi.map;

/** Stand-in for the map SDK's marker image: remembers its resource id (0 for a view). */
public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
