package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the map SDK's initializer: the map SDK is a renderer and is not rebuilt. */
public class SDKInitializer {

	private static Context appContext;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The context the stand-ins (geocoder) hand on to the host with. */
	public static Context getContext() {
		return appContext;
	}
}
