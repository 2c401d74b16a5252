package com.baidu.navisdk.adapter;

/** Stand-in for the navigation SDK's route node (longitude first, as in the SDK). */
public class BNRoutePlanNode {
	private final double longitude;

	/**
	 * The latitude, name and description are dropped, whereas the SDK keeps them on the node.
	 */
	public BNRoutePlanNode(double longitude, double latitude, String name, String description) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
