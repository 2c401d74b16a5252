package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the map SDK's map: keeps the overlays and status it is given. */
public class BaiduMap {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus mapStatus = new MapStatus.Builder().build();

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** The overlays shown, in the order they were added. */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	public void clear() {
		overlays.clear();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		if (update != null) mapStatus = update.apply(mapStatus);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * The listener is dropped, so marker taps never reach it, whereas the SDK calls it when a
	 * marker is tapped.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void showInfoWindow(InfoWindow window) {
	}

	public void hideInfoWindow() {
	}
}
