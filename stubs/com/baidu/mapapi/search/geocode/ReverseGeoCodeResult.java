package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** Stand-in for the map SDK's reverse geocode result. */
public class ReverseGeoCodeResult extends SearchResult {
	private AddressComponent addressDetail;

	/**
	 * This holds only province, city and district, whereas the SDK's component also has street and
	 * street number.
	 */
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	void set(AddressComponent detail) {
		this.addressDetail = detail;
		this.error = ERRORNO.NO_ERROR;
	}
}
