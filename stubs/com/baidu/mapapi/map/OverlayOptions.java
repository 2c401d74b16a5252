package com.baidu.mapapi.map;

/** Stand-in for the map SDK's overlay options base. */
public abstract class OverlayOptions {
	abstract Overlay newOverlay();
}
