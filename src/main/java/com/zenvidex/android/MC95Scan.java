/*
 * Declares JNI methods implemented in the "native" library, which the static block loads when the
 * class is initialized. The integer constants are paired on/off and high/low codes for barcode,
 * RFID and trigger control.
 */
package com.zenvidex.android;

public class MC95Scan {
	public static final int IOCTRL_PMU_BARCODE_OFF = 6;
	public static final int IOCTRL_PMU_BARCODE_ON = 5;
	public static final int IOCTRL_PMU_RFID_OFF = 4;
	public static final int IOCTRL_PMU_RFID_ON = 3;
	public static final int IOCTRL_PMU_BARCODE_TRIG_HIGH = 17;
	public static final int IOCTRL_PMU_BARCODE_TRIG_LOW = 18;

	public native int exitFromJNI();

	public native int getIntCountFromJNI();

	public native String getReceiveArray();

	public native int initFromJNI();

	public native int ioctlFromJNI(int cmd);

	static {
		System.loadLibrary("native");
	}
}
