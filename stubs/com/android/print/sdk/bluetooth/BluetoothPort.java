package com.android.print.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.android.print.sdk.PrinterInstance;

/**
 * Stand-in for the brand-2 printer SDK's Bluetooth connector (a device driver that cannot be had).
 * Connecting answers the handler asynchronously as the SDK does: 101 connected, or 102 failed when the
 * address is not among the adapter's paired devices.
 */
public class BluetoothPort {

	public PrinterInstance btConnnect(Context ctx, String address, BluetoothAdapter adapter, Handler handler) {
		boolean paired = false;
		for (android.bluetooth.BluetoothDevice d : adapter.getBondedDevices())
			if (d.getAddress().equals(address))
				paired = true;
		handler.sendEmptyMessage(paired ? 101 : 102);
		return new PrinterInstance();
	}
}
