package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the map SDK's initializer: the map SDK is a renderer and is not rebuilt. */
public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
