package com.baidu.mapapi.map;

/** Stand-in for the map SDK's status change. */
public class MapStatusUpdate {
	private final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}

	MapStatus apply(MapStatus current) {
		return status;
	}
}
