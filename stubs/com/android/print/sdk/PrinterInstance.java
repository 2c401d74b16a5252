package com.android.print.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the brand-2 printer SDK's printer (a device driver that cannot be had). Only the members
 * PrintService calls. Each page set up and printed is kept in {@link #pages}, one line per drawing
 * command, where a run can read it.
 */
public class PrinterInstance {

	public static final List<List<String>> pages = new ArrayList<List<String>>();
	private List<String> page;
	private boolean open = true;

	public void init() {
	}

	public void prn_PageSetup(int width, int height) {
		page = new ArrayList<String>();
		page.add("page " + width + "x" + height);
	}

	public void prn_DrawLine(int width, int x1, int y1, int x2, int y2) {
		page.add("line " + x1 + "," + y1 + "," + x2 + "," + y2 + " w" + width);
	}

	public void prn_DrawBarcode(int x, int y, String data, char type, int rotate, int width, int height) {
		page.add("barcode " + x + "," + y + " " + type + " " + data);
	}

	public void prn_DrawText(int x, int y, String text, String font, int size, int rotate, int bold, int underline,
			int reverse) {
		// Only the position and the text are recorded. Font, size, rotation, bold, underline and
		// reverse are ignored, whereas the SDK prints with them.
		page.add("text " + x + "," + y + " " + text);
	}

	public void prn_PagePrint(int rotate) {
		if (open)
			pages.add(page);
	}

	public void closeConnection() {
		open = false;
	}
}
