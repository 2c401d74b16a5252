package com.baidu.location;

import android.location.Address;

/** Stand-in for the location SDK's fix: a position plus, when asked for, its address. */
public class BDLocation {
	private double latitude;
	private double longitude;
	private String province;
	private String city;
	private String district;

	public BDLocation() {
	}

	BDLocation(android.location.Location fix) {
		this.latitude = fix.getLatitude();
		this.longitude = fix.getLongitude();
	}

	void setAddress(Address a) {
		province = a.getAdminArea();
		city = a.getLocality();
		district = a.getSubLocality();
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	BDLocation copy() {
		BDLocation c = new BDLocation();
		c.latitude = latitude;
		c.longitude = longitude;
		c.province = province;
		c.city = city;
		c.district = district;
		return c;
	}
}
