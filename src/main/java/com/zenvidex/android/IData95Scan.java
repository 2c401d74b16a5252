/*
 * Wraps a BarcodeControll device in static state. Open powers the device and starts a thread that
 * polls about every 50 ms, decodes each read as GBK text, and posts it to m_handler as a
 * BARCODE_READ message. Text is posted only after scan_start sets start_Scan; Open and Close both
 * reset that flag. Close sets m_stop, which ends the polling loop. Callers assign m_handler to
 * receive results.
 */
package com.zenvidex.android;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iData.barcodecontroll.BarcodeControll;

import java.io.UnsupportedEncodingException;

public class IData95Scan {
	private static BarcodeControll barcodeControll = new BarcodeControll();
	/**
	 * Loop condition for BarcodeReadThread: Open clears it and Close sets it to end polling.
	 */
	private static boolean m_stop = false;
	private static boolean start_Scan = false;
	public static Handler m_handler = null;
	public static final int BARCODE_READ = 10;

	// 打开扫描
	public static void Open() {
		Log.i("IData95ScanIData95Scan类中的方法", "IData95Scan--Open");
		barcodeControll.Barcode_open(); // 开启扫描

		m_stop = false;
		start_Scan = false;

		(new BarcodeReadThread()).start();
	}

	// 关闭扫描
	public static void Close() {
		Log.i("IData95ScanIData95Scan类中的方法", "IData95Scan--scan_close");
		m_stop = true;
		start_Scan = false;
		barcodeControll.Barcode_Close();	
	}

	// 扫描
	public static void scan_start() {
		Log.i("IData95Scan类中的方法", "IData95Scan--scan_start");

		barcodeControll.Barcode_StartScan();
		start_Scan = true;
	}

	public static void scan_stop() {
		Log.i("IData95Scan类中的方法", "IData95Scan--scan_stop");
		barcodeControll.Barcode_StopScan();
	}

	public static void ReadBarcodeID() {
		Log.i("IData95Scan类中的方法", "ReadBarcodeID");
		String info = null;
		byte[] barcode = barcodeControll.Barcode_Read();		
		try {
			info = new String(barcode, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Needs non-empty text, a handler, and a scan_start call since the last Open or Close.
		if ((info.length() > 0) && m_handler != null && start_Scan) {
			Log.i("发送消息的要求：", "info 值:" + info + ",info 长度:" + info.length() + ",m_handler 值:" + m_handler
					+ ",start_scan 值:" + start_Scan);
			Message msg = new Message();
			msg.what = BARCODE_READ;
			msg.obj = info;
			System.out.println("msg.obj=" + msg.obj);
			
			m_handler.sendMessage(msg);
		}
	}

	static class BarcodeReadThread extends Thread {
		public void run() {
			// An interrupt is only logged, and the loop keeps running until m_stop is set.
			while (!m_stop) {
				try {
					Thread.sleep(50);
					IData95Scan.ReadBarcodeID();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
