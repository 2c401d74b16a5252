package com.iData.barcodecontroll;

/**
 * Stand-in for the iData barcode scanner SDK class (vendor jar, not published), used by
 * com.zenvidex.android.IData95Scan. Without the device there is no scan engine: open, close, start
 * and stop do nothing, and a read gives no bytes (IData95Scan posts only non-empty reads).
 */
public class BarcodeControll {

	public void Barcode_open() {
	}

	public void Barcode_Close() {
	}

	public void Barcode_StartScan() {
	}

	public void Barcode_StopScan() {
	}

	public byte[] Barcode_Read() {
		return new byte[0];
	}
}
