package com.dongze.outpda;

import android.content.Context;
import android.os.Message;

/**
 * Stand-in for the dongze PDA scanner SDK (vendor jar, not published), used by
 * com.ralledor.android56.ems.scan.ScanActivity. Without the device there is no scan engine, so no
 * barcode is ever delivered to the registered callback message; every call does nothing.
 */
public class ScanHelper {

	public static void openScan(Context context) {
	}

	public static void closeScan(Context context) {
	}

	public static void registerCallBack(Context context, Message callback) {
	}

	public static void unregisterCallBack(Context context) {
	}

	public static void enableScan(Context context) {
	}

	public static void disableScan(Context context) {
	}

	public static void startScan(Context context) {
	}

	public static void stopScan(Context context) {
	}
}
