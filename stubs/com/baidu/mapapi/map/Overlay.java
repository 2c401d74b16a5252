package com.baidu.mapapi.map;

import android.os.Bundle;

/** Stand-in for the map SDK's overlay base. */
public class Overlay {
	private Bundle extraInfo;

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}
