package com.ralledor.android56.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import com.ralledor.android56.TestEnv;

/** BluetoothPrinter sends an ESC/POS slip to the paired VMP02 printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest extends TestEnv.Settled {

	@Test
	public void printsSlipToPairedPrinter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("VMP02-A1");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		BluetoothPrinter.mBluetoothAdapter = adapter;

		JSONObject order = new JSONObject().put("order_no", "LT0001").put("origin_party_name", "张三")
				.put("origin_phones", "13800000001").put("dest_party_name", "李四").put("cargo_name", "配件")
				.put("pack_qty", "2").put("total_amt", "30").put("paid_arrival_amt", 20);
		String msg = new BluetoothPrinter(new Handler(Looper.getMainLooper())).print(order);

		InputStream sink = shadowOf(BluetoothPrinter.m_BluetoothSocket).getOutputStreamSink();
		byte[] buf = new byte[sink.available()];
		sink.read(buf);
		String slip = new String(buf, "GBK");
		assertTrue(msg == null);
		assertTrue(slip.startsWith("\0\0\u001b@"));
		assertTrue(slip.contains("张三/13800000001") && slip.contains("李四/") && slip.contains("30/20"));
		// the number as text, then as a CODE128 barcode (GS k 73)
		assertTrue(slip.contains("LT0001\t") && slip.contains("\u001dkI\u0008{BLT0001"));
	}

	/** Without a paired VMP02 printer (here one paired device without a name) the user gets the message. */
	@Test
	public void noMatchingPrinterGivesTheMessage() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:66")));
		BluetoothPrinter.mBluetoothAdapter = adapter;
		BluetoothPrinter.m_OutputStream = null;
		BluetoothPrinter.bluetoothAddress = null;
		String msg = new BluetoothPrinter(new Handler(Looper.getMainLooper())).print(new JSONObject().put("order_no", "LT0002"));
		assertEquals("无法打开蓝牙设置，请确保蓝牙已经正常设置了", msg);
	}
}
