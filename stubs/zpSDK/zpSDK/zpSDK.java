package zpSDK.zpSDK;

import java.util.ArrayList;
import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the brand-1 Bluetooth label printer SDK (zpSDK, a device driver that cannot be had).
 * Only the members PrintService calls. It prints nothing: every page drawn between zp_page_create and
 * zp_page_print is kept in {@link #pages}, one line per drawing command, where a run can read it.
 */
public class zpSDK {

	public enum BARCODE_TYPE { BARCODE_CODE128 }

	public static String ErrorMessage = "";
	public static boolean TextPosWinStyle = true;

	/** address of the open printer, null when closed */
	public static String openAddress;
	/** printed pages, each the list of commands drawn on it */
	public static final List<List<String>> pages = new ArrayList<List<String>>();
	private static List<String> page;

	public static boolean zp_open(BluetoothAdapter adapter, BluetoothDevice device) {
		openAddress = device.getAddress();
		ErrorMessage = "";
		return true;
	}

	public static void zp_close() {
		openAddress = null;
	}

	public static boolean zp_page_create(double width, double height) {
		if (openAddress == null) {
			ErrorMessage = "打印机未连接";
			return false;
		}
		page = new ArrayList<String>();
		page.add("page " + width + "x" + height);
		return true;
	}

	public static void zp_draw_line(double x1, double y1, double x2, double y2, int width) {
		page.add("line " + x1 + "," + y1 + "," + x2 + "," + y2 + " w" + width);
	}

	public static void zp_draw_barcode(double x, double y, String data, BARCODE_TYPE type, int height, int width,
			int rotate) {
		page.add("barcode " + x + "," + y + " " + type + " " + data);
	}

	public static void zp_draw_text_ex(double x, double y, String text, String font, double size, int rotate,
			boolean bold, boolean italic, boolean underline) {
		page.add("text " + x + "," + y + " " + size + " " + text);
	}

	public static boolean zp_page_print(boolean rotate) {
		pages.add(page);
		return true;
	}

	public static void zp_printer_status_detect() {
	}

	public static int zp_printer_status_get(int timeout) {
		return 0;
	}

	public static void zp_page_free() {
		page = null;
	}
}
