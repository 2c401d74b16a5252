package com.baidu.navisdk.adapter;

/** Stand-in for the navigation SDK's route node (longitude first, as in the SDK). */
public class BNRoutePlanNode {
	private final double longitude;
	private final double latitude;
	private final String name;
	private final String description;

	public BNRoutePlanNode(double longitude, double latitude, String name, String description) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.description = description;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
