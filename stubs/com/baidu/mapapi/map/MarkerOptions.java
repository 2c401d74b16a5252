package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the map SDK's marker options. */
public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private String title;

	public MarkerOptions icon(BitmapDescriptor icon) {
		// The icon is ignored, whereas the SDK draws it as the marker image.
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	@Override
	Overlay newOverlay() {
		return new Marker(position, title);
	}
}
