package com.baidu.location;

/** Stand-in for the location SDK's request options. */
public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy }

	boolean needAddress;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
		this.needAddress = "all".equals(addrType);
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/**
	 * The requested type is ignored, so positions stay in the host's coordinates, whereas the SDK
	 * converts them to the named coordinate system.
	 */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void disableCache(boolean disable) {
	}
}
