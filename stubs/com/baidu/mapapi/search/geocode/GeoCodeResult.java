package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the map SDK's geocode result. */
public class GeoCodeResult extends SearchResult {
	private LatLng location;
	private String address;

	public LatLng getLocation() {
		return location;
	}

	void set(LatLng location, String address) {
		this.location = location;
		this.address = address;
		this.error = ERRORNO.NO_ERROR;
	}
}
