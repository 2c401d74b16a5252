package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the map SDK's geocode result. */
public class GeoCodeResult extends SearchResult {
	private LatLng location;

	public LatLng getLocation() {
		return location;
	}

	void set(LatLng location) {
		this.location = location;
		this.error = ERRORNO.NO_ERROR;
	}
}
